package com.quarenex.she;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.evrivel.mobile.eossdk.EOSOverlayWebView;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the app under Robolectric and reads lines on standard input, each a call as the page
 * makes it ({@code Plugin.method {json options}}, {@code Plugin.addListener eventName}) or a host action
 * ({@code pause}, {@code resume}, {@code back}, {@code rotate}, {@code open <uri>}, {@code grant <permission>},
 * {@code deny <permission>}, {@code tap <x> <y>} (a finger on the screen), {@code dialog positive|negative|neutral|cancel}
 * (the user's answer to a shown dialog), {@code accessibility on|off} (the user allows the accessibility service),
 * {@code screen} (another app's screen in front), {@code sleep <ms>} (real time passes),
 * {@code wait <ms>} (the clock jumps), {@code close-overlay} (a tap on the store overlay's close cross), {@code audio <wav file>} (what the microphone hears next), {@code chat <action>} (the
 * user's hand on the floating chat), {@code insets <left> <top> <right> <bottom>} (the system bars and cutout, in pixels),
 * {@code keyboard <height>|hide}, {@code install <package> <scheme>} (an app that takes VIEW intents for the scheme),
 * {@code overlay} (what the store overlay shows), {@code key <KEYCODE_NAME> [shift] [ctrl] [alt] [meta]}, {@code quit}).
 * Every answer and event the page receives, and each other script the app runs in the page, is printed as one JSON line.
 * At {@code quit} or the end of input, the calls sent get up to 60 s to be answered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.HostWebView.class)
public class AppStart {
    private static final String EOF = "\u0000";
    private static final long SETTLE_MS = 2000;
    private static final List<String> MODIFIERS = List.of("shift", "ctrl", "alt", "meta");
    private static final int[] MODIFIER_FLAGS = {KeyEvent.META_SHIFT_ON, KeyEvent.META_CTRL_ON, KeyEvent.META_ALT_ON, KeyEvent.META_META_ON};
    /** The system bars and cutout (left, top, right, bottom) and the keyboard's height (0: hidden), in pixels. */
    private static int[] bars = new int[4];
    private static int keyboard;

    /**
     * The device's WebView: each script the app runs in its page, other than the answers printed already, is printed;
     * a page the store overlay opens loads at once.
     */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        @RealObject
        private WebView self;
        private int progress;

        @Override
        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (self instanceof EOSOverlayWebView) {
                self.post(() -> {
                    getWebViewClient().onPageStarted(self, url, null);
                    progress = 100;
                    getWebViewClient().onPageFinished(self, url);
                });
            }
        }

        @Implementation
        protected int getProgress() {
            return progress;
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (!(self instanceof EOSOverlayWebView) && !script.startsWith("window.Capacitor.fromNative(")) {
                System.out.println("{\"host\":\"page-script\",\"script\":" + JSONObject.quote(script) + "}");
            }
        }
    }

    @Test
    public void run() throws Exception {
        AppHarness app = AppHarness.start();
        app.echo = json -> System.out.println(json);
        // the window's insets are the host's system bars, cutout and keyboard
        app.activity.getWindow().getDecorView().setOnApplyWindowInsetsListener((decor, system) -> decor.onApplyWindowInsets(insets()));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // input closed
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            tick();
            printOutsideIntents();
            if (line == null) continue;
            if (line.equals(EOF) || line.trim().equals("quit")) break; // EOF before trim(), which would take it away
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                try {
                    run(app, line);
                } catch (RuntimeException | AssertionError e) {
                    System.out.println("{\"host\":\"error\",\"line\":" + JSONObject.quote(line)
                            + ",\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
                }
            }
        }
        pass(60000, app.unanswered::isEmpty);
        app.controller.pause().stop().destroy();
        app.idle();
        ClawHost.endAppProcesses();
    }

    private static void run(AppHarness app, String line) throws JSONException {
        String[] parts = line.split("\\s+", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "pause":
                app.controller.pause();
                break;
            case "resume":
                app.controller.resume();
                break;
            case "back":
                app.activity.onBackPressed();
                break;
            case "rotate":
                boolean land = app.activity.getResources().getConfiguration().orientation
                        == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
                app.controller.configurationChange();
                break;
            case "open":
                app.open(argument);
                break;
            case "audio":
                SpeechHost.useWav(argument);
                break;
            case "tap":
                String[] xy = argument.split("\\s+");
                android.view.View root = app.activity.getWindow().getDecorView();
                long now = android.os.SystemClock.uptimeMillis();
                for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                    root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action,
                            Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                }
                break;
            case "accessibility":
                if (argument.equals("on")) PhoneHost.connect();
                else PhoneHost.disconnect();
                break;
            case "screen":
                PhoneHost.showScreen();
                break;
            case "dialog":
                app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                        && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                if (argument.equals("cancel")) dialog.cancel();
                else dialog.getButton(argument.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                        : argument.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
                break;
            case "sleep":
                pass(Long.parseLong(argument), () -> false);
                break;
            case "insets":
                int[] sides = new int[4];
                String[] given = argument.split("\\s+");
                for (int i = 0; i < 4; i++) sides[i] = Integer.parseInt(given[i]);
                bars = sides;
                app.activity.getWindow().getDecorView().requestApplyInsets();
                break;
            case "keyboard":
                keyboard = argument.equals("hide") ? 0 : Integer.parseInt(argument);
                app.activity.getWindow().getDecorView().requestApplyInsets();
                break;
            case "install":
                String[] packageAndScheme = argument.split("\\s+");
                app.install(packageAndScheme[0], packageAndScheme[1]);
                break;
            case "overlay":
                System.out.println(com.quarenex.she.host.OverlayHost.describe(app.activity));
                break;
            case "key":
                String[] words = argument.split("\\s+");
                int code = KeyEvent.keyCodeFromString(words[0]);
                if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key code");
                int meta = 0;
                for (int i = 1; i < words.length; i++) {
                    int modifier = MODIFIERS.indexOf(words[i]);
                    if (modifier < 0) throw new IllegalArgumentException("unknown modifier " + words[i]);
                    meta |= MODIFIER_FLAGS[modifier];
                }
                android.view.View window = app.activity.getWindow().getDecorView();
                long down = android.os.SystemClock.uptimeMillis();
                window.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, meta));
                window.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_UP, code, 0, meta));
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(argument)));
                break;
            case "close-overlay":
                com.quarenex.she.host.OverlayHost.tapClose(app.activity);
                break;
            case "chat":
                ChatHost.command(app, argument);
                break;
            case "grant":
            case "deny":
                app.answerPermission(argument, parts[0].equals("grant"));
                break;
            default:
                int dot = parts[0].indexOf('.');
                if (dot < 0) throw new IllegalArgumentException("unknown command");
                String plugin = parts[0].substring(0, dot);
                String method = parts[0].substring(dot + 1);
                if (method.equals("addListener")) app.addListener(plugin, argument);
                else app.send(plugin, method, argument);
        }
        settle(app);
        System.out.println("{\"host\":\"done\",\"line\":" + JSONObject.quote(line) + "}");
    }

    /**
     * Before the next line, each call sent reaches its plugin method on the plugin thread, and what that posted to the
     * main thread runs; a plugin kept busy holds the start up for at most SETTLE_MS.
     */
    private static void settle(AppHarness app) {
        CountDownLatch reached = new CountDownLatch(1);
        app.activity.getBridge().execute(reached::countDown);
        pass(SETTLE_MS, () -> reached.getCount() == 0);
        app.idle();
    }

    /** Real time passes, for at most ms or until done, the main looper's clock moving with it. */
    private static void pass(long ms, BooleanSupplier done) {
        for (long end = AppHarness.now() + ms; !done.getAsBoolean() && AppHarness.now() < end; ) {
            tick();
            printOutsideIntents();
            LockSupport.parkNanos(20_000_000L);
        }
    }

    private static WindowInsets insets() {
        return new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout(), Insets.of(bars[0], bars[1], bars[2], bars[3]))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard))
                .setVisible(WindowInsets.Type.ime(), keyboard > 0).build();
    }

    /** The main looper's clock moves on with the time that passed, so delayed work runs as on a device. */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Activities started for other apps (a browser, settings, Alipay) are shown, as the system would open them. */
    private static void printOutsideIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("{\"host\":\"started\",\"intent\":" + JSONObject.quote(intent.toUri(0)) + "}");
        }
    }
}
