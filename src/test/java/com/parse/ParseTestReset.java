/*
 * Test hook placed in Parse's package so it can reach Parse's static state and REST client. reset
 * clears plugins, the eventually queue, the retry delay and this class's own watch state between
 * tests. sentRequests and failRequestsTo install one interceptor on first use. That interceptor
 * records each URL and throws for those matching the failing part. holdFailures and release let a
 * test keep a matching request blocked until it chooses to release it.
 */
package com.parse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Parse keeps static state across Robolectric's per-test applications; this clears it so that
 * the next test's application can initialize Parse again. It also watches the requests that the
 * app sends, and can make some fail as a dropped connection would.
 */
public final class ParseTestReset {
    /**
     * Synchronized because the interceptor adds from Parse's request threads while a test reads
     * it.
     */
    private static final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    private static volatile String failing;
    private static volatile CountDownLatch held;
    /**
     * Not volatile; only set on the test thread.
     */
    private static boolean watching;

    public static void reset() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
        Parse.eventuallyQueue = null;
        ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
        sent.clear();
        failing = null;
        // Any request still held is let go, so no thread stays parked into the next test.
        release();
        // The plugins reset above drops the REST client, so the next watch must install the
        // interceptor again.
        watching = false;
    }

    /** The URLs of the requests sent since the watch began, failed ones too. */
    public static List<String> sentRequests() {
        watch();
        return sent;
    }

    /** Fails the requests whose URL contains the given part, with their retries; null ends it. */
    public static void failRequestsTo(String urlPart) {
        watch();
        // A one unit retry delay lets the failed retries finish quickly instead of at the default
        // pace.
        ParseRequest.setDefaultInitialRetryDelay(1);
        failing = urlPart;
    }

    /** Holds the failures back, as a slow connection would, until release. */
    public static void holdFailures() {
        held = new CountDownLatch(1);
    }

    public static void release() {
        // The latch is cleared before counting down, so a second release, or one with nothing
        // held, does nothing.
        CountDownLatch latch = held;
        held = null;
        if (latch != null) {
            latch.countDown();
        }
    }

    private static void watch() {
        if (!watching) {
            watching = true;
            ParsePlugins.get().restClient().addExternalInterceptor(chain -> {
                String url = chain.getRequest().getUrl();
                sent.add(url);
                // Reading the volatile fields once into locals keeps the check and the use on the
                // same value.
                String part = failing;
                if (part != null && url.contains(part)) {
                    CountDownLatch latch = held;
                    if (latch != null) {
                        try {
                            // Blocks this request's thread until release.
                            latch.await();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    // A failure like a dropped connection, not an error response.
                    throw new IOException("no connection");
                }
                return chain.proceed(chain.getRequest());
            });
        }
    }
}
