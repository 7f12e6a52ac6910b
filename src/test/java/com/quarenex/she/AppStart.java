package com.quarenex.she;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app under Robolectric and reads lines on standard input, each a call as the page
 * makes it ({@code Plugin.method {json options}}, {@code Plugin.addListener eventName}) or a host action
 * ({@code pause}, {@code resume}, {@code back}, {@code rotate}, {@code open <uri>}, {@code grant <permission>},
 * {@code deny <permission>}, {@code tap <x> <y>} (a finger on the screen), {@code dialog positive|negative|neutral|cancel}
 * (the user's answer to a shown dialog), {@code accessibility on|off} (the user allows the accessibility service),
 * {@code screen} (another app's screen in front), {@code sleep <ms>} (real time passes),
 * {@code wait <ms>} (the clock jumps), {@code close-overlay} (a tap on the store overlay's close cross), {@code audio <wav file>} (what the microphone hears next), {@code chat <action>} (the
 * user's hand on the floating chat), {@code quit}). Every answer and event the page receives is printed as one JSON line.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String EOF = "\u0000";

    @Test
    public void run() throws Exception {
        AppHarness app = AppHarness.start();
        app.echo = json -> System.out.println(json);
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
        long quitAt = Long.MAX_VALUE;
        while (System.currentTimeMillis() < quitAt) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            tick();
            printOutsideIntents();
            if (line == null) continue;
            line = line.trim();
            if (line.equals(EOF)) {
                quitAt = System.currentTimeMillis() + 3000; // answers still on their way get time to arrive
            } else if (line.equals("quit")) {
                break;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                try {
                    run(app, line);
                } catch (RuntimeException e) {
                    System.out.println("{\"host\":\"error\",\"line\":" + org.json.JSONObject.quote(line)
                            + ",\"error\":" + org.json.JSONObject.quote(String.valueOf(e)) + "}");
                }
            }
        }
        app.controller.pause().stop().destroy();
        app.idle();
    }

    private static void run(AppHarness app, String line) {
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
                for (long until = System.currentTimeMillis() + Long.parseLong(argument); System.currentTimeMillis() < until; ) {
                    tick();
                    java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L);
                }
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
        app.idle();
        System.out.println("{\"host\":\"done\",\"line\":" + org.json.JSONObject.quote(line) + "}");
    }

    /** The main looper's clock moves on with the time that passed, so delayed work runs as on a device. */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Activities started for other apps (a browser, settings, Alipay) are shown, as the system would open them. */
    private static void printOutsideIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("{\"host\":\"started\",\"intent\":" + org.json.JSONObject.quote(intent.toUri(0)) + "}");
        }
    }
}
