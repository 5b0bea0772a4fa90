/*
 * Checked exception for a failed action, built from a message and a cause.
 */
package com.tellelio.core.exception;

/**
 * Action执行异常
 */
public class ActionException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ActionException(String message, Throwable cause) {
		super(message, cause);
	}

}
