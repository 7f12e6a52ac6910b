/*
 * Registers a fake browser with Robolectric's package manager. It has an activity that resolves
 * VIEW intents for http and https links with the DEFAULT and BROWSABLE categories, and a service
 * under the Custom Tabs action whose bind returns the nested Binder. That binder decodes warmup,
 * newSession and mayLaunchUrl transactions in the layout CustomTabsServiceProxy writes. It appends
 * each to the shared calls list and replies with a boolean. install must run before the app binds,
 * and each install clears calls and gives a new Service with no sessions.
 */
package com.quarenex.she.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsService;

import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Host part: a browser whose activity opens http(s) links and whose Custom Tabs service answers over its binder. */
public final class CustomTabsBrowser {
    public static final String PACKAGE = "org.hostbrowser";
    public static final ComponentName ACTIVITY = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, PACKAGE + ".CustomTabsService");
    public static final String SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService";

    /** What the service was asked: "warmup", "newSession", "mayLaunchUrl <url>". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private CustomTabsBrowser() {
    }

    /** Called from AppHarness.start(). */
    public static void install(Application application) {
        // calls is static and outlives a test, so it is emptied here so that only this run's calls
        // are seen.
        calls.clear();
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        ShadowPackageManager pm = shadowOf(application.getPackageManager());
        pm.addActivityIfNotPresent(ACTIVITY);
        pm.addIntentFilterForActivity(ACTIVITY, links);
        pm.addServiceIfNotPresent(SERVICE);
        pm.addIntentFilterForService(SERVICE, new IntentFilter(SERVICE_ACTION));
        // Only an intent with exactly this action and package set to PACKAGE is routed; binding it
        // gives SERVICE as the component and a fresh Service, so sessions from earlier installs
        // are gone.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SERVICE_ACTION).setPackage(PACKAGE), SERVICE, new Service());
    }

    /** The browser's side of the service; sessions are keyed by the app's callback binder. */
    private static final class Service extends Binder {
        /**
         * Callback binders accepted by newSession; mayLaunchUrl answers true only for a binder
         * found here.
         */
        private final Set<IBinder> sessions = ConcurrentHashMap.newKeySet();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The three calls are FIRST_CALL_TRANSACTION plus 1 to 3; any other code, such as the
            // interface query, falls to Binder's own handling.
            if (code < FIRST_CALL_TRANSACTION + 1 || code > ICustomTabsService.TRANSACTION_mayLaunchUrl) {
                return super.onTransact(code, data, reply, flags);
            }
            // The interface token precedes the arguments, so it must be read first; a different
            // descriptor makes Binder throw SecurityException.
            data.enforceInterface(ICustomTabsService.DESCRIPTOR);
            boolean answer;
            if (code == ICustomTabsService.TRANSACTION_warmup) {
                // The flags long is read and dropped only to keep the parcel position in step with
                // the proxy.
                data.readLong();
                calls.add("warmup");
                answer = true;
            } else if (code == ICustomTabsService.TRANSACTION_newSession) {
                IBinder callback = data.readStrongBinder();
                calls.add("newSession");
                // False for a null callback and for a binder that already has a session, so a
                // second newSession with the same callback answers false.
                answer = callback != null && sessions.add(callback);
            } else {
                IBinder session = data.readStrongBinder();
                // Mirrors the proxy's writeOptional: a 0 flag means no URL, otherwise the string
                // follows.
                String url = data.readInt() != 0 ? data.readString() : null;
                // The extras bundle is read off the parcel and discarded.
                if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data);
                calls.add("mayLaunchUrl " + url);
                // For example, mayLaunchUrl before any newSession is still recorded but answers
                // false, as does a null URL.
                answer = sessions.contains(session) && url != null;
            }
            // The proxy calls readException before readInt, so this header must come first.
            reply.writeNoException();
            reply.writeInt(answer ? 1 : 0);
            return true;
        }
    }
}
