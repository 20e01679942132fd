package com.solvilio.dataman.sdk;

import java.util.concurrent.TimeoutException;

/**
 * The result of an operation that completes later, such as a DMCC command.
 */
public interface AsyncResult<T> {

    /** Waits until the result is there and returns it. */
    T get() throws InterruptedException;

    /** Waits at most timeoutMillis (zero: no limit) for the result and returns it. */
    T get(long timeoutMillis) throws InterruptedException, TimeoutException;
}
