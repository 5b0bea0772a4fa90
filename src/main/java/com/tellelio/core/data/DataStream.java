/*
 * Names a stream whose actual object lives in the context temp map under contextTempKey, so the
 * DataMap holds only this handle.
 */
package com.tellelio.core.data;

/**
 * 数据流，流对象存放在上下文的临时数据中
 */
public class DataStream {

	private String name;
	private String contextTempKey;

	public DataStream(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getContextTempKey() {
		return contextTempKey;
	}

	public void setContextTempKey(String contextTempKey) {
		this.contextTempKey = contextTempKey;
	}

}
