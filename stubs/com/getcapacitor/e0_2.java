// Stand-in for Capacitor's PluginLoadException (shrunk name).
package com.getcapacitor;

public class e0_2 extends Exception {
    public e0_2(String message) {
        super(message);
    }
}
