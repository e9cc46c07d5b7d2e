/* Stand-in for the xUtils HTTP client: request methods (stubs/, not the real SDK). */
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }
}
