/* Stand-in for the xUtils HTTP client: a failed request (stubs/, not the real SDK). */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
