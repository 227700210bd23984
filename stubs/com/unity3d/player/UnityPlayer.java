// Stand-in for the Unity engine's UnityPlayer (not rebuilt here): a message sent to the game is
// written to the log under the tag "UnityPlayer", as "gameObject|method|message".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "|" + method + "|" + message);
    }
}
