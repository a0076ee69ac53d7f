/*
 * Supplies a read-only local cache with a map from table name to version string, loaded through
 * CodeCodeDAO on the connection that CodeCode names.
 */
package com.ai.codecode.cache;

import com.ai.codecode.CodeCode;
import com.ai.codecode.CodeCodeDAO;
import com.ailk.cache.localcache.AbstractReadOnlyCache;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;

import java.util.HashMap;
import java.util.Map;

public class CacheTablesCache extends AbstractReadOnlyCache {

    /**
     * 子类须覆盖 <br>
     * 加载所有数据
     *
     * @return Map< tableName, version > 缓存需要用到的所有数据
     * @throws Exception
     */
    @Override
    public Map<String, Object> loadData() throws Exception {
        Map<String, Object> rtn = new HashMap<String, Object>();
        CodeCodeDAO dao = new CodeCodeDAO(CodeCode.getConnName());
        IDataset datas = dao.queryCacheTablesData();
        int size = datas.size();
        for (int i = 0; i < size; i++) {
            IData data = datas.getData(i);
            // Values stay as strings; no version parsing happens here.
            String tableName = data.getString("TABLE_NAME");
            String version = data.getString("VERSION");
            // If the query returns the same table name twice, the later row's version replaces the
            // earlier one.
            rtn.put(// key
                    tableName,
                    // value
                    version);
        }

        return rtn;
    }

}
