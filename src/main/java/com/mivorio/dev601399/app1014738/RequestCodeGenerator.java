/*
 * Issues process-wide request codes from a static counter.
 */
package com.mivorio.dev601399.app1014738;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each pending intent, so that no two share one.
 */
final class RequestCodeGenerator
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator()
    {
    }

    static int next()
    {
        // The first call returns 1; the counter restarts when the process does.
        return lastCode.incrementAndGet();
    }
}
