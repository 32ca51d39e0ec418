/*
 * Drives the game activity through the calls its Unity scripts make (Req_ChK_U, Purchase_U,
 * showDilog, ShowToast). It checks what the activity sends back to Unity, which toasts and dialogs
 * it shows, and whether Play's purchase screen starts. Each test starts a loopback GameServer that
 * knows HASH, launches the activity, and idles the main looper after each call before reading
 * results. A purchase is paid by answering the started purchase intent with a result. The billing
 * helper keeps ownership in SharedPreferences, so later launches within one test see earlier
 * purchases. Messages to Unity are read back from the log under UnityPlayer.TAG.
 */
package com.velvelio.duel.rich.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoogleUnityPlayerActivityTest {

	//the string that Unity passes to Req_ChK_U, and that the game's server knows
	static final String HASH = "test-game-hash";

	/**
	 * Toast that Purchase_U is expected to show, at the bottom, while the last Req_ChK_U has not
	 * set up billing.
	 */
	static final String FAILED_INIT = "결제 초기화에 실패하였습니다.\n게임을 다시 실행해주세요.";

	private GameServer server;

	@Before
	public void startServer() throws Exception {
		// The port is picked freely for each test, so its URL is published in giab.server before
		// any activity is launched.
		server = new GameServer(HASH, "test-public-key");
		System.setProperty("giab.server", server.getUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	//launched as Android launches it: the manifest's launcher intent
	static GoogleUnityPlayerActivity launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs create, start, postCreate, resume and visible, so the Unity player view
		// exists before the first call.
		return Robolectric.buildActivity(GoogleUnityPlayerActivity.class, intent).setup().get();
	}

	static void idle() {
		// Runs every task queued on the main looper, so work posted there has happened before the
		// test asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	//what came back to Unity, as its stand-in logs it
	static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		// ShadowLog keeps entries for the whole test, so tests call ShadowLog.clear() before the
		// part whose messages they compare.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	static GoogleUnityPlayerActivity setUpBilling() {
		GoogleUnityPlayerActivity activity = launch();
		// Each call launches a new activity, but purchases stored by the billing helper survive; a
		// second call therefore sees earlier purchases, as CheckFreeMode(true) after dual_dailyadd
		// shows.
		activity.Req_ChK_U(HASH);
		idle();
		return activity;
	}

	//Play's purchase screen that Purchase_U started
	static Intent playScreen(GoogleUnityPlayerActivity activity) {
		// Takes the entry off Robolectric's queue of started intents, so each screen is read once;
		// null here means Purchase_U started nothing.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(started);
		return started.intent;
	}

	//Play's paid answer for the sku that its screen names; unsigned when signature is null
	static void pay(GoogleUnityPlayerActivity activity, Intent screen, String payload, String signature) throws Exception {
		// productId copies the screen's sku extra, so the answer is for the item that was asked
		// for.
		String data = new JSONObject().put("productId", screen.getStringExtra("sku")).put("developerPayload", payload).put("purchaseToken", "token").toString();
		Intent answer = new Intent().putExtra("INAPP_PURCHASE_DATA", data);
		if (signature != null) {
			answer.putExtra("INAPP_DATA_SIGNATURE", signature);
		}
		// Answers with the request code the intent was started with; the billing helper ignores
		// results whose code differs from the pending flow's.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, answer);
		idle();
	}

	static void buy(GoogleUnityPlayerActivity activity, boolean inGame, String sku) throws Exception {
		activity.Purchase_U(inGame, sku);
		Intent screen = playScreen(activity);
		// Echoing the screen's own developerPayload with a non-empty signature meets both
		// conditions of GameServer's verify.
		pay(activity, screen, screen.getStringExtra("developerPayload"), "signature");
	}

	@Test
	public void billingSetupTellsUnityWhetherTheFreeModeIsOwned() throws Exception {
		GoogleUnityPlayerActivity activity = setUpBilling();
		// A fresh install owns nothing, so the free-mode check reports false.
		assertEquals(List.of("AndroidManager.CheckFreeMode(false)"), unityMessages());

		// dual_dailyadd is expected to stay owned rather than be consumed, so the next setup
		// reports true.
		buy(activity, false, "dual_dailyadd");
		ShadowLog.clear();
		setUpBilling();
		assertEquals(List.of("AndroidManager.CheckFreeMode(true)"), unityMessages());
	}

	@Test
	public void billingStaysOffWhenTheKeyIsRefusedOrNoServerAnswers() throws Exception {
		GoogleUnityPlayerActivity activity = setUpBilling();
		// GameServer answers "-1" instead of the key for an unknown hash; Purchase_U is then
		// expected to refuse with the toast and start no screen.
		activity.Req_ChK_U("a hash the server does not know");
		idle();
		activity.Purchase_U(false, "dual_see_70");
		assertEquals(FAILED_INIT, ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.BOTTOM, ShadowToast.getLatestToast().getGravity());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		activity.Req_ChK_U(HASH);
		idle();
		// With the server down, the next Req_ChK_U gets no answer, and billing must turn off again
		// even after a successful setup. The toast reset keeps the earlier FAILED_INIT toast from
		// passing the later assertion.
		server.stop();
		ShadowToast.reset();
		activity.Req_ChK_U(HASH);
		idle();
		activity.Purchase_U(false, "dual_see_70");
		assertEquals(FAILED_INIT, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void consumableIsVerifiedConsumedAndReported() throws Exception {
		GoogleUnityPlayerActivity activity = setUpBilling();
		ShadowLog.clear();
		buy(activity, false, "dual_see_70");
		//consumed, so Play sells it again
		buy(activity, true, "dual_see_70");
		// The inGame flag chooses between PurchaseComplete and PurchaseCompleteInGame.
		assertEquals(List.of("AndroidManager.PurchaseComplete(dual_see_70)", "AndroidManager.PurchaseCompleteInGame(dual_see_70)"), unityMessages());
	}

	@Test
	public void cancelledForeignOrUnsignedPurchasesTellUnityNothing() throws Exception {
		GoogleUnityPlayerActivity activity = setUpBilling();
		ShadowLog.clear();
		activity.Purchase_U(false, "dual_see_70");
		// A cancel gives the purchase listener USER_CANCELED, and the billing helper stores
		// nothing.
		shadowOf(activity).receiveResult(playScreen(activity), Activity.RESULT_CANCELED, null);
		idle();
		//nothing owned after the cancel: Play's screen starts again
		activity.Purchase_U(false, "dual_see_70");
		// A payload that differs from the flow's fails verify, as does the missing signature
		// below. The billing helper stores each purchase as owned before its listener runs.
		pay(activity, playScreen(activity), "not the flow's payload", "signature");
		activity.Purchase_U(false, "dual_see_180");
		Intent screen = playScreen(activity);
		pay(activity, screen, screen.getStringExtra("developerPayload"), null);

		//both stay owned: Play starts no screen for them
		activity.Purchase_U(false, "dual_see_70");
		activity.Purchase_U(false, "dual_see_180");
		// Checking only the next entry is enough, because a screen from either call would make it
		// non-null.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(List.of(), unityMessages());
	}

	@Test
	public void setupConsumesAndReportsAVerifiedItemLeftOwned() throws Exception {
		GoogleUnityPlayerActivity activity = setUpBilling();
		activity.Purchase_U(false, "dual_time_50");
		// Signed but with a foreign payload, so it is not reported now; at the next setup it is
		// expected to pass and be consumed.
		pay(activity, playScreen(activity), "not the flow's payload", "signature");
		activity.Purchase_U(false, "dual_add_500");
		pay(activity, playScreen(activity), "not the flow's payload", null);
		ShadowLog.clear();

		//the unsigned one fails the server's check and stays
		setUpBilling();
		// The verified leftover is reported after the free-mode check. Consuming removes it from
		// the helper's store, so the next setup no longer reports it.
		assertEquals(List.of("AndroidManager.CheckFreeMode(false)", "AndroidManager.ConsumptionItems(dual_time_50)"), unityMessages());
		ShadowLog.clear();
		setUpBilling();
		assertEquals(List.of("AndroidManager.CheckFreeMode(false)"), unityMessages());
	}

	@Test
	public void freeModePassIsKeptAndRestoredWhenBoughtAgain() throws Exception {
		GoogleUnityPlayerActivity activity = setUpBilling();
		ShadowLog.clear();
		buy(activity, false, "dual_dailyadd");
		// Already owned, so the billing helper answers ITEM_ALREADY_OWNED without a screen; the
		// activity is expected to restore it with a centred toast.
		activity.Purchase_U(true, "dual_dailyadd");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("이전 구매기록이 있어 복구합니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
		assertEquals(List.of("AndroidManager.PurchaseComplete(dual_dailyadd)", "AndroidManager.PurchaseCompleteInGame(dual_dailyadd)"), unityMessages());
	}

	@Test
	public void quitDialogAnswersEachButton() {
		GoogleUnityPlayerActivity activity = launch();

		activity.showDilog("title", "message", "1");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Title and message are expected to be fixed, whatever showDilog's first two arguments
		// say.
		assertEquals("Quit", shadowOf(dialog).getTitle());
		assertEquals("돈벼락 맞고를 종료하시겠습니까?", shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		// The negative button is expected to return the third argument in RecvEndPgNo.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(List.of("AndroidManager.RecvEndPgNo(1)"), unityMessages());

		activity.showDilog("title", "message", "1");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The messages accumulate because the log was not cleared between the two dialogs.
		assertEquals(List.of("AndroidManager.RecvEndPgNo(1)", "AndroidManager.RecvEndPg()"), unityMessages());
	}

	@Test
	public void toastIsPlacedByItsWord() {
		GoogleUnityPlayerActivity activity = launch();
		// Measured from a fresh toast, so the last case does not depend on the platform's default
		// gravity.
		int defaultGravity = Toast.makeText(activity, "", Toast.LENGTH_LONG).getGravity();

		activity.ShowToast("at the bottom", "bottom");
		assertEquals("at the bottom", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertEquals(Gravity.BOTTOM, ShadowToast.getLatestToast().getGravity());

		activity.ShowToast("in the centre", "center");
		assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());

		// A word other than bottom or center is expected to leave the gravity untouched.
		activity.ShowToast("anywhere", "left");
		assertEquals("anywhere", ShadowToast.getTextOfLatestToast());
		assertEquals(defaultGravity, ShadowToast.getLatestToast().getGravity());
	}
}
