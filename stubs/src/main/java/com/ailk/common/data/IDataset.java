package com.ailk.common.data;

import java.util.List;

/**
 * Stand-in for the framework's list of rows.
 */
public interface IDataset extends List<IData> {

	IData getData(int index);

	Object get(int index, String name);
}
