package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.m;
import com.google.firebase.components.t;
import com.google.firebase.components.y;
import com.google.firebase.m.b_2;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Default implementation of {@link f}.
 */
public class d_2 implements f {
    private static final ThreadFactory a = (Runnable r) -> new Thread(r, "heartbeat-information-executor");

    private final Set<e_2> c;
    private final Executor d;

    private b_2<g> b;

    /**
     * Creates an instance backed by a lazily created {@link g} and a single-thread executor.
     *
     * @param context the context
     * @param providers the registered providers
     */
    private d_2(Context context, Set<e_2> providers) {
        // The executor keeps no core threads and uses an unbounded queue, so it runs at most one
        // thread and lets that thread end after 30 idle seconds.
        this(
                new y<>(() -> g.a(context)),
                providers,
                new ThreadPoolExecutor(0,
                        1,
                        30,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(),
                        a));
    }

    d_2(
            b_2<g> provider,
            Set<e_2> providers,
            Executor executor) {
        this.b = provider;
        this.c = providers;
        this.d = executor;
    }


    /** Component definition that builds this class from the container's Context and providers. */
    public static m<f> b() {
        // Declares Context and the e_2 set as dependencies; the factory reads both from the
        // container.
        return m.a(
                f.class)
                .b(t.h(Context.class))
                .b(t.i(e_2.class))
                .e(container -> {
                    return new d_2(
                            container.a(Context.class),
                            container.b(e_2.class));
                })
                .c();
    }

    /**
     * Returns the heartbeat code for the given user agent at the current time.
     *
     * @param currentUserAgent user agent of the current request.
     * @return the code for the request at the time it is recorded.
     */
    @Override
    public f.a_2 a(String currentUserAgent) {
        // Both checks receive the same timestamp, so they judge the same instant.
        long now = System.currentTimeMillis();
        boolean sdkHeartBeat = b.get().d(currentUserAgent, now);
        boolean globalHeartBeat = b.get().c(now);
        // If both flags are true, the result is COMBINED. Otherwise the single true flag decides,
        // and if neither is true the result is NONE.
        if (sdkHeartBeat && globalHeartBeat) {
            return f.a_2.COMBINED;
        } else if (globalHeartBeat) {
            return f.a_2.GLOBAL;
        } else if (sdkHeartBeat) {
            return f.a_2.SDK;
        }
        return f.a_2.NONE;
    }

}
