/* Stand-in for the xUtils HTTP client: one request, sent on a background thread with callbacks on the main looper (stubs/, not the real SDK). */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class HttpHandler<T> implements Runnable {

    private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "xutils-http");
        thread.setDaemon(true);
        return thread;
    });

    private final HttpRequest.HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final RequestCallBack<T> callBack;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.callBack = callBack;
    }

    /** Calls onStart on the main looper, then sends on a background thread. */
    public void start() {
        mainHandler.post(() -> {
            if (!cancelled) {
                callBack.onStart();
                EXECUTOR.execute(this);
            }
        });
    }

    /** A cancelled request gets no more callbacks. */
    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return true;
    }

    public void cancel() {
        cancel(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        HttpException error;
        try {
            HttpURLConnection conn = open();
            int code = conn.getResponseCode();
            if (code / 100 == 2) {
                String body;
                try (InputStream in = conn.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                ResponseInfo<T> info = new ResponseInfo<T>((T) body);
                deliver(() -> {
                    if (callBack.onBeforeSuccess()) {
                        callBack.onSuccess(info);
                    }
                });
                return;
            }
            error = new HttpException(code + " " + conn.getResponseMessage(), null);
        } catch (IOException e) {
            error = new HttpException(e.toString(), e);
        }
        HttpException failure = error;
        deliver(() -> callBack.onFailure(failure, failure.getMessage()));
    }

    private void deliver(Runnable callback) {
        mainHandler.post(() -> {
            if (!cancelled) {
                callback.run();
            }
        });
    }

    /** GET carries the params in the query string; POST as a url-encoded form, or multipart when a File was added. */
    private HttpURLConnection open() throws IOException {
        boolean post = method == HttpRequest.HttpMethod.POST;
        String target = url;
        if (!post && params != null) {
            target += (url.contains("?") ? "&" : "?") + params.encode();
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod(method.name());
        if (post) {
            conn.setDoOutput(true);
            String boundary = "----xutils" + System.nanoTime();
            boolean multipart = params != null && params.hasFile();
            conn.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary
                    : "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                if (multipart) {
                    params.writeMultipart(out, boundary);
                } else if (params != null) {
                    out.write(params.encode().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return conn;
    }
}
