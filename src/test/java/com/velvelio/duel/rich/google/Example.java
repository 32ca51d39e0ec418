package com.velvelio.duel.rich.google;

import static com.velvelio.duel.rich.google.GoogleUnityPlayerActivityTest.idle;
import static com.velvelio.duel.rich.google.GoogleUnityPlayerActivityTest.launch;
import static com.velvelio.duel.rich.google.GoogleUnityPlayerActivityTest.unityMessages;

import android.content.DialogInterface;
import android.widget.Button;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the Unity scripts' part, as the game's C# would, and prints what comes back to AndroidManager.
 * mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		//the game's server: its stand-in on 127.0.0.1, knowing the game's hash
		GameServer server = new GameServer("example-game-hash", "example-public-key");
		System.setProperty("giab.server", server.getUrl());
		GoogleUnityPlayerActivity activity = launch();

		activity.Req_ChK_U("example-game-hash");
		idle();

		//Play's purchase screen opens; unpaid, it brings nothing
		activity.Purchase_U(false, "dual_see_70");
		System.out.println("Play's purchase screen: " + Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("sku"));

		activity.showDilog("", "", "1");
		Button yes = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
		System.out.println("dialog: " + yes.getText() + " pressed");
		yes.performClick();
		idle();

		activity.ShowToast("example toast", "center");
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		for (String message : unityMessages()) {
			System.out.println("to Unity: " + message);
		}
		server.stop();
	}
}
