/*
 * Holds one business-logic run: its logic code, the shared DataMap that actions read and write,
 * and a mutable temp map.
 */
package com.tellelio.core.context;

import com.tellelio.core.data.DataMap;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务逻辑上下文
 */
public class BlogicContext {

	private String logicCode;
	private DataMap dataMap;
	/**
	 * Created empty for each context and returned live, so callers put and remove entries
	 * directly, such as input streams keyed by a DataStream.
	 */
	private Map<String, Object> tempMap = new HashMap<String, Object>();

	public BlogicContext(String logicCode, DataMap dataMap) {
		this.logicCode = logicCode;
		this.dataMap = dataMap;
	}

	public String getLogicCode() {
		return logicCode;
	}

	public DataMap getDataMap() {
		return dataMap;
	}

	public Map<String, Object> getTempMap() {
		return tempMap;
	}

}
