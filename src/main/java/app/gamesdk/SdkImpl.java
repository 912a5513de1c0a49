/*
 * Concrete singleton SDK. getInstance creates the instance on first use and registers one
 * SimpleCallbacks object as every game callback until the game replaces them. checkServer runs the
 * server-state check, shows a progress page and then routes to auto-login, login or the main page
 * based on saved accounts. pay, reportAchievement and exitApp turn game requests into controller
 * pages, events and reports.
 */
package app.gamesdk;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkImpl extends SdkBase {

	private static volatile SdkImpl instance;

	/**
	 * Double-checked locking on the volatile field creates the instance at most once across
	 * threads.
	 */
	public static SdkImpl getInstance() {
		if (instance == null) {
			synchronized (SdkImpl.class) {
				if (instance == null) {
					instance = new SdkImpl();
					SimpleCallbacks callbacks = new SimpleCallbacks();
					instance.setLoginCallback(callbacks);
					instance.setPayCallback(callbacks);
					instance.setSwitchAccountCallback(callbacks);
					instance.setLogoutCallback(callbacks);
					instance.setExitAppCallback(callbacks);
				}
			}
		}
		return instance;
	}

	@Override
	protected void onLoginSucceeded() {
		//Nothing to do
	}

	/**
	 * Example: a stored last account u1 opens AUTO_LOGIN; no last account but a non-empty store
	 * opens LOGIN; nothing stored opens MAIN_PAGE. In every case checkingServer is cleared so the
	 * next check can start.
	 */
	private void routeAfterCheck() {
		String lastAccount = getAccountStore().getLastAccount().getKey();
		if (lastAccount != null && !lastAccount.equals("")) {
			getViewManager().openPage(SdkController.PageType.AUTO_LOGIN);
		} else if (getAccountStore().hasAccounts()) {
			getViewManager().openPage(SdkController.PageType.LOGIN);
		} else {
			getViewManager().openPage(SdkController.PageType.MAIN_PAGE);
		}
		checkingServer = false;
	}

	public void setMode(int mode){
		SdkConfig.popupMode = mode;
	}
    public void reportAchievement(RoleInfo roleInfo){		
		AchievementSubmitter.submit(roleInfo, new AchievementSubmitter.AchievementCallback(){
			@Override
			public void onComplete() {
			}
		});

		AppMonitorReporter.reportAchievement(roleInfo);
		NoticeService.fetchLevelNotice(roleInfo.getRoleId(), roleInfo.getLevel(), new NoticeService.NoticeCallback(){
			@Override
			public void onNotice(String data){
				SdkController.getInstance().sendEvent(SdkController.EventType.NOTICE_LIST, data);
			}
		});
		ToutiaoChannel.reportRoleEvent(roleInfo.getDataType(), roleInfo.getRoleId(), roleInfo.getLevel());
    }

	/**
	 * On a NullPointerException or JSONException the pay callback gets JSON with only a msg key
	 * holding the exception text, unlike the result and msg pair sent from onActivityResult.
	 */
	public void pay(String payData) {
		try {
			String decryptedJson = RsaCipher.rsaDecrypt(payData);
			ToutiaoChannel.saveOrder(decryptedJson);
			AppMonitorReporter.setPayData(decryptedJson);
			Bundle args = RequestParams.buildPayBundle(decryptedJson);
			getViewManager().openActivity(args);
		} catch (NullPointerException | JSONException e) {
			e.printStackTrace();
			Logger.warn("支付数据解析出错：" + e.toString());
			Map<String, String> data = new HashMap<>();
			data.put("msg", "支付数据解析出错:" + e.toString());
			getPayCallback().onFailure(new JSONObject(data));
		}
	}

    public void switchAccount(boolean logoutFirst) {
		if (logoutFirst) {
			logout();
		}
		checkServer();	
    }

    public void checkServer() {
		// checkingServer blocks overlapping checks; it is set in onCheckStart and cleared by
		// onServerClosed or routeAfterCheck.
		if (!checkingServer && PermissionUtils.isReady()) {
			ServerStateChecker.checkServerState(new ServerStateChecker.ServerStateListener() {
				@Override
				public void onCheckStart() {
					checkingServer = true;
					closePopups();
					getViewManager().openPage(SdkController.PageType.PROGRESS,
							"正在检测服务状态...");
				}

				@Override
				public void onServerClosed(String data) {
					getViewManager().sendEvent(SdkController.EventType.SERVER_CLOSE, data);
					checkingServer = false;
				}

				@Override
				public void onCheckFinish() {
					getViewManager().closePage(SdkController.PageType.PROGRESS);
				}

				// Success, request failure and response error all take the same route, so a failed
				// check still leads to a login page.
				@Override
				public void onServerAvailable() {
					routeAfterCheck();
				}

				@Override
				public void onRequestFailed() {
					routeAfterCheck();
				}

				@Override
				public void onResponseError() {
					routeAfterCheck();
				}
			});
		}
    }
    
	public void exitApp() {
		// A non-empty exitMessage is sent as an EXIT_APP event; otherwise the exit page opens.
		if (exitMessage != null && !exitMessage.equals("")) {
			getViewManager().sendEvent(SdkController.EventType.EXIT_APP, exitMessage);
		} else {
			getViewManager().openPage(SdkController.PageType.EXIT_APP);
		}
	}

    public void popView() {
    	getViewManager().openPage(SdkController.PageType.POP_VIEW);
    }

    
    public void closePopups() {
    	getViewManager().closePage(SdkController.PageType.POP_VIEW);
    	getViewManager().closePage(SdkController.PageType.POP_WEBVIEW);
	}
    
    boolean checkingServer = false;
    private String exitMessage = "";
}
