/* Stand-in for the xUtils HTTP client: the answer of a request (stubs/, not the real SDK). */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

    /** The response body. */
    public T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
