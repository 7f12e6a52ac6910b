package com.quarenex.she;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The host's part: starts MainActivity under Robolectric and talks to its bridge as the page would. */
public final class AppHarness {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Every answer and event the page received, in order. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    /** Also told of each answer and event as the page receives it. */
    public volatile Consumer<String> echo;
    /** The calls sent that have no answer yet, listeners aside. */
    public final Set<String> unanswered = ConcurrentHashMap.newKeySet();
    private final Map<String, String> listeners = new HashMap<>();
    private final Map<String, Integer> consumed = new HashMap<>();
    private ShadowActivity.PermissionsRequest answeredRequest;
    private int nextCallbackId = 1;

    private AppHarness(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        activity.getBridge().pageReceiver = json -> {
            try {
                JSONObject answer = new JSONObject(json);
                received.add(answer);
                unanswered.remove(answer.optString("callbackId"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            Consumer<String> out = echo;
            if (out != null) out.accept(json);
        };
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        idle();
    }

    public static AppHarness start() {
        Application application = RuntimeEnvironment.getApplication();
        ClawHost.install();
        SpeechHost.install();
        PhoneHost.install();
        com.quarenex.she.host.CustomTabsBrowser.install(application);
        // as on a device, starting an activity that nothing installed handles throws ActivityNotFoundException
        shadowOf(application).checkActivities(true);
        // the app's native library folder holds the gateway program and the native stand-ins
        application.getApplicationInfo().nativeLibraryDir =
                new File(System.getProperty("java.library.path").split(File.pathSeparator)[0]).getAbsolutePath();
        return new AppHarness(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public String send(String plugin, String method, String optionsJson) {
        String callbackId = String.valueOf(nextCallbackId++);
        if (!method.equals("addListener")) unanswered.add(callbackId);
        try {
            JSONObject message = new JSONObject()
                    .put("callbackId", callbackId)
                    .put("pluginId", plugin)
                    .put("methodName", method)
                    .put("options", new JSONObject(optionsJson == null || optionsJson.isEmpty() ? "{}" : optionsJson));
            MessageHandler page = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
            page.postMessage(message.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return callbackId;
    }

    /** Sends a call and waits for its answer: {callbackId, pluginId, methodName, success, data | error}. */
    public JSONObject call(String plugin, String method, String optionsJson) {
        return awaitAnswer(send(plugin, method, optionsJson), 10000);
    }

    public JSONObject awaitAnswer(String callbackId, long timeoutMs) {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> (found[0] = find(callbackId, 0)) != null, timeoutMs);
        return found[0];
    }

    public void addListener(String plugin, String eventName) {
        listeners.put(plugin + "." + eventName, send(plugin, "addListener", "{\"eventName\":\"" + eventName + "\"}"));
        idle();
    }

    /** The data of the next event not yet taken from this listener. */
    public JSONObject awaitEvent(String plugin, String eventName, long timeoutMs) {
        String key = plugin + "." + eventName;
        String callbackId = listeners.get(key);
        int skip = consumed.getOrDefault(key, 0);
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> (found[0] = find(callbackId, skip)) != null, timeoutMs);
        consumed.put(key, skip + 1);
        return found[0].optJSONObject("data");
    }

    private JSONObject find(String callbackId, int skip) {
        synchronized (received) {
            for (JSONObject answer : received) {
                if (callbackId.equals(answer.optString("callbackId")) && skip-- == 0) return answer;
            }
        }
        return null;
    }

    /** Runs what is due on the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = now() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (now() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Real time, whatever the host's simulated clock does. */
    public static long now() {
        return Instant.now().toEpochMilli();
    }

    /** The host answers the app's next permission request, once it comes, as the user would in the system dialog. */
    public void answerPermission(String permission, boolean granted) {
        waitFor(() -> {
            ShadowActivity.PermissionsRequest next = shadowOf(activity).getLastRequestedPermission();
            // the request is open once the activity itself has asked Android, not only the shadow recorded it
            return next != null && next != answeredRequest
                    && ReflectionHelpers.<Boolean>getField(activity, "mHasCurrentPermissionsRequest");
        }, 10000);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        answeredRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        // the permission screen's answer comes back as an activity result, which also ends Android's open request
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        idle();
    }

    /** Installs an app of that package on the device, one that takes VIEW intents for the scheme. */
    public void install(String packageName, String scheme) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * An incoming VIEW intent as the system delivers it: the app's activity that takes it runs, and each
     * activity it starts in turn, while MainActivity waits in the background; then MainActivity comes back.
     */
    public void open(String uri) {
        controller.pause();
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        controller.resume();
        idle();
    }

    /** Runs an intent in the app's activity that takes it; intents for other apps are handed to outside. */
    private void deliver(Intent intent) {
        ResolveInfo target = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String packageName = intent.getComponent() != null ? intent.getComponent().getPackageName()
                : target == null ? null : target.activityInfo.packageName;
        String className = intent.getComponent() != null ? intent.getComponent().getClassName()
                : target == null ? null : target.activityInfo.name;
        if (!activity.getPackageName().equals(packageName) || className == null) return;
        if (className.equals(MainActivity.class.getName())) {
            controller.newIntent(intent);
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
            Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) deliver(next);
    }
}
