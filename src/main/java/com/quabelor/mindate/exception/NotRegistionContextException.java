/*
 * Checked AppException subclass: the no-argument constructor supplies a fixed default message, and
 * the other takes the caller's message.
 */
package com.quabelor.mindate.exception;

/**
 * 没有注册Context也就是，没有注册Application的异常
 */
public class NotRegistionContextException extends AppException {

	public NotRegistionContextException() {
		super("没有注册上下文环境(Application)");
	}

	public NotRegistionContextException(String detailMessage) {
		super(detailMessage);
	}
}
