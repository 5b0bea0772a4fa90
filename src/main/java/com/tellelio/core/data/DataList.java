/*
 * A list of DataMap rows that actions fill, which can be rendered as a JSON array.
 */
package com.tellelio.core.data;

import java.util.ArrayList;

import net.sf.json.JSONArray;

/**
 * 数据列表
 */
public class DataList extends ArrayList<DataMap> {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns a new unattached DataMap; the caller must add it to the list itself.
	 */
	public DataMap createSubDataMap() {
		return new DataMap();
	}

	public String toJSON() {
		return JSONArray.fromObject(this).toString();
	}

}
