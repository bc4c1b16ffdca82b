/*
 * Fetches Firebase Remote Config values and passes two boolean flags, is_buyer and will_churn, to
 * the Unity object "Communication". The constructor sets both defaults to "false", so getBoolean
 * reads false until fetched values are activated. GameHasStarted marks Unity as started and tries
 * a fetch, and FirRemoteHelperResume tries again. StartFRCFetchTask starts a fetch only after
 * Unity has started and while no other fetch is pending. Its completion callback runs
 * executeGiftPolicy whether or not the fetch succeeded, then clears the pending flag.
 */
package com.fenlelia.test;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FirebaseRemoteHelper {

    public UnityPlayerActivity activityInstance= null;
    public boolean logEnabled = false;
    /**
     * Set before a fetch starts and cleared in its completion callback, so calls from
     * GameHasStarted and resume that overlap start no second fetch.
     */
    boolean taskStarted = false;
    /**
     * Set only by GameHasStarted; before that, StartFRCFetchTask does nothing, so a resume that
     * comes first starts no fetch.
     */
    boolean unityhasStarted= false;
    FirebaseRemoteConfig mFirebaseRemoteConfig;


    public FirebaseRemoteHelper(UnityPlayerActivity activity,boolean logEnabled_)
    {
        activityInstance= activity;
        logEnabled = logEnabled_;
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        // The defaults are the string "false", which getBoolean parses, so both flags read false
        // when no fetched value is active.
        Map<String, Object> defaultConfigMap = new HashMap<>();
        defaultConfigMap.put("is_buyer", "false" );
        defaultConfigMap.put("will_churn", "false" );
        mFirebaseRemoteConfig.setDefaults(defaultConfigMap);

        Log.i("REMOTE_CONFIG", "Oncreate");
    }

    private void StartFRCFetchTask()
    {
        if ((taskStarted == false) && (unityhasStarted == true))
        {
            taskStarted = true;
            // The cache expiration is 12 hours, which is 43200 seconds; a fetch inside that window
            // may be answered from cached values.
            mFirebaseRemoteConfig.fetch(TimeUnit.HOURS.toSeconds(12))
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                // Activation makes the fetched values visible to getBoolean; on
                                // failure, the values activated earlier or the defaults stay in
                                // effect.
                                mFirebaseRemoteConfig.activateFetched();
                            } else {
                                Log.i("REMOTE_CONFIG", "Fetch Failed");
                            }
                            // Runs in both outcomes, so Unity is messaged from whichever values
                            // are active; taskStarted is cleared afterwards so the next resume can
                            // fetch again.
                            executeGiftPolicy();
                            taskStarted = false;

                        }
                    });
        }
    }

    private void executeGiftPolicy() {
        boolean is_buyer = mFirebaseRemoteConfig.getBoolean("is_buyer");
        boolean will_churn = mFirebaseRemoteConfig.getBoolean("will_churn");
        Log.i("REMOTE_CONFIG", String.valueOf(is_buyer));
        // Only a true flag produces a message; a false flag sends nothing, so Unity never receives
        // an explicit false.
        if (is_buyer) {
            SetPayer();
        }
        if (will_churn) {
            SetChurn();
        }
    }

    private void SetPayer() {
      UnityPlayer.UnitySendMessage("Communication", "FirebaseSetBuyer", "true");
    }

    private void SetChurn() {
        UnityPlayer.UnitySendMessage("Communication", "FirebaseSetChurn", "true");
    }


    public void GameHasStarted()
    {
        Log.i("REMOTE_CONFIG", "GameHasStarted");
        unityhasStarted = true;
        StartFRCFetchTask();
    }
    public void FirRemoteHelperResume()
    {
        Log.i("REMOTE_CONFIG", "FirRemoteHelperResume");
        StartFRCFetchTask();
    }

}
