// Stand-in for Firebase Remote Config (its server is not rebuilt). A fetch answers, off the main thread, from a
// values file in Java properties form (key=value) that stands in for the project's console settings; the system
// property "remoteconfig.values" names its path. With no file the fetch fails, as with no network.
// activateFetched makes fetched values current; getBoolean reads current values, then defaults.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    public static final String VALUES_FILE_PROPERTY = "remoteconfig.values";
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        final Task<Void> task = new Task<>();
        final String path = System.getProperty(VALUES_FILE_PROPERTY);
        Log.i(TAG, "fetch from " + path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Properties values = new Properties();
                try (InputStream in = new FileInputStream(path)) {
                    values.load(in);
                } catch (Exception e) {
                    task.complete(e);
                    return;
                }
                Map<String, String> result = new HashMap<>();
                for (String key : values.stringPropertyNames()) result.put(key, values.getProperty(key));
                synchronized (FirebaseRemoteConfig.this) {
                    fetched = result;
                }
                task.complete(null);
            }
        }).start();
        return task;
    }

    public synchronized boolean activateFetched() {
        if (fetched == null) return false;
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized boolean getBoolean(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return "true".equals(value);
    }
}
