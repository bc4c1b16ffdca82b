/*
 * Runs one per-frame loop that calls onFrameChanged on every registered FrameListener while the
 * app is in the foreground. A single instance holds the listener set, a scheduled flag and the
 * Choreographer callback, guarded by the instance lock. register hooks LifecycleTracker so going
 * to the background clears scheduled and coming back restarts the loop. The loop re-posts itself
 * each frame and ends on the first pass that finds scheduled false.
 */
package com.dralatec.traceback.events;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashSet;
import java.util.Set;

public final class FrameDispatcher {
    /**
     * Changed only by runnables posted to mainHandler, so notifying listeners on the main thread
     * never meets a concurrent change; an addListener inside onFrameChanged only posts and runs
     * after the loop.
     */
    Set<FrameListener> listeners = new HashSet<FrameListener>();

    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True while the loop should keep running; removing the last listener does not clear it, only
     * resetScheduled does.
     */
    boolean scheduled;
    Choreographer.FrameCallback frameCallback;

    private static FrameDispatcher instance = null;

    private FrameDispatcher() {
    }

    public static synchronized FrameDispatcher getInstance() {
        if (instance == null) {
            instance = new FrameDispatcher();
        }
        return instance;
    }

    private ActivityAdCallback appStateListener;
    /**
     * Only the first call installs the lifecycle listener and starts the loop; later calls do
     * nothing.
     */
    public synchronized void register() {
        if (appStateListener == null) {
            final FrameDispatcher self = this;
            appStateListener = new ActivityAdCallback() {
                @Override
                public void onAppSentToBackground(Activity activity) {
                    self.resetScheduled();
                }
                @Override
                public void onAppReturnedToForeground(Activity activity) {
                    self.scheduleFrame();
                }
            };
            LifecycleTracker.getInstance().addListener(appStateListener);
            scheduleFrame();
        }
    }

    public void addListener(final FrameListener listener) {
        final FrameDispatcher self = this;
        mainHandler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                synchronized (self) {
                    listeners.add(listener);
                    scheduleFrame();
                }
            }
        });
    }

    public void removeListener(final FrameListener listener) {
        final FrameDispatcher self = this;
        mainHandler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                synchronized (self) {
                    listeners.remove(listener);
                }
            }
        });
    }

    private synchronized void scheduleFrame() {
        // No loop starts without listeners; addListener calls this again once one is added.
        if (scheduled || listeners.isEmpty()) {
            return;
        }

        scheduled = true;
        if (frameCallback != null) {
            // The loop whose frame callback is still pending goes on; a second one would notify twice a frame
            return;
        }
        // Every pass notifies all listeners, then re-posts this same runnable, through the
        // Choreographer on Jelly Bean and later or after 50 ms before it.
        mainHandler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                synchronized (FrameDispatcher.this) {
                    if (scheduled) {
                        for (FrameListener listener : listeners) {
                            listener.onFrameChanged();
                        }
                    } else {
                        // Clearing frameCallback here lets the next scheduleFrame start a fresh
                        // loop instead of assuming one is still pending.
                        frameCallback = null;
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (frameCallback == null) {
                            frameCallback = new Choreographer.FrameCallback() {
                                @Override
                                public void doFrame(long frameTimeNanos) {
                                    // Calls run() of the enclosing SafeRunnable, so each frame
                                    // repeats the same body.
                                    run();
                                }
                            };
                        }

                        Choreographer.getInstance().postFrameCallback(frameCallback);
                    } else {
                        mainHandler.postDelayed(this, 50);
                    }
                }
            }
        });
    }

    private synchronized void resetScheduled() {
        scheduled = false;
    }
}
