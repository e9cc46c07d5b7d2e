/*
 * Checked exception base class; both constructors pass straight through to Exception.
 */
package com.quabelor.mindate.exception;

/**
 * App运行异常的基类
 */
public class AppException extends Exception {

	public AppException() {
		super();
	}

	public AppException(String detailMessage) {
		super(detailMessage);
	}
}
