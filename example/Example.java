import com.ai.codecode.CodeCode;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.Data;

/**
 * Prints the rows of the stored statement TD_X / SEL_BY_KIND for the KIND given as the argument.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		IData param = new Data();
		param.put("KIND", args[0]);
		IDataset rows = CodeCode.queryListByCodeCode("TD_X", "SEL_BY_KIND", param);
		for (int i = 0; i < rows.size(); i++)
			System.out.println(rows.getData(i));
	}
}
