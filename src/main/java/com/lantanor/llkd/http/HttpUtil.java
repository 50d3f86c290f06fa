package com.lantanor.llkd.http;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Sends the backend's one request: a POST form with mobile, code and productid. The backend's
 * address is the system property "llkd.backend", by default a backend on this machine.
 */
public class HttpUtil {
    public static final String BACKEND_PROPERTY = "llkd.backend";
    private static final String DEFAULT_BACKEND = "http://127.0.0.1:8080/";
    private static final OkHttpClient client = new OkHttpClient();

    public static void sendRequest(String mobile, String code, String productid, Callback callback) {
        FormBody body = new FormBody.Builder()
                .add("mobile", mobile)
                .add("code", code)
                .add("productid", productid)
                .build();
        Request request = new Request.Builder()
                .url(System.getProperty(BACKEND_PROPERTY, DEFAULT_BACKEND))
                .post(body)
                .build();
        client.newCall(request).enqueue(callback);
    }
}
