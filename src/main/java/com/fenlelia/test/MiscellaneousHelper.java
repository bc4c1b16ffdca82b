package com.fenlelia.test;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/**
 * Toasts, the clipboard, and the links and shares the game asks for.
 */
public class MiscellaneousHelper {

    private final String LOG_TAG = "MiscellaneousFunction";
    public UnityPlayerActivity activityInstance = null;
    public boolean logEnabled = false;

    public MiscellaneousHelper(UnityPlayerActivity activity, boolean logEnabled_)
    {
        activityInstance = activity;
        logEnabled = logEnabled_;
    }

    /**
     * Nothing in the app needs work on resume yet.
     */
    public void onResume()
    {
    }

    public void ToastMessage(String text)
    {
        Toast.makeText(activityInstance, text, Toast.LENGTH_SHORT).show();
    }

    public void CopyTextToClipboard(String text)
    {
        ClipboardManager clipboard = (ClipboardManager) activityInstance.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(LOG_TAG, text));
        LogToConsole("Copied to clipboard: " + text);
    }

    /**
     * Opens the web or store link the game names, e.g. "https://…" or "market://details?id=…".
     * A message that is no link is only logged.
     */
    public void OpenMiscellaneousFunction(String message)
    {
        String scheme = Uri.parse(message).getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme) && !"market".equals(scheme))
        {
            LogToConsole("Not a link, nothing opened: " + message);
            return;
        }
        StartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message)));
    }

    /**
     * Shares the param as text, with the message as the chooser's title.
     */
    public void OpenMiscellaneousFunction(String message, String param)
    {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, param);
        StartActivity(Intent.createChooser(send, message));
    }

    private void StartActivity(Intent intent)
    {
        try {
            activityInstance.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogToConsole("No app can open " + intent);
        }
    }

    private void LogToConsole(String text)
    {
        if (logEnabled) {
            Log.i(LOG_TAG, text);
        }
    }
}
