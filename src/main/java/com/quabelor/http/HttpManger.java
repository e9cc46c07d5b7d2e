/*
 * Sends string requests through xUtils. The short overload always turns the no-connection toast on
 * and delegates to the long one. The long one checks the connection only to decide on the toast,
 * and then always sends the request. It returns the xUtils handler of that request to the caller.
 */
package com.quabelor.http;

import android.content.Context;

import com.alvaria.cn.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.quabelor.util.ConnectionUtil;
import com.quabelor.util.UIUtil;

/**
 * Sends requests through xUtils; the callback runs on the main thread.
 */
public class HttpManger {

    public static HttpHandler<String> HttpSend(Context context, HttpRequest.HttpMethod method, String url,
                                               RequestParams params, RequestCallBack<String> callBack) {
        return HttpSend(context, method, url, params, callBack, true);
    }

    /**
     * With toastNoConnection, a missing connection is toasted; the request is sent anyway and
     * then fails through onFailure. params may be null.
     */
    public static HttpHandler<String> HttpSend(Context context, HttpRequest.HttpMethod method, String url,
                                               RequestParams params, RequestCallBack<String> callBack,
                                               boolean toastNoConnection) {
        if (toastNoConnection && !ConnectionUtil.haveConnection(context)) {
            UIUtil.toast(context, context.getString(R.string.netword_fail));
        }
        // A new HttpUtils is built on every call, so no client settings are kept between requests.
        return new HttpUtils().send(method, url, params, callBack);
    }
}
