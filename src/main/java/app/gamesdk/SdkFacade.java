/*
 * Static entry points for the game. Each method forwards to the SdkImpl singleton, and most then
 * send a DebugReporter entry with a number and a label. Because the report comes after the
 * delegate call, an exception from SdkImpl skips it. setPayCallback, popView and closePopups
 * forward without a report, and reportAchievement uses the role-specific submitForRole.
 */
package app.gamesdk;

import android.app.Activity;
import android.content.Intent;

public class SdkFacade {

	public static void setMode(int mode){
		SdkImpl.getInstance().setMode(mode);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data){
		SdkImpl.getInstance().onActivityResult(requestCode, resultCode, data);
		DebugReporter.submit(2, "onActivityResult");
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		SdkImpl.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
		DebugReporter.submit(2, "onRequestPermissionsResult");
	}

	/**
	 * Passes an empty gameId, so SdkConfig.initGameId is always set to an empty string here.
	 */
	public static void init(Activity activity){
		SdkImpl.getInstance().init(activity, "");
	}

	public static void onNewIntent(Intent intent){
		SdkImpl.getInstance().onNewIntent(intent);
		DebugReporter.submit(2, "onNewIntent");
	}

	public static void setLoginCallback(RequestCallback callback){
		SdkImpl.getInstance().setLoginCallback(callback);
		DebugReporter.submit(3, "setLoginCallback");
	}

	public static void setLogoutCallback(LogoutListener callback){
		SdkImpl.getInstance().setLogoutCallback(callback);
		DebugReporter.submit(3, "setLogoutCallBack");
	}

	public static void setSwitchAccountCallback(SwitchAccountListener callback){
		SdkImpl.getInstance().setSwitchAccountCallback(callback);
		DebugReporter.submit(3, "setSwitchAccountCallback");
	}

	public static void reportAchievement(RoleInfo roleInfo){
		SdkImpl.getInstance().reportAchievement(roleInfo);
		DebugReporter.submitForRole(1, "achievement", roleInfo);
	}

	/**
	 * SdkImpl decrypts this order string and reports parse failures to the pay callback.
	 */
	public static void pay(String data){
		SdkImpl.getInstance().pay(data);
		DebugReporter.submit(1, "pay");
	}

	/**
	 * With true the current session is logged out before the server check; otherwise only the
	 * check runs.
	 */
	public static void switchAccount(boolean logoutBeforeSwitch){
		SdkImpl.getInstance().switchAccount(logoutBeforeSwitch);
		DebugReporter.submit(1, "switch");
	}

	/**
	 * Only shows an exit event or exit page through the controller; nothing here ends the process.
	 */
	public static void exitApp(){
		SdkImpl.getInstance().exitApp();
		DebugReporter.submit(1, "exitApp");
	}

	public static void onCreate(Activity activity){
		SdkImpl.getInstance().onCreate(activity);
		DebugReporter.submit(2, "onCreate");
	}

	public static void setPayCallback(RequestCallback callback){
		SdkImpl.getInstance().setPayCallback(callback);
	}

	public static void popView(){
		SdkImpl.getInstance().popView();
	}

	public static void onStart(Activity activity){
		// onStart does nothing in SdkBase.
		SdkImpl.getInstance().onStart(activity);
		DebugReporter.submit(2, "onStart");
	}

	public static void setExitAppCallback(RequestCallback callback){
		SdkImpl.getInstance().setExitAppCallback(callback);
		DebugReporter.submit(3, "setExitAppCallback");
	}

	/**
	 * Closes the floating view and web view pages.
	 */
	public static void closePopups(){
		SdkImpl.getInstance().closePopups();
	}

	public static void onRestart(Activity activity){
		SdkImpl.getInstance().onRestart(activity);
		DebugReporter.submit(2, "onRestart");
	}

	public static void onResume(Activity activity){
		SdkImpl.getInstance().onResume(activity);
		DebugReporter.submit(2, "onResume");
	}

	public static void onPause(Activity activity){
		SdkImpl.getInstance().onPause(activity);
		DebugReporter.submit(2, "onPause");
	}

	public static void onStop(Activity activity){
		SdkImpl.getInstance().onStop(activity);
		DebugReporter.submit(2, "onStop");
	}

	/**
	 * Maps to SdkBase.destroy, which only sends the end-of-game reports.
	 */
	public static void onDestroy(Activity activity){
		SdkImpl.getInstance().destroy(activity);
		DebugReporter.submit(2, "onDestroy");
	}

	/**
	 * Login begins with the server check; if a check is already running or permissions are not
	 * ready, only the debug report happens.
	 */
	public static void login(){
		SdkImpl.getInstance().checkServer();
		DebugReporter.submit(1, "login");
	}

}
