package com.quarenex.she;

import hostparts.AndroidKeyStoreProvider;

import java.util.concurrent.TimeUnit;

/**
 * Host part for MyClaw: the device's AndroidKeyStore provider, and a fresh app process each start, so a gateway
 * program an earlier app of this JVM left running ends, as the children of a gone app process would.
 */
public final class ClawHost {
    private ClawHost() {
    }

    /** Called from AppHarness.start(). */
    public static void install() {
        AndroidKeyStoreProvider.install();
        endAppProcesses();
    }

    /** The processes the app started (the gateway program) end, as with the app's process on a device. */
    public static void endAppProcesses() {
        ProcessHandle.current().children().forEach(process -> {
            process.destroy();
            try {
                process.onExit().get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                process.destroyForcibly();
            }
        });
    }
}
