/*
 * Holds the shared SDK logic behind the static facade. init copies manifest and file settings into
 * SdkConfig and starts device data collection only when permissions are already granted. A login
 * success goes through defaultCallback, which runs the subclass hook, restarts the popup poll on
 * handler, forwards to the game's callback and shows the floating view. onActivityResult turns
 * result codes from SDK screens into logout, switch-account, payment callbacks and web page
 * actions, while account state is kept in static SdkConfig fields and in AccountStore.
 */
package app.gamesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

abstract class SdkBase {

	/**
	 * Listeners come from the setters below; onActivityResult checks the logout, switch-account
	 * and pay listeners for null before calling them.
	 */
	private LogoutListener logoutCallback;
	private SwitchAccountListener switchAccountCallback;
	private RequestCallback exitCallback;
	private RequestCallback loginCallback;
	private RequestCallback payCallback;
	/**
	 * Set by init and read by initData, the meta-file reads and permission results, so those calls
	 * expect init to have run first.
	 */
	private Activity activity;

	/**
	 * Removes only the first entry whose key equals username and then stops, so the index shift
	 * after remove cannot skip an element; with no match the list is unchanged.
	 */
	private void removeAccount(List<KeyValue> data, String username) {
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getKey().equals(username)) {
				data.remove(i);
				break;
			}
		}
	}

	// Polls for popups; after a failure it retries up to three times with the shorter delay.
	static class PollHandler extends Handler {

		/**
		 * The no-argument Handler constructor binds to the Looper of the constructing thread,
		 * which is the thread that creates the SDK instance holding the handler field.
		 */
		private PollHandler() {
		}

		/**
		 * Each message starts one TaskScheduler round; success and failure both queue the next
		 * message, so polling keeps running once started.
		 */
		@Override
		public void handleMessage(Message msg) {
			TaskScheduler.schedule(new TaskScheduler.SchedulerCallback() {
				@Override
				public void onFailure() {
					// Clearing pending what-0 messages first stops a duplicate poll from staying
					// queued.
					removeMessages(0);
					// Trace from retryCount 0: the first three failures raise it to 1, 2 and 3 and
					// wait timeoutMs each; the fourth resets it to 0 and waits refreshIntervalMs,
					// and the cycle repeats.
					if (retryCount < 3) {
						retryCount++;
						sendEmptyMessageDelayed(0, SdkConfig.timeoutMs);
					} else {
						retryCount = 0;
						sendEmptyMessageDelayed(0, SdkConfig.refreshIntervalMs);
					}
				}

				@Override
				public void onSuccess() {
					retryCount = 0;
					removeMessages(0);
					sendEmptyMessageDelayed(0, SdkConfig.refreshIntervalMs);
				}

				@Override
				public void onPopup(int popupType) {
					SdkController.getInstance().showPopup(popupType);
				}

				@Override
				public void onPopupDialog(String title, String content, String url) {
					SdkController.getInstance().showPopupDialog(title, content, url);
				}
			});
		}
		private int retryCount = 0;
	}

	/**
	 * Only this one request code is handled; other request codes and unlisted result codes have no
	 * effect.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent extraData) {
		Logger.warn("==============>> requestCode:" + requestCode
				+ " resultCode:" + resultCode);
		if (requestCode == 20170803) {
			switch (resultCode) {
				// Both 101 and 102 clear the session through logout before notifying, so the
				// listener sees an empty SdkConfig user.
				case 101:
					logout();
					if (switchAccountCallback != null) {
						switchAccountCallback.onSwitchAccount();
					}
					break;
				case 102:
					logout();
					if (logoutCallback != null) {
						logoutCallback.onLogout();
					}
					break;
				// A JSONException here is only logged; the channel and monitor reports and the
				// recharge notice fetch still run.
				case 103:
					try {
						JSONObject object = new JSONObject();
						object.put("result", "0");
						object.put("msg", "支付成功");
						if (payCallback != null) {
							payCallback.onSuccess(object);
						}
					} catch (JSONException e) {
						Logger.warn("支付失败，JSON异常");
					}
					ToutiaoChannel.onPayment(true);
					AppMonitorReporter.reportPay(true);
					NoticeService.fetchRechargeNotice(new NoticeService.NoticeCallback(){
						@Override
						public void onNotice(String data){
							SdkController.getInstance().sendEvent(SdkController.EventType.NOTICE_LIST, data);
						}
					});
					break;
				// Mirrors 103 with result -1 and no notice fetch.
				case 104:
					try {
						JSONObject object = new JSONObject();
						object.put("result", "-1");
						object.put("msg", "支付失败");
						if (payCallback != null) {
							payCallback.onFailure(object);
						}
					} catch (JSONException e) {
						Logger.warn("支付失败，JSON异常");
					}
					ToutiaoChannel.onPayment(false);
					AppMonitorReporter.reportPay(false);
					break;
				// Both 110 and 111 dismiss the notice and open the url page; 110 passes the url
				// through buildUrlBundle, while 111 puts the raw url in the bundle.
				case 110: {
					SdkController.getInstance().dismissNotice();
					String customUrl = extraData.getStringExtra("url");
					Bundle urlBundle = RequestParams.buildUrlBundle(customUrl);
					SdkController.getInstance().showWebPage(urlBundle);
					break;
				}
				case 111: {
					SdkController.getInstance().dismissNotice();
					String defaultUrl = extraData.getStringExtra("url");
					Bundle urlBundle = new Bundle();
					urlBundle.putString("url", defaultUrl);
					SdkController.getInstance().showWebPage(urlBundle);
					break;
				}
				// Both 112 and 113 close the live web view and send the url as a DEFAULT_URL
				// event; 113 first runs it through buildUrlBundle and sends that bundle's url
				// value.
				case 112: {
					String customTabUrl = extraData.getStringExtra("url");
					SdkController.getInstance().closePage(SdkController.PageType.POP_WEBVIEW_NOW);
					SdkController.getInstance().sendEvent(SdkController.EventType.DEFAULT_URL, customTabUrl);
					break;
				}
				case 113: {
					SdkController.getInstance().closePage(SdkController.PageType.POP_WEBVIEW_NOW);
					Bundle tabBundle = RequestParams.buildUrlBundle(extraData.getStringExtra("url"));
					SdkController.getInstance().sendEvent(SdkController.EventType.DEFAULT_URL, tabBundle.getString("url"));
					break;
				}
			}
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionUtils.get(activity).onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Only sends the game-end and destroy reports; the activity argument is not read.
	 */
	public void destroy(Activity activity) {
		GameReport.reportGameEnd();
		AppMonitorReporter.reportEvent(AppMonitorReporter.ReportType.DESTROY);
	}

	/**
	 * The activity field is assigned first because initData and the meta-file reads use the field,
	 * not the parameter. A null or empty gameId is stored as an empty string. Device identifiers
	 * stay unset until initData runs.
	 */
	public void init(Activity context, String gameId) {
		activity = context;
		SdkConfig.initGameId = TextUtils.isEmpty(gameId) ? "" : gameId;
		SdkConfig.appId = DeviceInfo.getMetaData(context, SdkConfig.appIdKey);
		SdkConfig.appKey = DeviceInfo.getMetaData(context, SdkConfig.appKeyKey);
		SdkConfig.gameId = DeviceInfo.getMetaData(context, SdkConfig.gameIdKey);
		SdkConfig.setChannel(DataUtils.readMetaFile(activity, SdkConfig.gsInfoFileName));
		SdkConfig.setSubChannel(DataUtils.readMetaFile(activity, SdkConfig.promotionDataFile));
		SdkConfig.gameVersion = DeviceInfo.appVersion(context);
		if (PermissionUtils.get(context).hasPermissions()) {
			initData();
		}
		AccountStore.getInstance().init(context);
		SdkController.getInstance().init(context);
		AppMonitorReporter.reportEvent(AppMonitorReporter.ReportType.INIT);
	}

	public void onNewIntent(Intent intent) {
	}


	public void setExitAppCallback(RequestCallback exitCallback) {
		this.exitCallback = exitCallback;
	}

	public void setLogoutCallback(LogoutListener callBack) {
		this.logoutCallback = callBack;
	}

	public void setSwitchAccountCallback(SwitchAccountListener switchAccountCallback) {
		this.switchAccountCallback = switchAccountCallback;
	}

	/**
	 * The previous user's entry is dropped and the new one goes to the front, so the latest login
	 * is listed first; for example, stored [b, a] with previous user b and new user c gives [c,
	 * a].
	 */
	public void saveAccount(String username, String token) {
		String previousUsername = SdkConfig.username;
		SdkConfig.username = username;
		SdkConfig.userToken = token;
		SdkConfig.uid = username;
		SdkConfig.userName = username;
		List<KeyValue> data = getAccountStore().getAccounts();
		removeAccount(data, previousUsername);
		data.add(0, new KeyValue(username, token));
		getAccountStore().saveAccounts(data);
		AccountStore.getInstance().saveLogin(username, token, false);
		AccountEventLogger.onAccountSwitched(previousUsername, username);
	}

	public void loginWithAccount(String realUsername, String token, String inputAccount, String iconUrl, boolean autoLogin) {
		SdkConfig.username = realUsername;
		SdkConfig.userToken = token;
		SdkConfig.uid = realUsername;
		SdkConfig.userName = realUsername;
		// Stores the real name when there is no input account, the input account when autoLogin is
		// set, and otherwise saves the login under the input account.
		if (TextUtils.isEmpty(inputAccount)) {
			AccountStore.getInstance().saveLogin(realUsername, token, true);
		} else if (autoLogin) {
			AccountStore.getInstance().saveLogin(inputAccount, token, true);
		} else {
			AccountStore.getInstance().saveLogin(inputAccount, token, true);
		}
		AccountEventLogger.onLogin(realUsername, iconUrl);
	}

	public void onStop(Activity activity) {
	}


	public void setPayCallback(RequestCallback payCallback) {
		this.payCallback = payCallback;
	}

	public void onPause(Activity activity) {
		SdkController.getInstance().closePage(SdkController.PageType.POP_VIEW);
		SdkController.getInstance().closePage(SdkController.PageType.POP_WEBVIEW_NO_ROMOVE);
		SdkController.getInstance().closePage(SdkController.PageType.POP_NOTICE_NO_ROMOVE);
		ToutiaoChannel.onPause(activity);
		AppMonitorReporter.reportEvent(AppMonitorReporter.ReportType.PAUSE);
	}

	public void setLoginCallback(RequestCallback loginCallback) {
		this.loginCallback = loginCallback;
	}

	public void onResume(Activity activity) {
		SdkController.getInstance().openPage(SdkController.PageType.POP_VIEW);
		SdkController.getInstance().sendEvent(SdkController.EventType.RE_SHOW);
		ToutiaoChannel.onResume(activity);
		AppMonitorReporter.reportEvent(AppMonitorReporter.ReportType.RESUME);
	}

	public void onRestart(Activity activity) {
	}

	/**
	 * Hook run first in defaultCallback.onSuccess, before the poll restart and the game's
	 * callback.
	 */
	protected abstract void onLoginSucceeded();

	public void onStart(Activity activity) {
	}

	/**
	 * Clears only the in-memory SdkConfig user; unlike logout it leaves the login saved in
	 * AccountStore.
	 */
	public void clearAccount() {
		SdkConfig.username = "";
		SdkConfig.userToken = "";
		SdkConfig.uid = "";
		SdkConfig.userName = "";
	}

	public void onCreate(Activity activity) {
		SdkController.getInstance().clearCache();			  
	}

	public void logout() {
		SdkConfig.username = "";
		SdkConfig.userToken = "";
		SdkConfig.uid = "";
		SdkConfig.userName = "";
		AccountStore.getInstance().clearLogin();
	}

	public AccountStore getAccountStore() {
		return AccountStore.getInstance();
	}

	public RequestCallback getExitCallback() {
		return exitCallback;
	}

	public RequestCallback getPayCallback() {
		return payCallback;
	}

	/**
	 * onFailure and onStart forward unchanged, so loginCallback must be non-null when they arrive.
	 */
	private RequestCallback defaultCallback = new RequestCallback() {
		@Override
		public void onFailure(JSONObject response) {
			loginCallback.onFailure(response);
		}

		@Override
		public void onStart() {
			loginCallback.onStart();
		}

		@Override
		public void onSuccess(JSONObject response) {
			// Removing pending polls and then sending one immediately restarts the popup poll at
			// once instead of waiting out a queued delay.
			onLoginSucceeded();
			handler.removeMessages(0);
			handler.sendEmptyMessage(0);
			// One timestamp is shared by both login reports, which bracket the game's own success
			// handling as stages 1 and 2.
			Long startTime = System.currentTimeMillis();
			GameReport.reportLogin(1, startTime, 0);
			loginCallback.onSuccess(response);
			GameReport.reportLogin(2, startTime, 0);
			SdkController.getInstance().openPage(SdkController.PageType.POP_VIEW);
			SdkController.getInstance().refreshWebPage();
			NoticeService.fetchLoginNotice(new NoticeService.NoticeCallback(){
				@Override
				public void onNotice(String data){
					SdkController.getInstance().sendEvent(SdkController.EventType.NOTICE_LIST, data);
				}
			});
		}
	};

	public RequestCallback getDefaultCallback() {
		return defaultCallback;
	}

	/**
	 * runCode is computed only after all the identifiers are stored; reporting, config loading and
	 * the notice fetches follow.
	 */
	public void initData() {
		SdkConfig.mac = DeviceInfo.getMac(activity);
		SdkConfig.androidId = DeviceInfo.getAndroidId(activity);
		SdkConfig.imei = DeviceInfo.getImei(activity);
		SdkConfig.imsi = DeviceInfo.getImsi(activity);
		SdkConfig.ip = DeviceInfo.getIp();
		SdkConfig.serial = DeviceInfo.getSerial();
		SdkConfig.uuid = DeviceInfo.getUuid();
		SdkConfig.runCode = SdkConfig.generateSign();
		GameReport.reportGameStart();
		ConfigLoader.load();
		MonitorReporter.fetchMonitorState();
		AppMonitorReporter.reportNothing();
		NoticeService.fetchNotices();
	}

	private final Handler handler = new PollHandler();

	protected SdkController getViewManager() {
		return SdkController.getInstance();
	}
}
