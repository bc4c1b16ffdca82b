package com.dralatec.traceback.events;

import android.media.MediaPlayer;

/**
 * Chains a second "prepared" listener after the one a player already had.
 */
public final class ChainedPreparedListener implements MediaPlayer.OnPreparedListener {
    // Log tag and message. Their values are hidden strings that are not part of this code.
    private static String logTag;
    private static String logMessage;

    private MediaPlayer.OnPreparedListener firstListener;
    private MediaPlayer.OnPreparedListener secondListener;

    public ChainedPreparedListener(MediaPlayer.OnPreparedListener first, MediaPlayer.OnPreparedListener second) {
        firstListener = first;
        secondListener = second;
    }

    // Runs the second listener guarded, then the first one unguarded, as ChainedCompletionListener
    @Override
    public final void onPrepared(MediaPlayer player) {
        try {
            secondListener.onPrepared(player);
        } catch (Exception exception) {
            ErrorLogger.logError(logTag, logMessage, exception, false);
        }
        if (firstListener != null) {
            firstListener.onPrepared(player);
        }
    }
}
