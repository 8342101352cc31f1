/*
 * Checks the bookkeeping of MultipartCallbackFuture on its own, without a client. A failure passed
 * to onFail must come back as the cause from both gets. A timed get after onComplete must still
 * wait while an item counted by incrementReceived is not yet decremented. Cancel must succeed only
 * once.
 */
package com.pelreren.applerosterservice.concurrent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class MultipartCallbackFutureTest
{
    private final MultipartCallbackFuture<String> future = new MultipartCallbackFuture<String>()
    {
        @Override
        public void onReceived(String s)
        {
        }
    };

    @Test
    public void bothGetsThrowTheRecordedFailure() throws Exception
    {
        IllegalStateException failure = new IllegalStateException("page failed");
        future.onFail(failure);
        try
        {
            future.get();
            fail("get() returned after onFail");
        }
        catch (ExecutionException e)
        {
            assertSame(failure, e.getCause());
        }
        try
        {
            future.get(1, TimeUnit.SECONDS);
            fail("get(timeout) returned after onFail");
        }
        catch (ExecutionException e)
        {
            assertSame(failure, e.getCause());
        }
    }

    @Test
    public void timedGetWaitsForReceivedItemsAfterCompletion() throws Exception
    {
        future.incrementReceived();
        future.onComplete();
        try
        {
            // One item is still counted, so get must time out even though onComplete was called.
            future.get(50, TimeUnit.MILLISECONDS);
            fail("get(timeout) returned with an item in progress");
        }
        catch (TimeoutException expected)
        {
        }
        // The count drops to zero, so the timed get now returns and the future counts as
        // successful.
        future.decrementReceived();
        future.get(1, TimeUnit.SECONDS);
        assertTrue(future.isSuccess());
    }

    @Test
    public void cancelSucceedsOnlyOnce()
    {
        assertTrue(future.cancel(true));
        // The second cancel returns false because the future is already cancelled.
        assertFalse(future.cancel(true));
        assertTrue(future.isCancelled());
    }
}
