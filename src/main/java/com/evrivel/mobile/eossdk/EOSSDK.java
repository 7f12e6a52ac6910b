/*
 * Bridges a native sign-in flow to Android. It keeps the current activity and application context
 * in static volatile fields, holds a short-lived auth key in encrypted shared preferences, and
 * opens login URLs in a Custom Tab or a plain browser. init binds a Custom Tabs service, and the
 * connection callback fills customTabsClient and customTabsSession. PrewarmURL needs that session
 * to build pendingCustomTabIntent, which LaunchURL prefers over a VIEW intent. When the bound
 * activity resumes, the lifecycle callback moves login data from EOSAuthHandlerActivity into the
 * keychain and reports the key or a cancellation through the native auth method. cleanup, run by
 * init and on that activity's destruction, resets the shared state.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.customtabs.CustomTabsServiceProxy;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.ActivityOptionsHelper;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsIntentHelper;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.customtabs.ShareIdentityHelper;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EOSSDK {
	/**
	 * Keychain entry names: AuthKey holds the login data, and AuthKeyTime holds its timestamp in
	 * milliseconds as decimal text, which hasFreshAuthKey reads.
	 */
	public static final String AuthKey = "AuthKey";
	public static final String AuthKeyTime = "AuthKeyTime";
	public static volatile Activity activity;
	public static volatile Context applicationContext;
	/**
	 * LaunchURL moves this from NONE to IN_PROGRESS, and a reported result moves it to COMPLETED
	 * or CANCELED. Each auth call is guarded by an IN_PROGRESS check made right before it.
	 */
	public static volatile LoginState loginState = LoginState.NONE;
	public static volatile String EOSUserAgent = "Unknown";
	public static volatile CustomTabsClient customTabsClient;
	public	static volatile CustomTabsSession customTabsSession;
	/**
	 * Built by PrewarmURL and used by LaunchURL; null until a session exists, and cleared again on
	 * disconnect or cleanup.
	 */
	public static volatile CustomTabsIntent pendingCustomTabIntent;
	/**
	 * Caches the chosen Custom Tabs browser package so a later init reuses it; only cleanup sets
	 * it back to null.
	 */
	public static volatile String customTabPackage;
	/**
	 * Null until createKeychain succeeds; every keychain read and write checks this first.
	 */
	public	static volatile EncryptedSharedPreferences keychain = null;

	public static Activity GetActivity()
	{
		return activity;
	}

	public static Context GetApplicationContext() {
		return applicationContext;
	}

	/**
	 * Reads an integer from the app's manifest meta-data. It returns -1 when no context is bound,
	 * when there is no meta-data bundle, when the key is absent, or when the lookup throws.
	 */
	public static int GetMetaDataInt(String str) {
		int iRV = -1;
		try
		{
			Context tActivity = GetApplicationContext();
			if(tActivity == null) {
				return -1;
			}

			PackageManager pm = tActivity.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(tActivity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			if(bundle != null)
			{
				iRV = bundle.getInt(str, -1);
			}
		}
		catch(Exception e)
		{
			EOSLog.Get().GetEOSLogger().Error("GetMetaDataInt failed: " + e.getMessage());
		}
		return iRV;
	}

	/**
	 * The same manifest lookup for strings, with "" as the result in every failure case.
	 */
	public static String GetMetaDataString(String str)
	{
		String sRV = "";
		try
		{
			Context tActivity = GetApplicationContext();
			if(tActivity == null) {
				return "";
			}

			PackageManager pm = tActivity.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(tActivity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			if(bundle != null)
			{
				sRV = bundle.getString(str, "");
			}
		}
		catch(Exception e)
		{
			EOSLog.Get().GetEOSLogger().Error("GetMetaDataString failed: " + e.getMessage());
		}
		return sRV;
	}

	public static String GetOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Returns the installing package name. On API 30 and later it asks getInstallSourceInfo, and
	 * on older versions getInstallerPackageName. A null result, or having no context, becomes
	 * "Unknown".
	 */
	public static String GetSalesMarketIdentifier() {
		Context context = applicationContext;
		String installerName = null;
		if (context == null) {
			EOSLog.Get().GetEOSLogger().Warning("GetInstallerInternalName: no application context available");
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			try {
				installerName = context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
			} catch (PackageManager.NameNotFoundException e) {
				EOSLog.Get().GetEOSInternalLogger().Error("GetInstallerPackageNameApi30 NameNotFoundException " + e.getMessage());
			} catch (Exception e) {
				EOSLog.Get().GetEOSInternalLogger().Error("GetInstallerPackageNameApi30 exception " + e.getMessage());
			}
		} else {
			installerName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		}
		if (installerName == null) {
			installerName = "Unknown";
		}
		return installerName;
	}

	/**
	 * A missing entry reads as "". Without a keychain this resets and recreates the store, but the
	 * current call still returns "" instead of reading the new store.
	 */
	public static String Keychain_ReadValue(String keyName)
	{
		if (keychain != null) {
			return keychain.getString(keyName, "");
		}
		
		EOSLog.Get().GetEOSLogger().Error("Resetting EOS SDK keychain: No keychain present");
		resetKeychain();
		return "";
	}
	
	/**
	 * commit writes synchronously, so its outcome can be returned. The result is false both for a
	 * failed commit and when the keychain had to be reset.
	 */
	public static boolean Keychain_WriteValue(String keyName, String ValueToWrite)
	{
		if (keychain != null) {
			SharedPreferences.Editor editor = keychain.edit();
			editor.putString(keyName, ValueToWrite);
			boolean success = editor.commit();
			if (!success) {
				EOSLog.Get().GetEOSInternalLogger().Error("Failed to write new keychain value: [" + keyName + "]");
			}
			return success;
		}
		
		EOSLog.Get().GetEOSLogger().Error("Resetting EOS SDK keychain: No keychain present");
		resetKeychain();
		return false;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static long LaunchURL(String url)
	{
		// Returns a LaunchUrlResult value widened to long. SUCCESS means a browser was started, or
		// a stored key was handed over; the login result itself arrives later through the
		// lifecycle callback.
		Activity activity = GetActivity();
		if(activity == null)
		{
			EOSLog.Get().GetEOSLogger().Error("LaunchURL: no activity available");
			return LaunchUrlResult.GENERIC_EXCEPTION.Value();
		}

		// Only https URLs are accepted. url must not be null, because this check runs outside
		// the try block.
		if (!url.startsWith("https://"))
		{
			EOSLog.Get().GetEOSLogger().Error("Invalid URL format");
			return LaunchUrlResult.INVALID_URL.Value();
		}

		// Records the caller's class name so EOSAuthHandlerActivity knows which activity to return
		// to.
		EOSAuthHandlerActivity.LaunchActivity = activity.getComponentName().getClassName();

		// Set before the try, so each early return and catch below must put it back to NONE.
		loginState = LoginState.IN_PROGRESS;
		try
		{
			checkOculusManufacturer();

			// A login that finished under a minute ago still has its key stored. The key goes
			// straight to native code instead of reopening the page, and both entries are cleared
			// so it is used only once.
			if (hasFreshAuthKey())
			{
				String key = Keychain_ReadValue(AuthKey);
				if (loginState == LoginState.IN_PROGRESS)
				{
					loginState = LoginState.COMPLETED;
					auth(key);
				}

				Keychain_WriteValue(AuthKey, "");
				Keychain_WriteValue(AuthKeyTime, "");
				return LaunchUrlResult.SUCCESS.Value();
			}

			// Reuses the intent prepared by PrewarmURL and sets the URL as its data only now. The
			// same Intent object is changed on each launch.
			if (pendingCustomTabIntent != null)
			{
				CustomTabsIntent customTabIntent = pendingCustomTabIntent;
				Uri uri = Uri.parse(url);
				Intent customTabLaunchIntent = customTabIntent.intent;
				customTabLaunchIntent.setData(uri);
				activity.startActivity(customTabLaunchIntent, customTabIntent.startAnimationBundle);
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// NEW_TASK is needed because the browser runs in its own task, and NO_HISTORY
				// keeps the page off the back stack once the user leaves it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				ComponentName componentName = intent.resolveActivity(activity.getPackageManager());

				if (componentName == null)
				{
					EOSLog.Get().GetEOSLogger().Error("No browser found for intent");
					loginState = LoginState.NONE;
					return LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value();
				}
				// A resolved class ending in ForwardIntentToParent is treated as no browser in
				// this profile. The profile number is uid / 100000, so uid 1010123 logs profile
				// 10.
				if (componentName.getClassName().endsWith("ForwardIntentToParent"))
				{
					String profile = Integer.toString(android.os.Process.myUid() / 100000);
					EOSLog.Get().GetEOSLogger().Error("No browser found in current profile " + profile);
					loginState = LoginState.NONE;
					return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
				}
				activity.startActivity(intent);
			}
		}
		catch (ActivityNotFoundException e)
		{
			EOSLog.Get().GetEOSLogger().Error("Activity not found. " + e.getMessage());
			loginState = LoginState.NONE;
			return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
		}
		catch (Exception e)
		{
			EOSLog.Get().GetEOSLogger().Error("Error launching URL. " + e.getMessage());
			loginState = LoginState.NONE;
			return LaunchUrlResult.GENERIC_EXCEPTION.Value();
		}

		return LaunchUrlResult.SUCCESS.Value();
	}

	/**
	 * Needs customTabsSession, which is set asynchronously after init binds the service. It asks
	 * the browser to preload url, then builds the Custom Tab intent that LaunchURL will use. A
	 * failed prewarm is only logged; the intent is still built and SUCCESS returned.
	 */
	public static long PrewarmURL(String url)
	{
		Activity activity = GetActivity();
		if(activity == null)
		{
			EOSLog.Get().GetEOSLogger().Error("PrewarmURL: no activity available");
			return LaunchUrlResult.GENERIC_EXCEPTION.Value();
		}

		CustomTabsSession session = customTabsSession;
		if (session == null)
		{
			EOSLog.Get().GetEOSLogger().Error("No Custom Tab Session available");
			return LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value();
		}

		// Prewarm URL
		Uri uri = Uri.parse(url);
		Bundle params = new Bundle();
		boolean success = false;
		try
		{
			ICustomTabsService service = session.service;
			CustomTabsCallback callback = session.callback;
			// A false reply and a RemoteException both leave success false, so the failure message
			// is logged.
			success = ((CustomTabsServiceProxy) service).mayLaunchUrl(callback, uri, params);
		}
		catch (RemoteException e)
		{
		}
		EOSLog.Get().GetEOSLogger().Log(success ? "Prewarming URL successful" : "Failed to prewarm URL");

		// Prepare Custom Tab Intent for later
		int color = Color.parseColor("#272727") | 0xFF000000;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Pinning the package sends the intent to the browser whose service is bound, so the
		// session binder below is valid for it.
		intent.setPackage(session.componentName.getPackageName());
		Bundle sessionBundle = new Bundle();
		sessionBundle.putBinder("android.support.customtabs.extra.SESSION", session.callback);
		intent.putExtras(sessionBundle);
		Bundle colorBundle = new Bundle();
		colorBundle.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", color);
		intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
		if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
			Bundle nullSession = new Bundle();
			nullSession.putBinder("android.support.customtabs.extra.SESSION", null);
			intent.putExtras(nullSession);
		}
		intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
		intent.putExtras(new Bundle());
		intent.putExtras(colorBundle);
		intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);
		// Pass the device language to the browser as a request header
		String acceptLang = CustomTabsIntentHelper.getAcceptLanguage();
		// The header is added only when a language is known and no Accept-Language is already in
		// the headers bundle.
		if (!TextUtils.isEmpty(acceptLang)) {
			Bundle headers;
			if (intent.hasExtra("com.android.browser.headers")) {
				headers = intent.getBundleExtra("com.android.browser.headers");
			} else {
				headers = new Bundle();
			}
			if (!headers.containsKey("Accept-Language")) {
				headers.putString("Accept-Language", acceptLang);
				intent.putExtra("com.android.browser.headers", headers);
			}
		}

		Bundle optionsBundle = null;
		// On API 34 and later the launch options turn off sharing this app's identity. On older
		// versions the bundle stays null, and LaunchURL passes null options to startActivity.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			ActivityOptions options = ActivityOptionsHelper.makeBasic();
			ShareIdentityHelper.setShareIdentity(options, false);
			if (options != null) {
				optionsBundle = options.toBundle();
			}
		}
		pendingCustomTabIntent = new CustomTabsIntent(intent, optionsBundle);
		pendingCustomTabIntent.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		pendingCustomTabIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + activity.getPackageName()));

		return LaunchUrlResult.SUCCESS.Value();
	}

	/**
	 * Drops the runnable, with a warning, when no activity is bound.
	 */
	public static void RunOnUiThread(Runnable runnable)
	{
		Activity activity = GetActivity();
		if(activity == null)
		{
			EOSLog.Get().GetEOSLogger().Warning("RunOnUiThread: no activity available");
			return;
		}

		activity.runOnUiThread(runnable);
	}

	public static boolean verifyPlatformsOptions(String clientId)
	{
		// Stores the client id for EOSAuthHandlerActivity; the result is true in every case.
		EOSAuthHandlerActivity.ClientId = clientId;

		return true;
	}

	public static void setUserAgent(String userAgent)
	{
		EOSUserAgent = userAgent;
	}

	/**
	 * A key counts as fresh when its timestamp is at most 60000 ms old. For example, stored
	 * 1000000 and now 1065000 gives 65000 > 60000, so both entries are cleared and false is
	 * returned. An empty timestamp is also false.
	 */
	public static boolean hasFreshAuthKey()
	{
		String authKeyTime = Keychain_ReadValue(AuthKeyTime);
		if (authKeyTime == null || authKeyTime.isEmpty())
		{
			return false;
		}

		long nowMs = (new Date()).getTime();
		long intent_start_time = Long.parseLong(authKeyTime);
		if (nowMs - intent_start_time > 60000)
		{
			Keychain_WriteValue(AuthKey, "");
			Keychain_WriteValue(AuthKeyTime, "");
			return false;
		}

		return true;
	}

	public static void checkOculusManufacturer()
	{
		try
		{
			Class<?> spClass = Class.forName("android.os.SystemProperties");
			String manufacturer = (String) spClass.getMethod("get", String.class).invoke(spClass, "ro.product.manufacturer");
			if (manufacturer != null)
			{
				return;
			}
		}
		catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}

	// Binds the SDK to the given activity and sets up the Custom Tab client
	public static void init(Activity applicationActivity)
	{
		// A null activity leaves all earlier state untouched.
		if (applicationActivity == null)
		{
			EOSLog.Get().GetEOSLogger().Error("EOSSDK.init: applicationActivity must not be null");
			return;
		}

		// cleanup runs first to release any earlier service binding. createKeychain must follow
		// the applicationContext assignment, because it uses that context.
		cleanup();
		activity = applicationActivity;
		applicationContext = activity.getApplicationContext();
		createKeychain();

		initCustomTabClient(activity);
		Application app = activity.getApplication();
		if (app != null) {
			// Unregistering first keeps repeated init calls from registering the same callbacks
			// twice.
			app.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
			app.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

			Window.Callback callback = activity.getWindow().getCallback();
			// The instanceof check keeps repeated init calls from nesting wrappers around the
			// window callback.
			if (!(callback instanceof EOSWindowCallback))
			{
				EOSWindowCallback eosCallback = new EOSWindowCallback(callback);
				activity.getWindow().setCallback(eosCallback);
			}
		}

		// Store login data delivered by the auth handler activity
		if (!EOSAuthHandlerActivity.LoginData.isEmpty())
		{
			// Login data may arrive before init. It is stored with its timestamp so
			// hasFreshAuthKey can age it out, then the handler's copy is reset.
			Keychain_WriteValue(AuthKey, EOSAuthHandlerActivity.LoginData);
			Keychain_WriteValue(AuthKeyTime, String.valueOf(EOSAuthHandlerActivity.LoginDataTimestamp));
			EOSAuthHandlerActivity.ResetData();
		}
	}

	/**
	 * Receives a stored key, a full redirect URL from LocalWebViewClient, or
	 * "auth?error=cancelled".
	 */
	public static native void auth(String response);

	public static class LocalWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			String url = request.getUrl().toString();

			//check if this is the oauth page
			if (url.contains("epic/auth?code="))
			{
				view.setVisibility(View.INVISIBLE);

				//send the auth url info to the native code
				auth(url);

				view.removeAllViews();
				view.destroy();
				// The destroyed WebView must not go on to load the redirect.
				return true;
			}
			// Returning false lets the WebView load every other URL itself.
			return false;
		}
	}

	/**
	 * Clears the plain preferences file that backs the encrypted store, then recreates the store.
	 * The resettingKeychain flag stops a second failure inside createKeychain from starting
	 * another reset.
	 */
	public static void resetKeychain() {
		Context context = GetApplicationContext();
		if(context == null) {
			EOSLog.Get().GetEOSLogger().Warning("resetKeychain: no application context available");
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences("EOS_KeychainPreferences", Context.MODE_PRIVATE);
		prefs.edit().clear().apply();
		resettingKeychain = true;
		createKeychain();
		resettingKeychain = false;
	}

	/**
	 * Unbinding a connection that is not bound throws IllegalArgumentException. That exception is
	 * swallowed, so cleanup can also run when nothing is bound. The keychain and
	 * applicationContext are kept.
	 */
	public static void cleanup() {
		EOSOverlay.OverlaySelector.Cleanup();

		Context context = GetApplicationContext();
		if(context != null) {
			try {
				context.unbindService(customTabsServiceConnection);
			} catch (IllegalArgumentException e) {
				// Service was not bound; nothing to unbind
			}
		}

		// Clears modifier and held-key tracking so keys held in the old window do not carry over.
		EOSWindowCallback.modifiers = 0;
		EOSWindowCallback.previousModifiers = 0;
		EOSWindowCallback.heldKeys.clear();
		EOSAuthHandlerActivity.LaunchActivity = null;
		activity = null;
		loginState = LoginState.NONE;
		customTabsClient = null;
		customTabsSession = null;
		pendingCustomTabIntent = null;
		customTabPackage = null;
	}

	private static boolean resettingKeychain = false;

	/**
	 * The master key is an AES256-GCM key from MasterKeys. Entry names use AES256-SIV and values
	 * use AES256-GCM. A failure outside a reset triggers exactly one reset attempt.
	 */
	public static void createKeychain()
	{
		try {
			keychain = EncryptedSharedPreferences.create("EOS_KeychainPreferences", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), applicationContext, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
		} catch (Exception securePrefsException) {
			EOSLog.Get().GetEOSLogger().Error("Resetting EOS SDK keychain: Failed to create: " + securePrefsException.getMessage());
			// A creation that fails again during the reset is not reset once more.
			if (!resettingKeychain) resetKeychain();
		}
	}

	/**
	 * Picks the browser to bind. It uses the cached package if set; otherwise it takes the first
	 * handler of a BROWSABLE http VIEW intent that also resolves the Custom Tabs service. If
	 * MATCH_DEFAULT_ONLY finds no handlers, the query is retried without flags.
	 */
	private static void initCustomTabClient(Activity activity) {
		if (activity == null) {
			EOSLog.Get().GetEOSLogger().Warning("initCustomTabClient: no activity available");
			return;
		}

		// Find a browser package that supports Custom Tabs
		String packageName;
		if (customTabPackage != null) {
			packageName = customTabPackage;
		} else {
			// Get default VIEW intent handler.
			Intent activityIntent = new Intent().setAction(Intent.ACTION_VIEW)
					.addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));

			// Get apps that can handle VIEW intents.
			List<ResolveInfo> resolvedActivityList = activity.getPackageManager()
							.queryIntentActivities(activityIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolvedActivityList.isEmpty()) {
				resolvedActivityList = activity.getPackageManager()
								.queryIntentActivities(activityIntent, 0);
			}

			ArrayList<String> packagesSupportingCustomTabs = new ArrayList<>();
			for (ResolveInfo info : resolvedActivityList) {
				Intent serviceIntent = new Intent();
				serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
				serviceIntent.setPackage(info.activityInfo.packageName);
				// Check if this package also resolves the Custom Tabs service.
				if (activity.getPackageManager()
								.resolveService(serviceIntent, 0) != null) {
					packagesSupportingCustomTabs.add(info.activityInfo.packageName);
				}
			}

			if (packagesSupportingCustomTabs.isEmpty()) {
				customTabPackage = null;
			} else {
				// The first match in resolver order wins; it stays cached until cleanup.
				customTabPackage = packagesSupportingCustomTabs.get(0);
			}
			packageName = customTabPackage;
		}

		if (packageName == null) {
			EOSLog.Get().GetEOSInternalLogger().Log("No package found for binding custom tab service");
			return;
		}

		Context context = applicationContext;
		CustomTabsServiceConnection connection = customTabsServiceConnection;
		connection.context = context.getApplicationContext();
		Intent bindIntent = new Intent("android.support.customtabs.action.CustomTabsService");
		if (!TextUtils.isEmpty(packageName)) {
			bindIntent.setPackage(packageName);
		}
		// true only means the bind started. The client arrives later in
		// onCustomTabsServiceConnected.
		if (context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY)) {
			EOSLog.Get().GetEOSInternalLogger().Log("Custom tab bind successful");
		} else {
			EOSLog.Get().GetEOSInternalLogger().Log("Custom tab bind fail");
		}
	}

	/**
	 * Only the resumed and destroyed callbacks do anything, and both act only for the activity
	 * bound by init.
	 */
	public static final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if (activity == EOSSDK.activity) {
				EOSSDK.cleanup();
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			if (activity == EOSSDK.activity) {
				//check for auth handler activity
				if (!EOSAuthHandlerActivity.LoginData.isEmpty())
				{
					Keychain_WriteValue(AuthKey, EOSAuthHandlerActivity.LoginData);
					Keychain_WriteValue(AuthKeyTime, String.valueOf(EOSAuthHandlerActivity.LoginDataTimestamp));
					EOSAuthHandlerActivity.ResetData();
				}

				// A resumed activity with no fresh key while a launch is in progress means the
				// user came back without finishing. This is reported as a cancellation, and so is
				// a key older than 60 s.
				if (!hasFreshAuthKey())
				{
					if (loginState == LoginState.IN_PROGRESS)
					{
						loginState = LoginState.CANCELED;
						auth("auth?error=cancelled");
					}
				}
				else
				{
					switch (loginState)
					{
						case NONE:
							break;

						case IN_PROGRESS:
							String key = Keychain_ReadValue(AuthKey);
							// Re-checked just before the call, so a state changed by another
							// thread since the switch is not reported again.
							if (loginState == LoginState.IN_PROGRESS)
							{
								loginState = LoginState.COMPLETED;
								auth(key);
							}
							Keychain_WriteValue(AuthKey, "");
							Keychain_WriteValue(AuthKeyTime, "");
							break;

						// Any other state, such as COMPLETED or CANCELED, is only logged. The
						// fresh key stays stored until LaunchURL uses it or it expires.
						default:
							EOSLog.Get().GetEOSInternalLogger().Error("Unhandled case: unknown login state");
							break;
					}
				}
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {

		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		}

		@Override
		public void onActivityStopped(Activity activity) {

		}
	};

	/**
	 * Shared by init, which binds with it, and cleanup, which unbinds it. Its callbacks fill or
	 * clear the client, session and prepared intent.
	 */
	public static final CustomTabsServiceConnection customTabsServiceConnection = new CustomTabsServiceConnection() {
		@Override
		public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
			EOSSDK.customTabsClient = customTabsClient;

			boolean success = false;
			try {
				// A failed or throwing warmup is only logged; creating the session goes ahead.
				success = ((CustomTabsServiceProxy) EOSSDK.customTabsClient.service).warmup();
			} catch (RemoteException ignored) {
			}
			if (!success) {
				EOSLog.Get().GetEOSLogger().Warning("Custom Tab Client warmup failed");
			} else {
				EOSLog.Get().GetEOSInternalLogger().Log("Custom Tab Client warmup successful");
			}

			final CustomTabsClient client = EOSSDK.customTabsClient;
			final ICustomTabsService service = client.service;
			final CustomTabsCallback callback = new CustomTabsCallback();
			// Registers the callback as its own local ICustomTabsCallback implementation, so it
			// can travel to the browser as a binder.
			callback.attachInterface(callback, ICustomTabsCallback.DESCRIPTOR);
			CustomTabsSession session = null;
			try {
				boolean sessionCreated = ((CustomTabsServiceProxy) service).newSession(callback);
				if (sessionCreated) {
					session = new CustomTabsSession(service, callback, client.componentName);
				}
			} catch (RemoteException ignored) {
			}
			// Stays null when newSession returns false or throws; PrewarmURL then returns
			// CUSTOM_TAB_EXCEPTION.
			EOSSDK.customTabsSession = session;

			if (EOSSDK.customTabsSession == null) {
				EOSLog.Get().GetEOSLogger().Error("Custom Tab Session failed");
			} else {
				EOSLog.Get().GetEOSInternalLogger().Log("Custom Tab Session successful");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			EOSLog.Get().GetEOSInternalLogger().Log("Custom Tab service disconnected");

			// After a disconnect, LaunchURL falls back to a plain VIEW intent until PrewarmURL
			// runs on a new session.
			customTabsClient = null;
			customTabsSession = null;
			pendingCustomTabIntent = null;
		}
	};

	/**
	 * Returns the Configuration orientation constant, or 0 (undefined) when no activity is bound.
	 */
	public static int getDeviceOrientation() {
		Activity activity = GetActivity();
		if (activity == null) {
			EOSLog.Get().GetEOSLogger().Warning("getDeviceOrientation: no activity available");
			return 0;
		}

		return activity.getResources().getConfiguration().orientation;
	}
}
