// Stand-in for EasyHttp's configuration: the OkHttp client, the server address and the headers sent
// with every request.
package com.hjq.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

public final class EasyConfig {

    private static volatile EasyConfig sConfig;

    private final OkHttpClient client;
    private final Map<String, String> headers = new ConcurrentHashMap<>();
    private String server = "";

    private EasyConfig(OkHttpClient client) {
        this.client = client;
    }

    public static EasyConfig with(OkHttpClient client) {
        return new EasyConfig(client);
    }

    public static EasyConfig getInstance() {
        if (sConfig == null) {
            throw new IllegalStateException("EasyConfig.with(client).into() has not been called");
        }
        return sConfig;
    }

    public EasyConfig setServer(String server) {
        this.server = server;
        return this;
    }

    /** Adds or replaces a header sent with every later request. */
    public EasyConfig addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /** Makes this the configuration every request uses. */
    public void into() {
        sConfig = this;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public String getServer() {
        return server;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
