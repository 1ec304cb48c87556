package com.E.L.I.lab.dev3939.andapps011;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * A request code not handed out before in this process.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
