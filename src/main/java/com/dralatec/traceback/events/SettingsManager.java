/*
 * Manages JSON-backed settings. The constructor reads the stored config through AsyncKeevaStore
 * and fans it out to three sections that share one SettingsStore. The typed getters read keys from
 * that config, each with a fixed default. upload posts device data to the gathering endpoint.
 * SettingsReadyCallbacks are kept in two lists that are only touched on the main thread. The
 * sending flag decides whether a callback runs at once or waits for flushPending.
 */
package com.dralatec.traceback.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsManager extends SettingsBase {
    private BooleanSettings booleanSettings;
    private EventStore eventStore;
    private LogStore logStore;
    private final boolean autoSend = true;
    /** Default for getMaxAge (24 hours) */
    private final int maxAgeMs = (int) TimeUnit.HOURS.toMillis(24);
    /** Default delay before retrying after a failed upload (5 seconds) */
    private final int timeoutMs = (int) TimeUnit.SECONDS.toMillis(5);
    /** Default delay before the next upload (12 hours) */
    private final int resendIntervalMs = (int) TimeUnit.HOURS.toMillis(12);
    /** Default sample rate */
    private final double defaultSampleRate = 5.0;
    private final boolean debugMode = false;
    AsyncKeevaStore preferences;
    private final boolean enabled;
    /**
     * Cleared when an upload starts and set again inside the flushPending post. enqueue checks it
     * to decide whether to run a callback now or hold it.
     */
    private boolean sending;
    private SegmentedText endpoints;
    private DeviceInfoCollector deviceInfoCollector;
    private RemoteFetcher requestSender;
    /**
     * One-shot callbacks, run by the next flushPending and then cleared.
     */
    private List<SettingsReadyCallback> pendingCallbacks;
    /**
     * Never cleared, so every later flushPending runs these callbacks again.
     */
    private List<SettingsReadyCallback> deferredCallbacks;
    /**
     * Every change to the callback lists is posted here, so the lists are only touched on the main
     * thread.
     */
    Handler mainHandler;

    public SettingsManager(Context context, RemoteFetcher sender, SegmentedText gatheringEndpoint, SessionSettings session, boolean enabled) {
        JSONObject json;// 获取配置文件
        SettingsStore settings;// 配置类 get,set
        // The store is created before loadConfig runs, because loadConfig reads from it.
        preferences = new AsyncKeevaStore(context, decodeString(0, '\uc312', 28).intern(), decodeString(28, '\0', 20).intern());
        requestSender = sender;// 事件请求
        sending = false;
        this.enabled = enabled;
        endpoints = gatheringEndpoint;
        deviceInfoCollector = new DeviceInfoCollector(context, session);
        mainHandler = new Handler(Looper.getMainLooper());// 创建主线程handler
        json = loadConfig();// 加载本地配置文件信息
        settings = new SettingsStore();// 创建配置类
        initialize(json, settings);// 多个配置文件处理类初始化
        pendingCallbacks = new ArrayList<SettingsReadyCallback>();
        deferredCallbacks = new ArrayList<SettingsReadyCallback>();
    }

    /**
     * The three sections must exist before applyJson, because the override below forwards the JSON
     * to each of them. All three share the one SettingsStore passed in.
     */
    private synchronized void initialize(JSONObject json, SettingsStore settings) {
        // 配置设置
        booleanSettings = new BooleanSettings(settings);
        // 事件存储
        eventStore = new EventStore(settings);
        // 日志存储
        logStore = new LogStore(settings);
        // 赋值json[key, value]
        applyJson(json);
        //初始化配置项参数
        initSettings(settings);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Builds a fresh ViewQueryBuilder snapshot from the shared store and the two boolean flags.
     * Later setting changes do not alter an already returned builder.
     */
    public final synchronized ViewQueryBuilder getSessionInfo() {
        BooleanSettings settings = this.booleanSettings;
        return new ViewQueryBuilder()
                .setValues(settings.getSettingsStore().getExcludedKeys())
                .setCount(settings.getSettingsStore().getRetryLimit())
                .setNames(settings.getSettingsStore().getCachedNames())
                .setIndex(settings.getSettingsStore().getBatchSize())
                .setEnabled(settings.isLoggingEnabled())
                .setActive(settings.isTrackingEnabled())
                ;
    }

    public final synchronized TraceSettings getTraceSettings(boolean consume) {
        return eventStore.getTraceSettings(consume);
    }
    public final synchronized SessionId getSessionId() {
        return logStore.getSessionId();
    }

    /**
     * The same JSON object is stored here and handed to every section, so all of them read the
     * same config.
     */
    @Override
    public final synchronized void applyJson(JSONObject json) {
        super.applyJson(json);
        booleanSettings.applyJson(json);
        eventStore.applyJson(json);
        logStore.applyJson(json);
    }

    public final synchronized void setSending(boolean sending) {
        this.sending = sending;
    }

    public final synchronized boolean isSending() {
        return sending;
    }

    /**
     * 添加任务
     */
    public final void submit(ValueLoader valueLoader, final SettingsReadyCallback callback) {
        final SettingsManager manager = this;// 当前类
        // The callback gets the manager whenever loadSettings runs the runnable. Unlike enqueue,
        // nothing here switches to the main thread.
        getSettingsStore().loadSettings(valueLoader, new SafeRunnable() {
            @Override
            public final void safeRun() {
                callback.onReady(manager);
            }
        });
    }

    /**
     * 从缓存取出配置文件信息
     */
    private JSONObject loadConfig() {
        // A missing or unparsable stored string yields an empty object, and every getter then
        // falls back to its default.
        String storedConfig = preferences.getValue(decodeString(48, '\u0d3f', 13).intern());
        if (storedConfig != null) {
            try {
                return new JSONObject(storedConfig);//返回该数据
            } catch (JSONException ignored) {
            }
        }
        return new JSONObject();
    }

    /**
     * 数据上传
     */
    public final void upload() {
        // Clearing the flag first means callbacks enqueued during the upload are held until
        // flushPending runs.
        setSending(false);
        JSONObject data = new JSONObject();
        try {
            // If collection throws, data stays the empty object created above and is still
            // submitted.
            data = deviceInfoCollector.collectDeviceData(new JSONObject(), requestSender.getNetworkReceiver().getContext(), true, false);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(61, '\0', 19).intern(), decodeString(80, '\u2a8b', 25).intern(), e);
        }
        //发起应用数据
        requestSender.submit(endpoints.withPath(decodeString(105, '\u5105', 6).intern()), data, new ResponseCallback(this));
    }

    public static List<String> newStringList() {
        return new ArrayList<String>();
    }
    final synchronized void flushPending() {
        if (mainHandler == null) {
            return;
        }
        final SettingsManager manager = this;
        // Pending callbacks run and are then cleared, while deferred ones run but stay in their
        // list. Both happen on the main thread after sending is set.
        mainHandler.post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                manager.setSending(true);
                for (SettingsReadyCallback callback : manager.pendingCallbacks) {
                    callback.onReady(manager);
                }
                manager.pendingCallbacks.clear();
                for (SettingsReadyCallback callback : manager.deferredCallbacks) {
                    callback.onReady(manager);
                }
            }
        });
    }

    /**
     * Possible outcomes: deferred while sending is added and also runs now. Deferred while not
     * sending is added and waits for the next flush. Non-deferred while sending runs now and is
     * not kept. Non-deferred while not sending is queued until the next flush.
     */
    public final synchronized void enqueue(final SettingsReadyCallback callback, final boolean deferred) {
        if (mainHandler == null) {
            return;
        }
        final SettingsManager manager = this;
        mainHandler.post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                if (deferred) {
                    manager.deferredCallbacks.add(callback);
                }
                if (manager.isSending()) {
                    callback.onReady(manager);
                } else if (!deferred) {
                    manager.pendingCallbacks.add(callback);
                }
            }
        });
    }

    public final boolean isCollectionEnabled() {
        return getConfig().optBoolean(decodeString(111, '\0', 3).intern(), false);
    }

    public final double getSampleRate() {
        return getConfig().optDouble(decodeString(114, '\0', 3).intern(), defaultSampleRate);
    }
    public final boolean isReportingAllowed() {
        return getConfig().optBoolean(decodeString(117, '\0', 3).intern(), true);
    }

    public final int getMaxAge() {
        // The default is 86,400,000 ms and fits in an int. A stored value that optInt cannot read
        // as a number falls back to this default.
        return getConfig().optInt(decodeString(120, '\0', 3).intern(), maxAgeMs);
    }
    public final int getTimeout() {
        // Defaults to 5,000 ms.
        return getConfig().optInt(decodeString(123, '\u2e49', 3).intern(), timeoutMs);
    }
    public final int getResendInterval() {
        // Defaults to 43,200,000 ms.
        return getConfig().optInt(decodeString(126, '\0', 3).intern(), resendIntervalMs);
    }

    // Adds half of the given duration to the stored value, if the json has it.
    static void addHalfDuration(JSONObject json, long duration) {
        // Example: a stored value of 1,000 with duration 300 becomes 1,150. Integer division means
        // duration 301 also adds only 150. A missing key leaves the JSON unchanged, and a failed
        // put is ignored.
        if (json.has(decodeString(129, '\0', 3).intern())) {
            try {
                json.put(decodeString(129, '\0', 3).intern(),
                        json.optLong(decodeString(129, '\0', 3).intern()) + duration / 2L);
            } catch (JSONException ignored) {
            }
        }
    }

    private static char[] decodeChars = {};
    private static long decodeKey = -4302247222973692218L;

    // Decodes a string stored in decodeChars.
    static String decodeString(int inVector, char keyMask, int i) {
        char[] data = new char[i];
        for (int chunkIndex = 0; chunkIndex < i; chunkIndex++) {
            // Each char is the table char at inVector + chunkIndex, XORed with chunkIndex *
            // decodeKey and with keyMask, then cut to 16 bits.
            data[chunkIndex] = (char) (decodeChars[inVector + chunkIndex] ^ chunkIndex * decodeKey ^ keyMask);
        }
        return new String(data);
    }
}
