/* Stand-in for the xUtils HTTP client: callbacks of a request, run on the main looper (stubs/, not the real SDK). */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    /** Before the request is sent. */
    public void onStart() {
    }

    /** onSuccess is called only when this answers true. */
    public boolean onBeforeSuccess() {
        return true;
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
