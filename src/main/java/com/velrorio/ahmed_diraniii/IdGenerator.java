package com.velrorio.ahmed_diraniii;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, so that two of them never share extras. */
public class IdGenerator {

    /** Seeded from the clock, so the codes differ from those of PendingIntents an earlier process left. */
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    /** @return A code not returned before in this process. */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
