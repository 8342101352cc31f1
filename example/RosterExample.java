/*
 * Fetches classes, courses, locations and persons in that order. Each fetch starts only after the
 * one before it has ended, because fetch blocks on the future's get. Every fetch shares the one
 * configured client, a four-thread pool, a single scheduler and the same token provider. Each
 * fetch gets a fresh callback that prints and counts the records that reach it. A failed fetch
 * stops the run with status 1 before any later kind is asked for.
 */
import com.pelreren.applerosterservice.client.OAuthTokenProvider;
import com.pelreren.applerosterservice.client.RosterClient;
import com.pelreren.applerosterservice.client.RosterClientImpl;
import com.pelreren.applerosterservice.concurrent.MultipartCallback;
import com.pelreren.applerosterservice.concurrent.MultipartCallbackFuture;
import com.pelreren.applerosterservice.dto.AppleClass;
import com.pelreren.applerosterservice.dto.AppleCourse;
import com.pelreren.applerosterservice.dto.AppleLocation;
import com.pelreren.applerosterservice.dto.ApplePerson;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Fetches every roster kind as a caller of the library does, printing each record and the counts.
 * Arguments: base-url session-token [proxy-host proxy-port [proxy-user proxy-password]]
 */
public class RosterExample
{
    public static void main(String[] args) throws InterruptedException
    {
        // Two, four or six arguments are accepted, matching the optional proxy pairs. Any other
        // count exits with status 2 before logging or the client is set up.
        if (args.length != 2 && args.length != 4 && args.length != 6)
        {
            System.err.println("Arguments: base-url session-token [proxy-host proxy-port [proxy-user proxy-password]]");
            System.exit(2);
        }
        // The root logger is set to INFO, so the client package's TRACE output of request and
        // response bodies stays hidden.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);

        final String token = args[1];
        // Hands out the same command-line token for every request.
        OAuthTokenProvider tokens = new OAuthTokenProvider()
        {
            @Override
            public String getSessionToken()
            {
                return token;
            }

            @Override
            public String renewSessionToken()
            {
                // This example has no way to renew a session; an empty result is a failed renewal.
                return "";
            }
        };

        // The client is a shared instance, so the base URL must be set before any fetch; the tests
        // show that a fetch without one throws IllegalStateException.
        RosterClient client = RosterClientImpl.getInstance();
        client.setBaseUrl(args[0]);
        if (args.length >= 4)
        {
            // With four arguments the proxy gets null user and password; a non-numeric port makes
            // parseInt throw and ends main.
            client.initializeProxy(args[2], Integer.parseInt(args[3]), args.length == 6 ? args[4] : null,
                    args.length == 6 ? args[5] : null);
        }

        ExecutorService pool = Executors.newFixedThreadPool(4);
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        try
        {
            fetch("classes", (MultipartCallback<AppleClass> c) -> client.getClasses(c, pool, scheduler, tokens));
            fetch("courses", (MultipartCallback<AppleCourse> c) -> client.getCourses(c, pool, scheduler, tokens));
            fetch("locations", (MultipartCallback<AppleLocation> c) -> client.getLocations(c, pool, scheduler, tokens));
            fetch("persons", (MultipartCallback<ApplePerson> c) -> client.getPersons(c, pool, scheduler, tokens));
        }
        catch (ExecutionException e)
        {
            // The cause is the exception the fetch failed with, for example a ClientHttpException
            // after an HTTP 500.
            System.out.println("Fetch failed: " + e.getCause());
            // System.exit halts the JVM here, so the finally block below does not run for a failed
            // fetch.
            System.exit(1);
        }
        finally
        {
            // Without shutdown, the non-daemon threads of both executors would keep the JVM
            // running after main returns.
            pool.shutdown();
            scheduler.shutdown();
        }
    }

    /**
     * Starts one fetch through start, then blocks in get until it ends, and only then prints the
     * count. The Consumer's parameter type fixes T for each record kind.
     */
    private static <T> void fetch(String kind, Consumer<MultipartCallback<T>> start)
            throws InterruptedException, ExecutionException
    {
        final AtomicInteger received = new AtomicInteger();
        MultipartCallbackFuture<T> callback = new MultipartCallbackFuture<T>()
        {
            @Override
            public void onReceived(T t)
            {
                System.out.println(t);
                // The count is raised before decrementReceived marks the record as handled. A
                // timed get does not return while a received item is still counted, so the printed
                // total includes every record.
                received.incrementAndGet();
                decrementReceived();
            }
        };
        start.accept(callback);
        // Throws ExecutionException carrying the fetch's failure, which main reports.
        callback.get();
        System.out.println(kind + ": " + received + " received");
    }
}
