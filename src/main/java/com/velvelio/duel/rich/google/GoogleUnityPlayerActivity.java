/*
 * Connects a Unity game to Google Play in-app billing through a server that issues the billing
 * public key and verifies purchases. Unity first calls Req_ChK_U, which posts a Base64 MD5 digest
 * of its argument to obtain the key; a valid key sets up IabHelper and queries the nine SKUs. The
 * inventory callback sets the static flag bSetRst, reports the daily-add item to Unity and
 * consumes leftover items. Purchase_U launches a purchase only when that flag is set, using a
 * fresh UUID as developer payload. Results pass a blocking server check and a payload comparison,
 * are consumed, and are reported to the Unity object AndroidManager through UnitySendMessage.
 */
package com.velvelio.duel.rich.google;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.vending.billing.util.Base64;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleUnityPlayerActivity extends UnityPlayerActivity {

	//インベントリ照会時の検証種別
	final static String QUERY_TIME = "query";

	//購入時の検証種別
	final static String PURCHASE_TIME = "purchase";

	//購入フローのリクエストコード
	static final int RC_REQUEST = 10001;

	//課金アイテムSKU
	static final String SKU_ID_ADD_1200 = "dual_add_1200";
	/**
	 * The nine SKUs form the whole set queried at setup, and all except SKU_ID_DAILY_ADD are
	 * consumed after purchase, so adding a SKU means adding it to the query list and to both
	 * consume listeners.
	 */
	static final String SKU_ID_ADD_3600 = "dual_add_3600";
	static final String SKU_ID_ADD_500 = "dual_add_500";
	static final String SKU_ID_DAILY_ADD = "dual_dailyadd";
	static final String SKU_ID_SEE_180 = "dual_see_180";
	static final String SKU_ID_SEE_70 = "dual_see_70";
	static final String SKU_ID_SPECIAL = "dual_special";
	static final String SKU_ID_TIME_130 = "dual_time_130";
	static final String SKU_ID_TIME_50 = "dual_time_50";

	//ログタグ
	static final String TAG = "CP_RICH";

	//課金処理開始フラグ
	static boolean bSetRst;

	//購入要求したアイテムSKU
	private String mCallItem;

	//ゲーム進行中フラグ
	private boolean mInGame;

	//ランダムキー
	private String strRv;

	//公開鍵取得用のハッシュ元文字列
	static String hashSource;

	/**
	 * hashSource and bSetRst are static, so they outlive this instance; resetting them here makes
	 * a recreated activity count as not ready until the key fetch and inventory query run again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//変数初期化
		hashSource 	= "";
		mCallItem	= "";

		bSetRst		= false;

	}

	/**
	 * Entry point called from Unity and the first step of the chain: only the key fetch, helper
	 * setup and inventory query started here can set bSetRst, which Purchase_U requires.
	 */
	public void Req_ChK_U( String hash ) {

		hashSource = hash;

		Setting();

	}

	//公開鍵処理・非同期関数
	private void Setting() {

		String strOutput;

		// getBytes uses the platform default charset, so the digest of non-ASCII input depends on
		// that charset.
		byte[] bytesOfMessage = hashSource.getBytes();
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("MD5");			
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "[Setting] MessageDigest");
		}

		// The 16-byte MD5 digest is Base64 encoded and sent to the key server as its signature
		// field.
		byte[] thedigest = md.digest(bytesOfMessage);
		strOutput = new String( Base64.encode(thedigest) );

		// Copied into a final local so the anonymous Runnable can capture it.
		final String strOutputf = strOutput;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					GetPKeyLoadTask getPKeyLoadtask = new GetPKeyLoadTask();
					// get blocks the UI thread for up to five seconds; a timeout only logs,
					// because AsyncTask.get does not cancel the task, so its onPostExecute can
					// still call KeyInit when a key arrives later.
					getPKeyLoadtask.execute(strOutputf).get(5L, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Log.e(TAG, "[Setting] InterruptedException");
				} catch (ExecutionException e) {
					e.printStackTrace();
					Log.e(TAG, "[Setting] ExecutionException");
				} catch (TimeoutException e) {
					e.printStackTrace();
					Log.e(TAG, "[Setting] TimeoutException");
				}				
			}
		});

	}

	//ヘルパー参照
	IabHelper mHelper;

	//サーバーから取得した公開鍵
	private void KeyInit( final String publickey ) {

		//ヘルパー初期化（公開鍵取得後）
		mHelper = new IabHelper(this, publickey);

		// Reached only from GetPKeyLoadTask.onPostExecute with a key that is neither empty nor -1,
		// so mHelper stays null until the server has supplied a key.
		mHelper.enableDebugLogging(false);

		//ヘルパー初期化
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			// If setup fails nothing more runs, bSetRst stays false and Purchase_U shows only the
			// failure toast.
			@Override
			public void onIabSetupFinished(IabResult result) {

				//失敗ならなにもしない
				if (!result.isSuccess()) {
					return;
				}
		
				// All nine SKUs are queried so that the inventory listener can look up an owned
				// purchase for each of them.
				List<String> moreSkus = new ArrayList<String>();

				//通常課金アイテム
				moreSkus.add(SKU_ID_DAILY_ADD);
				moreSkus.add(SKU_ID_TIME_50);
				moreSkus.add(SKU_ID_TIME_130);
				moreSkus.add(SKU_ID_SEE_70);
				moreSkus.add(SKU_ID_SEE_180);
				moreSkus.add(SKU_ID_ADD_500);
				moreSkus.add(SKU_ID_ADD_1200);
				moreSkus.add(SKU_ID_ADD_3600);
				moreSkus.add(SKU_ID_SPECIAL);

				//アイテム完全チェック（消費チェックも含む）
				mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);

			}

		});

	}

	/**
	 * mHelper is null when no key was ever received, hence the check before dispose, which
	 * releases the billing connection.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;

	}

	//課金処理
	public void Purchase_U( final boolean bInGame, final String paramItemSKU ) {

		//フラグ設定
		mInGame = bInGame;

		// mCallItem and mInGame are read later by the purchase listener, so a second call before
		// the first purchase finishes overwrites both values for it.
		mCallItem = paramItemSKU;

		//ランダムキーを開発者ペイロードとして購入フローに渡す
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {

				// Each attempt gets a new UUID as developer payload; strRv keeps it so the
				// purchase listener accepts only a purchase whose payload matches this latest
				// attempt.
				String strRt = UUID.randomUUID().toString();

				strRv = strRt;

				// bSetRst becomes true only after a successful inventory query, so the flow
				// launches only after the key fetch, helper setup and query have all succeeded.
				if (bSetRst) {
					mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, paramItemSKU, RC_REQUEST, mPurchaseFinishedListener, strRt);
				} else {

					final String strMessage = "결제 초기화에 실패하였습니다.\n게임을 다시 실행해주세요.";

					ShowToast(strMessage, "bottom");

				}

		    }
		});

	}

	//アクティビティーリザルト処理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		//ヘルパー取得と処理
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// handleActivityResult returns false for results it does not handle, such as other
			// request codes, and those go to the default handling.
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	//所持アイテム照会結果
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		// bSetRst is set before any item is verified, so billing counts as ready even if every
		// later payload check fails or times out.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			//失敗時何もしない
			if (result.isFailure()) {
				return;
			}

			//課金初期化完了
			bSetRst = true;

			//すべてのアイテムを完全チェック
			Purchase dailyaddPurchase = inventory.getPurchase(SKU_ID_DAILY_ADD);

			//初回無料モードの購入状態をUnityへ通知
			if (dailyaddPurchase != null && verifyDeveloperPayload(QUERY_TIME, dailyaddPurchase)) {
				// Free mode is reported true only for a daily-add purchase that the server
				// verifies; that item is never consumed here, so it stays owned across launches.
				UnityPlayer.UnitySendMessage("AndroidManager", "CheckFreeMode", "true");
			} else {
				UnityPlayer.UnitySendMessage("AndroidManager", "CheckFreeMode", "false");
			}

			//消費型
			Purchase _see_70_Purchase = inventory.getPurchase(SKU_ID_SEE_70);
			// Each owned consumable that passes verification is consumed, and success goes to
			// mQueryInventoryConsumeFinishedListener. Each verifyDeveloperPayload call can block
			// for up to ten seconds, so this callback can take that long for every owned item.
			if (_see_70_Purchase != null) {
				if ( verifyDeveloperPayload(QUERY_TIME, _see_70_Purchase)) {
					mHelper.consumeAsync(_see_70_Purchase, mQueryInventoryConsumeFinishedListener);
				}
			}

			Purchase _see_180_Purchase = inventory.getPurchase(SKU_ID_SEE_180);
			if (_see_180_Purchase != null) {
				if (verifyDeveloperPayload(QUERY_TIME, _see_180_Purchase)) {
					mHelper.consumeAsync(_see_180_Purchase, mQueryInventoryConsumeFinishedListener);
				}
			}

			Purchase _time_50_Purchase = inventory.getPurchase(SKU_ID_TIME_50);
			if (_time_50_Purchase != null) {
				if (verifyDeveloperPayload(QUERY_TIME, _time_50_Purchase)) {
					mHelper.consumeAsync(_time_50_Purchase, mQueryInventoryConsumeFinishedListener);
				}
			}

			Purchase _time_130_Purchase = inventory.getPurchase(SKU_ID_TIME_130);
			if (_time_130_Purchase != null) {
				if (verifyDeveloperPayload(QUERY_TIME, _time_130_Purchase)) {
					mHelper.consumeAsync(_time_130_Purchase, mQueryInventoryConsumeFinishedListener);
				}
			}

			Purchase _500_Purchase = inventory.getPurchase(SKU_ID_ADD_500);
			if (_500_Purchase != null) {
				if (verifyDeveloperPayload(QUERY_TIME, _500_Purchase)) {
					mHelper.consumeAsync(_500_Purchase, mQueryInventoryConsumeFinishedListener);			
				}
			}

			Purchase _1200_Purchase = inventory.getPurchase(SKU_ID_ADD_1200);
			if (_1200_Purchase != null) {
				if (verifyDeveloperPayload(QUERY_TIME, _1200_Purchase)) {
					mHelper.consumeAsync(_1200_Purchase, mQueryInventoryConsumeFinishedListener);	
				}
			}

			Purchase _3600_Purchase = inventory.getPurchase(SKU_ID_ADD_3600);
			if (_3600_Purchase != null) {
				if (verifyDeveloperPayload(QUERY_TIME, _3600_Purchase)) {
					mHelper.consumeAsync(_3600_Purchase, mQueryInventoryConsumeFinishedListener);
				}
			}

			Purchase _special_Purchase = inventory.getPurchase(SKU_ID_SPECIAL);
			if (_special_Purchase != null) {
				if (verifyDeveloperPayload(QUERY_TIME, _special_Purchase)) {
					mHelper.consumeAsync(_special_Purchase, mQueryInventoryConsumeFinishedListener);
				}
			}

		}

	};

	//コールバック関数
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		//処理成功・失敗コードが返ってくる
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			//失敗したら行う処理
			if (result.isFailure()) {

				// When billing is ready, an ITEM_ALREADY_OWNED failure for the daily-add SKU is
				// treated as a restore and reported to Unity as completed; every other failure
				// returns without notifying Unity.
				if ( bSetRst ) {

					//既に所持している場合
					if ( result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ) {

						//初回無料のみ実行
						if (mCallItem.equalsIgnoreCase(SKU_ID_DAILY_ADD)) {

							String str = "이전 구매기록이 있어 복구합니다.";

							ShowToast(str, "center");

							if (mInGame) {
								UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseCompleteInGame", SKU_ID_DAILY_ADD);
							} else {
								UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseComplete", SKU_ID_DAILY_ADD);
							}

						}

					}

				} else {

					return;

				}

				return;

			}

			//成功した時に行う処理：ランダムキーと同じかチェック
			boolean chkRd  = verifyDeveloperPayload(PURCHASE_TIME, purchase);

			String strDpay;

			if ( purchase != null ) {
				strDpay = purchase.getDeveloperPayload();
			} else {
				strDpay = "";
			}

			if( chkRd ) {
				// Both checks must pass: the server must answer ret true, and the payload must
				// equal the UUID from the latest Purchase_U. Otherwise Unity hears nothing and a
				// consumable stays owned until a later inventory query consumes it.
				if (strDpay.equals(strRv)) {

					// Daily-add is never consumed, so it stays owned, and a later purchase of it
					// fails with ITEM_ALREADY_OWNED, which the failure branch above handles.
					if (purchase.getSku().equals(SKU_ID_DAILY_ADD)) {

						//初回起動無料モード処理
						if (mInGame) {
							UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseCompleteInGame", SKU_ID_DAILY_ADD);
						} else {
							UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseComplete", SKU_ID_DAILY_ADD);
						}

					} else {

						//消費型（コールバック関数連動）
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);

					}

				}
			}

		}

	};

	//通常購入の消費完了処理
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		//処理成功・失敗コードが返ってくる
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			// Consume failures send nothing, leaving the item owned for the next inventory query.
			// For a success, mInGame from Purchase_U selects PurchaseCompleteInGame or
			// PurchaseComplete, and SKUs outside the chain send nothing.
			if (result.isSuccess()) {

				//アイテムごとに処理を行う（Unityで付与処理）
				if(purchase.getSku().equals(SKU_ID_SEE_70)) {

					if (mInGame) {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseCompleteInGame", SKU_ID_SEE_70);
					} else {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseComplete", SKU_ID_SEE_70);
					}

				} else if (purchase.getSku().equals(SKU_ID_SEE_180)) {

					if (mInGame) {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseCompleteInGame", SKU_ID_SEE_180);
					} else {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseComplete", SKU_ID_SEE_180);
					}

				} else if (purchase.getSku().equals(SKU_ID_TIME_50)) {

					if (mInGame) {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseCompleteInGame", SKU_ID_TIME_50);
					} else {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseComplete", SKU_ID_TIME_50);
					}

				} else if (purchase.getSku().equals(SKU_ID_TIME_130)) {

					if (mInGame) {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseCompleteInGame", SKU_ID_TIME_130);
					} else {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseComplete", SKU_ID_TIME_130);
					}

				} else if (purchase.getSku().equals(SKU_ID_ADD_500)) {

					if (mInGame) {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseCompleteInGame", SKU_ID_ADD_500);
					} else {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseComplete", SKU_ID_ADD_500);
					}

				} else if (purchase.getSku().equals(SKU_ID_ADD_1200)) {

					if (mInGame) {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseCompleteInGame", SKU_ID_ADD_1200);
					} else {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseComplete", SKU_ID_ADD_1200);
					}

				} else if (purchase.getSku().equals(SKU_ID_ADD_3600)) {

					if (mInGame) {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseCompleteInGame", SKU_ID_ADD_3600);
					} else {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseComplete", SKU_ID_ADD_3600);
					}

				} else if (purchase.getSku().equals(SKU_ID_SPECIAL)) {

					if (mInGame) {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseCompleteInGame", SKU_ID_SPECIAL);
					} else {
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseComplete", SKU_ID_SPECIAL);
					}

				}
			}

		}

	};

	//照会時に見つかった未消費アイテムの消費完了処理
	IabHelper.OnConsumeFinishedListener mQueryInventoryConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		//処理成功・失敗コードが返ってくる
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			// Same SKU chain as the listener above, but for items found during the inventory
			// query; it always sends ConsumptionItems, whatever mInGame holds.
			if (result.isSuccess()) {

				//アイテムごとに処理を行う（Unityで付与処理）
				if(purchase.getSku().equals(SKU_ID_SEE_70)) {

					//該当アイテムの消費処理完了したので購入済み処理

					UnityPlayer.UnitySendMessage("AndroidManager", "ConsumptionItems", SKU_ID_SEE_70);

				} else if (purchase.getSku().equals(SKU_ID_SEE_180)) {

					//該当アイテムの消費処理完了したので購入済み処理

					UnityPlayer.UnitySendMessage("AndroidManager", "ConsumptionItems", SKU_ID_SEE_180);

				} else if (purchase.getSku().equals(SKU_ID_TIME_50)) {

					//該当アイテムの消費処理完了したので購入済み処理

					UnityPlayer.UnitySendMessage("AndroidManager", "ConsumptionItems", SKU_ID_TIME_50);

				} else if (purchase.getSku().equals(SKU_ID_TIME_130)) {

					//該当アイテムの消費処理完了したので購入済み処理

					UnityPlayer.UnitySendMessage("AndroidManager", "ConsumptionItems", SKU_ID_TIME_130);

				} else if (purchase.getSku().equals(SKU_ID_ADD_500)) {

					//該当アイテムの消費処理完了したので購入済み処理

					UnityPlayer.UnitySendMessage("AndroidManager", "ConsumptionItems", SKU_ID_ADD_500);

				} else if (purchase.getSku().equals(SKU_ID_ADD_1200)) {

					//該当アイテムの消費処理完了したので購入済み処理

					UnityPlayer.UnitySendMessage("AndroidManager", "ConsumptionItems", SKU_ID_ADD_1200);

				} else if (purchase.getSku().equals(SKU_ID_ADD_3600)) {

					//該当アイテムの消費処理完了したので購入済み処理

					UnityPlayer.UnitySendMessage("AndroidManager", "ConsumptionItems", SKU_ID_ADD_3600);

				} else if (purchase.getSku().equals(SKU_ID_SPECIAL)) {

					//該当アイテムの消費処理完了したので購入済み処理

					UnityPlayer.UnitySendMessage("AndroidManager", "ConsumptionItems", SKU_ID_SPECIAL);

				}
			}

		}
		
	};

	/**
	 * get blocks the calling thread for up to ten seconds. An interruption, an exception inside
	 * the task or a timeout leaves chkRst false, so any error counts as not verified.
	 */
	boolean verifyDeveloperPayload( String _qry, Purchase _pur ) {

		boolean chkRst = false;

		verifyPayLoadTask verifytask = new verifyPayLoadTask();

		try {

			// _qry is QUERY_TIME or PURCHASE_TIME and is posted as the qt form field along with
			// the purchase data.
			chkRst = verifytask.execute(_qry, _pur).get(10, TimeUnit.SECONDS);

		} catch (InterruptedException e) {

			e.printStackTrace();
			Log.e(TAG, "[verifyDeveloperPayload] InterruptedException");

		} catch (ExecutionException e) {

			e.printStackTrace();
			Log.e(TAG, "[verifyDeveloperPayload] ExecutionException");

		} catch (TimeoutException e) {

			e.printStackTrace();
			Log.e(TAG, "[verifyDeveloperPayload] TimeoutException");

		}

		return chkRst;

	}

	/**
	 * 購入データをサーバーで検証するタスク
	 */
	class verifyPayLoadTask extends AsyncTask<Object, Void, Boolean> {

		//真理判定
		private boolean mResult = false;

		/**
		 * Posts the payload, original JSON, signature and qt, and returns true only for HTTP 200
		 * with a JSON body whose ret equals the string true. Any other status, an IO or parse
		 * error, or a missing ret (getString throws JSONException) leaves mResult false.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {

			String qry 				= (String)params[0];
			Purchase purElement 	= (Purchase)params[1];

			//送信オブジェクト
			HttpClient httpclient = new DefaultHttpClient();

			//タイムアウト時間設定
			HttpParams httpParams = httpclient.getParams();
			// The connect and read timeouts are ten seconds each, and the caller's get also waits
			// ten seconds, so get can time out while the request is still waiting on the server.
			httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

			// The server base URL comes from the giab.server system property, with a built-in
			// default when the property is unset.
			HttpPost httppost = new HttpPost(System.getProperty("giab.server", "https://game-server.example") + "/api/giab/vrfrm");

			HttpResponse response;
			HttpEntity entity;

			List<NameValuePair> nameValuePairs	= new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("payload", purElement.getDeveloperPayload()));
			nameValuePairs.add(new BasicNameValuePair("purchasedata", purElement.getOriginalJson()));
			nameValuePairs.add(new BasicNameValuePair("signature", purElement.getSignature()));
			nameValuePairs.add(new BasicNameValuePair("qt", qry));

			try {

				JSONObject json = null;

				//Post用にパラメータをセット
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				//タスクを実行して、その結果を格納
				response = httpclient.execute(httppost);

				if (response != null){

					//問題なく応答を受け取った場合
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						//レスポンスから文字列を取得
						entity = response.getEntity();

						//文字列に変換
						String  charset = EntityUtils.toString(entity);

						//リソースの開放
						if (entity != null) {
							// Releases the response stream so the connection can be shut down
							// cleanly in finally.
							entity.consumeContent();
						}

						//そのまま表示しても取り出しにくいので、JSON形式に変換する。
						if(charset != null){

							json = new JSONObject(charset);

							if( json.getString("ret").equals("true")) {
								mResult = true;
							} else {
								mResult = false;
							}
						}

					} else {

						//失敗したら falseを返す
						mResult = false;

					}
				}

			} catch (ParseException e) {

				Log.e(TAG, "[verifyPayLoadTask] ParseException");

			} catch (IOException e) {

				Log.e(TAG, "[verifyPayLoadTask] IOException");

			} catch (JSONException e) {

				Log.e(TAG, "[verifyPayLoadTask] JSONException");

			} finally {

				//コネクションを完全に解除する
				httpclient.getConnectionManager().shutdown();

			}

			return mResult;

		}

		/**
		 * The result is only read through get in verifyDeveloperPayload; nothing extra runs on the
		 * UI thread.
		 */
		@Override
		protected void onPostExecute(Boolean errorFlg) {

			super.onPostExecute(errorFlg);

		}

	}

	/**
	 * 公開鍵をサーバーから取得するタスク
	 */
	class GetPKeyLoadTask extends AsyncTask<String, Void, String> {

		/**
		 * Stays empty when the request throws or the response is null, and onPostExecute treats
		 * empty the same as -1.
		 */
		String key = "";
		
		@Override
		protected String doInBackground(String... params) {

			//送信オブジェクト
			HttpClient httpclient = new DefaultHttpClient();

			//タイムアウト時間設定
			HttpParams httpParams = httpclient.getParams();
			// Five-second timeouts, matching the five-second get in Setting.
			httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);

			HttpPost httppost = new HttpPost(System.getProperty("giab.server", "https://game-server.example") + "/api/giab/gkfrm");

			HttpResponse response;
			HttpEntity entity;

			List<NameValuePair> nameValuePairs	= new ArrayList<NameValuePair>();

			// The Base64 MD5 digest from Setting is the only field sent.
			nameValuePairs.add(new BasicNameValuePair("signature", params[0]));

			try {

				//Post用にパラメータをセット
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				//タスクを実行して、その結果を格納
				response = httpclient.execute(httppost);

				if (response != null){

						//問題なく応答を受け取った場合
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						//レスポンスから文字列を取得
						entity = response.getEntity();

						//文字列に変換
						String  charset = EntityUtils.toString(entity);

						//リソースの開放
						if (entity != null) {
							entity.consumeContent();
						}

						//JSONで取得
						JSONObject json = null;

						if( charset != null ){

							json = new JSONObject(charset);

							// getString throws JSONException when ret is absent, which leaves key
							// empty, so the -1 branch is reached only when ret is present.
							if (json.getString("ret") != null) {

								key = json.getString("ret");

							} else {

								key = "-1";

							}

						}

					} else {

						key = "-1";

					}
				}

			} catch (ParseException e) {

				Log.e(TAG, "[GetPKeyLoadTask] ParseException");

			} catch (IOException e) {

				Log.e(TAG, "[GetPKeyLoadTask] IOException");

			} catch (JSONException e) {

				Log.e(TAG, "[GetPKeyLoadTask] JSONException");

			} finally {

				//コネクションを完全に解除する
				httpclient.getConnectionManager().shutdown();

			}

			return key;

		}

		@Override
		protected void onPostExecute(String _key) {

			// An empty key means an exception or a null response, and -1 means a non-200 reply.
			// Any other value is taken as the public key, while failure keeps bSetRst false so
			// purchases show the failure toast.
			if ( null != _key && !"".equals(_key) && !"-1".equals(_key) ) {

				//公開鍵のセット
				KeyInit(_key);
				
			} else {
				
				//公開鍵取得失敗処理
				bSetRst = false;				
				
			}

			super.onPostExecute(_key);
			
		}

	}

	/**
	 * setCancelable(false) forces a choice between the two buttons. The negative button sends
	 * RecvEndPgNo with _inGame, and the positive one sends RecvEndPg with an empty string, leaving
	 * any quit to the Unity side.
	 */
	public void showDilog(final String title, final String message, final String _inGame ) {

		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(GoogleUnityPlayerActivity.this);
				alertDlg.setTitle("Quit");
				alertDlg.setMessage("돈벼락 맞고를 종료하시겠습니까?");
				alertDlg.setCancelable(false);
				alertDlg.setNegativeButton("아니요", new DialogInterface.OnClickListener() {
		
					public void onClick(DialogInterface dialog, int whichButton) {
		
						UnityPlayer.UnitySendMessage("AndroidManager", "RecvEndPgNo", _inGame);
		
					}
		
				});
				alertDlg.setPositiveButton("예", new DialogInterface.OnClickListener() {
		
					public void onClick(DialogInterface dialog, int whichButton) {
		
						UnityPlayer.UnitySendMessage("AndroidManager", "RecvEndPg", "");
		
					}
		
				});
				alertDlg.show();
			
		    }
		});

	}

	/**
	 * posi values of bottom or center set that gravity with zero offset, and any other value keeps
	 * the default toast position. Posting to the UI thread lets billing callbacks and Unity calls
	 * use it from any thread.
	 */
	public void ShowToast(final String _mess, final String posi) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Toast toast = Toast.makeText(GoogleUnityPlayerActivity.this, _mess, Toast.LENGTH_LONG);

				if ("bottom".equals(posi)) {

					toast.setGravity(Gravity.BOTTOM, 0, 0);

				} else if ("center".equals(posi)) {

					toast.setGravity(Gravity.CENTER, 0, 0);

				}

				toast.show();

			}

		});

	}

}
