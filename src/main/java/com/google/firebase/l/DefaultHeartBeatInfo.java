package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Default implementation of {@link HeartBeatInfo}.
 */
public class DefaultHeartBeatInfo implements HeartBeatInfo {
    private static final ThreadFactory THREAD_FACTORY = (Runnable r) -> new Thread(r, "heartbeat-information-executor");

    private final Set<HeartBeatConsumer> consumers;
    private final Executor backgroundExecutor;

    private Provider<HeartBeatInfoStorage> storageProvider;

    /**
     * Creates an instance backed by a lazily created {@link HeartBeatInfoStorage} and a
     * single-thread executor.
     *
     * @param context the context
     * @param providers the registered providers
     */
    private DefaultHeartBeatInfo(Context context, Set<HeartBeatConsumer> providers) {
        // The executor keeps no core threads and uses an unbounded queue, so it runs at most one
        // thread and lets that thread end after 30 idle seconds.
        this(
                new Lazy<>(() -> HeartBeatInfoStorage.getInstance(context)),
                providers,
                new ThreadPoolExecutor(0,
                        1,
                        30,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(),
                        THREAD_FACTORY));
    }

    DefaultHeartBeatInfo(
            Provider<HeartBeatInfoStorage> provider,
            Set<HeartBeatConsumer> providers,
            Executor executor) {
        this.storageProvider = provider;
        this.consumers = providers;
        this.backgroundExecutor = executor;
    }


    /** Component definition that builds this class from the container's Context and providers. */
    public static Component<HeartBeatInfo> component() {
        // Declares Context and the HeartBeatConsumer set as dependencies; the factory reads both
        // from the container.
        return Component.builder(
                HeartBeatInfo.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.setOf(HeartBeatConsumer.class))
                .factory(container -> {
                    return new DefaultHeartBeatInfo(
                            container.get(Context.class),
                            container.setOf(HeartBeatConsumer.class));
                })
                .build();
    }

    /**
     * Returns the heartbeat code for the given user agent at the current time.
     *
     * @param currentUserAgent user agent of the current request.
     * @return the code for the request at the time it is recorded.
     */
    @Override
    public HeartBeatInfo.HeartBeat getHeartBeatCode(String currentUserAgent) {
        // Both checks receive the same timestamp, so they judge the same instant.
        long now = System.currentTimeMillis();
        boolean sdkHeartBeat = storageProvider.get().shouldSendSdkHeartBeat(currentUserAgent, now);
        boolean globalHeartBeat = storageProvider.get().shouldSendGlobalHeartBeat(now);
        // If both flags are true, the result is COMBINED. Otherwise the single true flag decides,
        // and if neither is true the result is NONE.
        if (sdkHeartBeat && globalHeartBeat) {
            return HeartBeatInfo.HeartBeat.COMBINED;
        } else if (globalHeartBeat) {
            return HeartBeatInfo.HeartBeat.GLOBAL;
        } else if (sdkHeartBeat) {
            return HeartBeatInfo.HeartBeat.SDK;
        }
        return HeartBeatInfo.HeartBeat.NONE;
    }

}
