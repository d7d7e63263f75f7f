/*
 * Stand-in for Play services Tasks' Task, which no registry here serves. A Task here is already
 * complete when it is made: it holds a result or an exception and calls each listener added to it
 * that matches.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception error;

    Task(T result, Exception error) { this.result = result; this.error = error; }

    public static <T> Task<T> forResult(T result) { return new Task<>(result, null); }

    public static <T> Task<T> forException(Exception e) { return new Task<>(null, e); }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        if (error == null) l.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener l) {
        if (error != null) l.onFailure(error);
        return this;
    }
}
