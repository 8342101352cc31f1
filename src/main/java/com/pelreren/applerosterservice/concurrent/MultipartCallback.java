/*
 * Callback for items that arrive in parts, with an in-flight counter, completion, cancel and
 * failure signals, and status queries.
 */
package com.pelreren.applerosterservice.concurrent;

public interface MultipartCallback<T>
{
    public void onReceived(T t);

    public void decrementReceived();

    public void incrementReceived();

    public void onComplete();

    public void onCancel();

    public void onFail(Throwable e);

    public boolean isCancelled();

    public boolean isSuccess();
}
