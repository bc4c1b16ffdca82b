// Stand-in for Firebase's Unity messaging activity: a plain UnityPlayerActivity (no messaging service here).
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
