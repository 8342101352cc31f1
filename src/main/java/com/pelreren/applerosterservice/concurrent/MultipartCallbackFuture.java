/*
 * Adapts the part-by-part callback into a Future<Void>, so a caller can block in get until all
 * work has finished. Producers wrap each part in incrementReceived and decrementReceived, and call
 * onComplete once no more parts will arrive. The future counts as done when completion is flagged
 * and the in-progress count is back to zero, on the first failure, or on cancel. Every state
 * change holds the object's monitor and calls notifyAll, which wakes threads waiting in get.
 * Subclasses supply onReceived.
 */
package com.pelreren.applerosterservice.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class MultipartCallbackFuture<T> implements
        MultipartCallback<T>, Future<Void>
{
    protected AtomicBoolean canceled = new AtomicBoolean(false);
    protected AtomicBoolean completed = new AtomicBoolean(false);
    protected AtomicLong inProgress = new AtomicLong(0);
    protected AtomicReference<Throwable> e = new AtomicReference<>(null);

    @Override
    public abstract void onReceived(T t);

    @Override
    public synchronized void incrementReceived()
    {
        this.inProgress.incrementAndGet();
    }

    @Override
    public synchronized void decrementReceived()
    {
        this.inProgress.decrementAndGet();
        // The count may just have reached zero, which can make isDone true, so waiters are woken.
        this.notifyAll();
    }

    @Override
    public synchronized void onComplete()
    {
        this.completed.set(true);
        this.notifyAll();
    }

    @Override
    public synchronized void onFail(Throwable e)
    {
        // Only the first failure is kept; compareAndSet leaves any later one unrecorded.
        this.e.compareAndSet(null, e);
        this.notifyAll();
    }

    @Override
    public synchronized void onCancel()
    {
        this.completed.set(true);
        this.canceled.set(true);
        this.notifyAll();
    }

    @Override
    public boolean isSuccess()
    {
        return (!this.canceled.get() && this.completed.get() && this.e.get() == null);
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning)
    {
        boolean output = false;

        // Returns true only when an unfinished future is cancelled for the first time; a future
        // already done through failure or through completion with no parts left is not changed.
        if (!this.isCancelled() && !this.isDone())
        {
            this.completed.set(true);
            this.canceled.set(true);
            output = true;
        }
        this.notifyAll();
        return output;
    }

    @Override
    public boolean isCancelled()
    {
        return canceled.get();
    }

    @Override
    public synchronized boolean isDone()
    {
        // Example: completed with 2 parts in progress is not done, and after two decrementReceived
        // calls it is. A failure ends waiting at once, even while parts are still in progress.
        return (this.completed.get() && this.inProgress.get() == 0)
                || this.e.get() != null || this.canceled.get();
    }

    @Override
    public synchronized Void get() throws InterruptedException,
            ExecutionException
    {
        while (!this.isDone())
        {
            if (this.e.get() != null)
            {
                throw new ExecutionException(this.e.get());
            }
            // Releases the monitor until some state change calls notifyAll; the loop rechecks
            // because a wakeup does not mean done.
            this.wait();
        }
        if (this.e.get() != null)
        {
            throw new ExecutionException(this.e.get());
        }
        // Both normal completion and cancel reach this point and return null.
        return null;
    }

    @Override
    public synchronized Void get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException,
            TimeoutException
    {
        final long start = System.nanoTime();
        // Measures the elapsed time with nanoTime and waits for the time that remains. Example:
        // with a 50 ms timeout and 30 ms elapsed, it waits 20 ms.
        for (long current = start; !this.isDone()
                && current - start < unit.toNanos(timeout); current = System
                .nanoTime())
        {
            // wait(0) would block indefinitely, so wait at least one millisecond
            this.wait(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(unit.toNanos(timeout)
                    - (current - start))));
        }
        // Done is checked again after the loop, so a state change that lands right at the deadline
        // still counts as done rather than as a timeout.
        if (!this.isDone())
        {
            throw new TimeoutException();
        }
        if (this.e.get() != null)
        {
            throw new ExecutionException(this.e.get());
        }
        return null;
    }
}
