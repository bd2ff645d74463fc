package com.nps.drariria.util.nrest;

/**
 * Answer of a call: onResponse when the server answered, whatever its status; onFailure when the
 * call never got an answer.
 */
public interface Callback<T> {
    void onResponse(Executor<T> executor, Response<T> response);

    void onFailure(Executor<T> executor, Throwable e);
}
