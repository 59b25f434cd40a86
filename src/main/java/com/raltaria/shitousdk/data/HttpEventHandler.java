/*
 * Callback pair for an HTTP request: one method for failure and one receiving the typed result on
 * success.
 */
package com.raltaria.shitousdk.data;

public abstract class HttpEventHandler<T> {
    public abstract void HttpFailHandler();

    public abstract void HttpSucessHandler(T result);
}
