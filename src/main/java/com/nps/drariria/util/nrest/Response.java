package com.nps.drariria.util.nrest;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * A server's answer: body holds the JSON read into the call's type on a 2xx status, errorBody the
 * raw text otherwise.
 */
public class Response<T> {
    private final int code;
    private final T body;
    private final String errorBody;

    Response(int code, String text, Type type) {
        this.code = code;
        this.body = isSuccessful(code) ? new Gson().<T>fromJson(text, type) : null;
        this.errorBody = isSuccessful(code) ? null : text;
    }

    static boolean isSuccessful(int code) {
        return code >= 200 && code < 300;
    }

    public boolean isSuccessful() {
        return isSuccessful(code);
    }

    public T body() {
        return body;
    }

    public String errorBody() {
        return errorBody;
    }
}
