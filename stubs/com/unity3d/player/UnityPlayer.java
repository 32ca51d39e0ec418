// Stand-in for the Unity engine's player: the view where the game would draw, and the bridge to its C# scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class UnityPlayer extends View {

	//Unity messages are logged under this tag
	public static final String TAG = "Unity";

	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	//no C# scripts here: each message is logged as gameObject.method(message)
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
