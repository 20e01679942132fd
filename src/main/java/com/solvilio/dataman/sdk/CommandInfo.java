/*
 * Tracks one sent command from creation until it ends with a response or an error, and lets
 * callers poll it, block on it or get a callback. Completion goes through setComplete or setError.
 * Both lock on this object, record the outcome only once, wake every thread blocked in get and
 * post the listener call to the system's handler. The object is also a Runnable timeout task: run
 * fails the command with a TimeoutException if it is still pending. The round-trip time is
 * measured from construction.
 */
package com.solvilio.dataman.sdk;

import java.util.Date;
import java.util.concurrent.TimeoutException;

/** Command state information
 */
class CommandInfo implements AsyncResult<DmccResponse>, Runnable {
    private DataManSystem mDataManSystem;
    private int mId;
    private String mCommand;
    private byte[] mBinaryData;
    private int mTimeout;
    private boolean mExpectBinaryResponse;
    /**
     * Volatile so isCompleted can read it without taking the lock; it is written only inside
     * synchronized blocks, before notifyAll.
     */
    private volatile boolean mCompleted;
    private Date mStartTime;
    private Date mCompletionTime;
    private DmccResponse mResponse;
    private DataManSystem.OnResponseReceivedListener mOnResponseReceivedListener;
    private Exception mException;

    CommandInfo(DataManSystem dataManSystem, int id, String command, byte[] binaryData, int timeout, boolean expectBinaryResponse, DataManSystem.OnResponseReceivedListener onResponseReceivedListener) {
        mDataManSystem = dataManSystem;
        mId = id;
        mCommand = command;
        mBinaryData = binaryData;
        mTimeout = timeout;
        mExpectBinaryResponse = expectBinaryResponse;
        mOnResponseReceivedListener = onResponseReceivedListener;
        mStartTime = new Date();
    }

    int getId() {
        return mId;
    }

    String getCommand() {
        return mCommand;
    }

    byte[] getBinaryData() {
        return mBinaryData;
    }

    /** Returns true if command has been completed (with response or error).
     * This method is non-blocking.
     */
    public boolean isCompleted() {
        return mCompleted;
    }

    int getTimeout() {
        return mTimeout;
    }

    boolean getExpectBinaryResponse() {
        return mExpectBinaryResponse;
    }

    DmccResponse getResponse() {
        return mResponse;
    }

    Date getStartTime() {
        return mStartTime;
    }

    Date getCompletionTime() {
        return mCompletionTime;
    }

    Exception getException() {
        return mException;
    }

    /**
     * The response must be non-null, because its round-trip time is set here as completion time
     * minus start time in milliseconds.
     */
    void setComplete(DmccResponse response) {
        synchronized(this) {
            // The first completion wins: a later setComplete or setError, such as a response
            // arriving after run already failed the command, returns here without changing
            // anything.
            if (mCompleted) {
                return;
            }
            log("CommandInfo.setComplete",
                    String.format("Command \"%s\" [#%d] completed successfully.", mCommand, mId));
            mCompletionTime = new Date();
            mResponse = response;
            mResponse.setCommandRoundtripTime(mCompletionTime.getTime() - mStartTime.getTime());
            mCompleted = true;
            // Wakes every thread blocked in either get; each rechecks mCompleted once it gets the
            // lock back.
            this.notifyAll();
            raiseUserCallback();
        }
    }

    /**
     * Wraps the exception in an error response so get still returns a DmccResponse instead of
     * throwing; no round-trip time is set on this path.
     */
    void setError(Exception exception) {
        synchronized(this) {
            if (mCompleted) {
                return;
            }
            log("CommandInfo.setError",
                    String.format("Command \"%s\" [#%d] completed with error.", mCommand, mId));
            mCompletionTime = new Date();
            mException = exception;
            mResponse = new DmccResponse(exception);
            mCompleted = true;
            this.notifyAll();
            raiseUserCallback();
        }
    }

    /**
     * The listener is posted rather than called, so it runs later on the handler's thread and
     * outside this lock, and reads mResponse at that time.
     */
    private void raiseUserCallback() {
        if (mOnResponseReceivedListener != null) {
            mDataManSystem.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mOnResponseReceivedListener.onResponseReceived(mDataManSystem, mResponse);
                }
            });
        }
    }

    private void log(String tag, String msg) {
        Logger logger = mDataManSystem.getLogger();
        if (logger != null && logger.isEnabled()) {
            logger.log(tag, msg);
        }
    }

    /**
     * Returns response to the command.
     * If not completed yet, this method waits until command is completed.
     */
    @Override
    public DmccResponse get() throws InterruptedException {
        synchronized (this) {
            // Loops because wait can return before the command has completed.
            while (!mCompleted) {
                log("CommandInfo.get",
                        String.format("Waiting for command \"%s\" [#%d] to complete.", mCommand, mId));
                this.wait();
            }
        }
        return mResponse;
    }

    /** Same as {@link #get()} but with time constraints.
     * @param timeoutMillis wating timeout in milliseconds. Zero means "no timeout".
     */
    @Override
    public DmccResponse get(long timeoutMillis) throws InterruptedException, TimeoutException {
        synchronized (this) {
            if (!mCompleted) {
                log("CommandInfo.get",
                        String.format("Waiting for command \"%s\" [#%d] to complete with timeout = %d.",
                                mCommand, mId, timeoutMillis));
                // A zero timeout waits with no limit, and a negative one makes Object.wait throw
                // IllegalArgumentException. Timing out here leaves the command pending, so it can
                // still complete later. A wakeup before completion waits out the time that is left.
                long end = System.currentTimeMillis() + timeoutMillis;
                for (long left = timeoutMillis; !mCompleted && (timeoutMillis <= 0 || left > 0); left = end - System.currentTimeMillis()) {
                    this.wait(timeoutMillis <= 0 ? timeoutMillis : left);
                }
                if (!mCompleted) {
                    log("CommandInfo.get",
                            String.format("Waiting timed out for command \"%s\" [#%d]", mCommand, mId));
                    throw new TimeoutException();
                }
            }
        }
        return mResponse;
    }

    @Override
    public void run() {
        synchronized (this) {
            // Fails the command only if it is still incomplete and its id is still in the pending
            // map, and takes it out of that map in the same step; setError re-enters this same
            // monitor, which Java allows.
            if (!mCompleted && mDataManSystem.getPendingCommands().remove(mId) != null) {
                log("CommandInfo.run",
                        String.format("Command \"%s\" [#%d] timed out, removing from queue.", mCommand, mId));
                setError(new TimeoutException());
            }
        }
    }

}
