package com.dralatec.traceback.events;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;

import org.json.JSONObject;

/**
 * Runs requests on a background task, deferring them until the network receiver is ready.
 */
public final class RemoteFetcher {

    /**
     * Supplies the result of a request when the background task runs it.
     */
    interface ResultProvider {
        PendingEvent provide();
    }

    static String logTag;

    static int counter = 1;
    static int stateIndex;
    private Context appContext;


    NetworkReceiver networkReceiver;
    private boolean released = false;

    static {
        initConstants();
        logTag = decodeText('\u0000', 1452334554, "", "\u0000\u0000\u0000\u0000", "").intern();
        int step = counter + 81;
        stateIndex = step % 128;
        int i = step % 2;
    }

    static void initConstants() {
        keyIndex = 0;
        keyLong = 0L;
        keyChar = '\u2be8';
    }

    public RemoteFetcher(Context context) {
        this.appContext = context.getApplicationContext();
        networkReceiver = new NetworkReceiver(context.getApplicationContext());
    }

    public final NetworkReceiver getNetworkReceiver() {
        int step = stateIndex + 121;
        counter = step % 128;
        int i = step % 2;
        NetworkReceiver result = this.networkReceiver;
        step = stateIndex + 123;
        counter = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
            return result;
        }
        return result;
    }

    public final void release() {
        int step = counter + 111;
        stateIndex = step % 128;
        int i = step % 2;
        this.networkReceiver.unregister();
        this.released = true;
        step = counter + 125;
        stateIndex = step % 128;
        int i2 = step % 2;
    }


    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public final void submit(final String url, final JSONObject json, EventCallback callback) {
        int step = stateIndex + 13;
        counter = step % 128;
        if (step % 2 != 0) {
            if (TextUtils.isEmpty(url)) {
                LogUtils.LogError(logTag, decodeText('\u0000', -255652985, "", "\u0000\u0000\u0000\u0000", "").intern());
                return;
            }
        } else {
            boolean empty = TextUtils.isEmpty(url);
            int divide = 52 / 0;
            if (empty) {
                LogUtils.LogError(logTag, decodeText('\u0000', -255652985, "", "\u0000\u0000\u0000\u0000", "").intern());
                return;
            }
        }
        runTask(callback, new ResultProvider() {
            @Override
            public final PendingEvent provide() {
                return HttpClient.postJson(json, url);
            }
        });
        step = stateIndex + 119;
        counter = step % 128;
        int i = step % 2;
    }

    final void runTask(EventCallback callback, ResultProvider provider) {
        int i = !this.released ? 73 : 75;
        if (i != 75) {
            UrlUtils.executeTask(new AsyncFetch(this), callback, provider);
            return;
        }
        int step = counter + 27;
        stateIndex = step % 128;
        if (step % 2 == 0) {
            LogUtils.LogError(logTag, decodeText('\u0000', -1195465557, "", "\u0000\u0000\u0000\u0000", "").intern());
            int length = ((Object[]) null).length;
        } else {
            LogUtils.LogError(logTag, decodeText('\u0000', -1195465557, "", "\u0000\u0000\u0000\u0000", "").intern());
        }
        step = counter + 55;
        stateIndex = step % 128;
        i = step % 2;
    }

    private static String decodeText(char key1, int keyInt, String input1, String input2, String input3) {
        char[] data = null;
        if (input3 != null) {
            int step = stateIndex + 17;
            counter = step % 128;
            data = input3.toCharArray();
            if (step % 2 == 0) {
                int length = ((Object[]) null).length;
            }
        }
        char[] key = input2 != null ? input2.toCharArray() : null;
        char[] seed = null;
        if (input1 != null) {
            int step = stateIndex + 109;
            counter = step % 128;
            int i = step % 2;
            seed = input1.toCharArray();
        }
        seed = seed.clone();
        key = key.clone();
        seed[0] = (char) (key1 ^ seed[0]);
        key[2] += (char) keyInt;
        int length = data.length;
        char[] out = new char[length];
        int i = 0;
        while (i < length) {
            CharMixer.mix(seed, key, i);
            out[i] = (char) (data[i] ^ seed[(i + 3) % 4] ^ keyLong ^ keyIndex ^ keyChar);
            i++;
            int step = counter + 121;
            stateIndex = step % 128;
        }
        return new String(out);
    }

    private static int keyIndex;
    private static char keyChar;
    private static long keyLong;
}
