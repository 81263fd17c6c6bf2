/*
 * Counter shared by the whole process; the atomic increment keeps codes distinct across threads.
 * The first code handed out is 1.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made for different purposes never match.
 */
public final class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
