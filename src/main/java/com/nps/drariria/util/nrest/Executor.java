package com.nps.drariria.util.nrest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP call with an optional JSON body. execute() runs it on the calling thread and reads a
 * successful JSON answer into the body type with Gson.
 */
public class Executor<T> {
    private static final int TIMEOUT_MS = 10000;
    private final String method;
    private final String url;
    private final String body;
    private final Type type;

    public Executor(String method, String url, String body, Type type) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.type = type;
    }

    public Response<T> execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = Response.isSuccessful(code) ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new Response<>(code, bytes.toString("UTF-8"), type);
        } finally {
            connection.disconnect();
        }
    }
}
