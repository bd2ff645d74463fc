package com.nps.drariria.util.nrest;

/**
 * A server's answer: body holds the JSON read into the call's type on a 2xx status, errorBody the
 * raw text otherwise.
 */
public class Response<T> {
    private final int code;
    private final T body;
    private final String errorBody;

    Response(int code, T body, String errorBody) {
        this.code = code;
        this.body = body;
        this.errorBody = errorBody;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public T body() {
        return body;
    }

    public String errorBody() {
        return errorBody;
    }
}
