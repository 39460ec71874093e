package com.parse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parse keeps static state across Robolectric's per-test applications; this clears it so that
 * the next test's application can initialize Parse again. It also watches the requests that the
 * app sends, and can make some fail as a dropped connection would.
 */
public final class ParseTestReset {
    private static final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    private static volatile String failing;
    private static boolean watching;

    public static void reset() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
        Parse.eventuallyQueue = null;
        ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
        sent.clear();
        failing = null;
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
        ParseRequest.setDefaultInitialRetryDelay(1);
        failing = urlPart;
    }

    private static void watch() {
        if (!watching) {
            watching = true;
            ParsePlugins.get().restClient().addExternalInterceptor(chain -> {
                String url = chain.getRequest().getUrl();
                sent.add(url);
                String part = failing;
                if (part != null && url.contains(part)) {
                    throw new IOException("no connection");
                }
                return chain.proceed(chain.getRequest());
            });
        }
    }
}
