/*
 * Tracks, for each user and editor tab, the thread running that tab's SQL and a cancel flag for
 * it. A run registers with putThread, which replaces any earlier hook under the same key.
 * interruptThread only sets the flag and never calls Thread.interrupt, so stopping depends on the
 * running code polling isThreadShouldInterrupt. removeThread unregisters the run when it ends. All
 * state lives in one ConcurrentHashMap keyed "userId:tabKey", and each per-key update goes through
 * an atomic compute call.
 */
package com.evratia.cloud.studio.server.component;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 用户SQL执行线程管理中心
 */
@Component
public class UserSqlExecuteThreadManager {

    private static final Logger log = LoggerFactory.getLogger(UserSqlExecuteThreadManager.class);

    /**
     * 记录执行线程及其是否应被中断的标记
     */
    public static class ThreadHook {
        private Thread   thread;
        /**
         * Starts false and is set only by interruptThread. Nothing ever resets it to false.
         */
        private boolean  shouldInterrupt = false;

        public ThreadHook(Thread thread) {
            this.thread = thread;
        }

        public Thread getThread() {
            return thread;
        }

        public boolean isShouldInterrupt() {
            return shouldInterrupt;
        }
    }

    public void putThread(String userId, String tabKey, Thread thread) {
        this.threadCache.compute(formatKey(userId, tabKey), (k, t) -> {
            if (t != null) {
                log.info("duplicate sql execution thread, ignore the previous thread, key={}, userId={}, previousThreadId={}, currentThreadId={}",
                        tabKey, userId,
                        t.thread.getId(), thread.getId());
            }
            // Replacing the entry with a fresh hook means a cancel request aimed at the previous
            // run is not carried over to the new one.
            return new ThreadHook(thread);
        });
    }

    public void removeThread(String userId, String tabKey) {
        // Only the calling thread's own hook is removed, so an earlier run that ends leaves the hook of a
        // later run with the same key in place.
        this.threadCache.computeIfPresent(formatKey(userId, tabKey), (k, t) -> t.thread == Thread.currentThread() ? null : t);
    }

    public void interruptThread(String userId, String tabKey) {
        // If no hook is registered for the key, nothing happens and nothing is logged, so a cancel
        // sent before putThread is lost.
        this.threadCache.computeIfPresent(formatKey(userId, tabKey),
                (k, t) -> {
                    log.info("interrupt sql execution thread, key={}, userId={}", tabKey, userId);
                    t.shouldInterrupt = true;
                    return t;
                });
    }

    public boolean isThreadShouldInterrupt(String userId, String tabKey) {
        return Optional.ofNullable(this.threadCache.get(formatKey(userId, tabKey)))
                .map(ThreadHook::isShouldInterrupt)
                .orElse(true);
    }

    private String formatKey(String userId, String tabKey) {
        return String.format("%s:%s", userId, tabKey);
    }

    /**
     * userId:tabKey -> ThreadHook
     */
    private final ConcurrentMap<String, ThreadHook> threadCache = new ConcurrentHashMap<>();
}
