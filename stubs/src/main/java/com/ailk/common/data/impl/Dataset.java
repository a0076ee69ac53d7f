package com.ailk.common.data.impl;

import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;

import java.util.ArrayList;

/**
 * Stand-in for the framework's list of rows class.
 */
public class Dataset extends ArrayList<IData> implements IDataset {

	private static final long serialVersionUID = 1L;

	public IData getData(int index) {
		return get(index);
	}

	public Object get(int index, String name) {
		return get(index).get(name);
	}
}
