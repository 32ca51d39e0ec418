package com.velvelio.duel.rich.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoogleUnityPlayerActivityTest {

	//launched as Android launches it: the manifest's launcher intent
	static GoogleUnityPlayerActivity launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(GoogleUnityPlayerActivity.class, intent).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	//what came back to Unity, as its stand-in logs it
	static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void quitDialogAnswersEachButton() {
		GoogleUnityPlayerActivity activity = launch();

		activity.showDilog("title", "message", "1");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit", shadowOf(dialog).getTitle());
		assertEquals("돈벼락 맞고를 종료하시겠습니까?", shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(List.of("AndroidManager.RecvEndPgNo(1)"), unityMessages());

		activity.showDilog("title", "message", "1");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("AndroidManager.RecvEndPgNo(1)", "AndroidManager.RecvEndPg()"), unityMessages());
	}

	@Test
	public void toastIsPlacedByItsWord() {
		GoogleUnityPlayerActivity activity = launch();
		int defaultGravity = Toast.makeText(activity, "", Toast.LENGTH_LONG).getGravity();

		activity.ShowToast("at the bottom", "bottom");
		assertEquals("at the bottom", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertEquals(Gravity.BOTTOM, ShadowToast.getLatestToast().getGravity());

		activity.ShowToast("in the centre", "center");
		assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());

		activity.ShowToast("anywhere", "left");
		assertEquals("anywhere", ShadowToast.getTextOfLatestToast());
		assertEquals(defaultGravity, ShadowToast.getLatestToast().getGravity());
	}
}
