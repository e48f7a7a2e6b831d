package com.fennovik.kcbpcli;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Replacement of the KCBP vendor client's handle (stand-in, see stubs/kcbpcli).
 * KCBP连接句柄: 不透明的连接标识, 连接状态由 {@link KCBPClient} 按句柄保存.
 */
public class KCBPHandle {

    private static final AtomicInteger SEQ = new AtomicInteger();

    private final int id = SEQ.incrementAndGet();

    @Override
    public String toString() {
        return "KCBPHandle#" + id;
    }
}
