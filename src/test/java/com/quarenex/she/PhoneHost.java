package com.quarenex.she;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/**
 * Host part for phone control, the system's side: a settings app that opens accessibility settings,
 * binding the service once the user allows it there, the active window it reads (a screen built from
 * live views), and the input system that plays its gestures on that screen.
 */
public final class PhoneHost {
    public static final ComponentName SETTINGS = new ComponentName("com.android.settings", "com.android.settings.Settings");
    public static ServiceController<PhoneControlService> serviceController;
    public static PhoneScreenActivity screen;
    private static int gesturesPlayed;

    private PhoneHost() {
    }

    /** Called from AppHarness.start(). */
    public static void install() {
        disconnect();
        screen = null;
        Application application = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        packages.addActivityIfNotPresent(SETTINGS).nonLocalizedLabel = "Settings";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(SETTINGS, launcher);
        IntentFilter accessibility = new IntentFilter("android.settings.ACCESSIBILITY_SETTINGS");
        accessibility.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(SETTINGS, accessibility);
        // the input system: once the main thread has run what it had, dispatched gestures are played
        Looper.getMainLooper().getQueue().addIdleHandler(() -> {
            playGestures();
            return true;
        });
    }

    /** The user allowed the service in accessibility settings: the system creates, binds and connects it. */
    public static PhoneControlService connect() {
        if (serviceController == null) {
            serviceController = Robolectric.buildService(PhoneControlService.class).create();
            gesturesPlayed = 0;
            serviceController.get().onServiceConnected();
            if (screen != null) showScreen();
        }
        return serviceController.get();
    }

    /** The user disallowed the service: the system unbinds and destroys it. */
    public static void disconnect() {
        if (serviceController != null) serviceController.unbind().destroy();
        serviceController = null;
    }

    /** Another app's screen comes to the front and becomes the service's active window. */
    public static PhoneScreenActivity showScreen() {
        if (screen == null) {
            screen = Robolectric.buildActivity(PhoneScreenActivity.class).setup().get();
            // the window manager tells the app its window is visible
            Object viewRoot = screen.getWindow().getDecorView().getViewRootImpl();
            ReflectionHelpers.callInstanceMethod(viewRoot, "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (serviceController != null) {
            View decor = screen.getWindow().getDecorView();
            // nodes are asked of the screen's views directly, as the system asks them over its connection
            AccessibilityNodeInfo.obtain().setQueryFromAppProcessEnabled(decor, true);
            AccessibilityNodeInfo root = decor.createAccessibilityNodeInfo();
            root.setQueryFromAppProcessEnabled(decor, true);
            ReflectionHelpers.callInstanceMethod(root, "setSealed", ClassParameter.from(boolean.class, true));
            shadow().setRootInActiveWindow(root);
        }
        return screen;
    }

    private static ShadowAccessibilityService shadow() {
        return shadowOf(serviceController.get());
    }

    private static void playGestures() {
        if (serviceController == null) return;
        List<ShadowAccessibilityService.GestureDispatch> dispatched = shadow().getGesturesDispatched();
        while (gesturesPlayed < dispatched.size()) {
            ShadowAccessibilityService.GestureDispatch gesture = dispatched.get(gesturesPlayed++);
            GestureDescription description = gesture.description();
            if (screen != null) {
                for (int i = 0; i < description.getStrokeCount(); i++) play(description.getStroke(i));
            }
            if (gesture.callback() != null) gesture.callback().onCompleted(description);
        }
    }

    /** One stroke as touches on the front screen: down at its start, a move and up at its end. */
    private static void play(GestureDescription.StrokeDescription stroke) {
        // fraction, x, y for each point along the path
        float[] points = stroke.getPath().approximate(0.5f);
        int last = points.length - 3;
        View target = screen.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        long up = down + stroke.getDuration();
        target.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, points[1], points[2], 0));
        target.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_MOVE, points[last + 1], points[last + 2], 0));
        target.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, points[last + 1], points[last + 2], 0));
    }
}
