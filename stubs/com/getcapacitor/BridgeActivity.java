// Stand-in for Capacitor's BridgeActivity: registers the app's plugins, builds the Bridge and hands it the lifecycle.
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends ComponentActivity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, initialPlugins);
        setContentView(bridge.container);
        bridge.loadPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only resume, pause and destroy reach plugins here; Capacitor's BridgeActivity also
        // forwards start, stop, restart and new intents.
        bridge.forEachPlugin(Plugin::handleOnResume);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bridge.forEachPlugin(Plugin::handleOnPause);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bridge.forEachPlugin(Plugin::handleOnDestroy);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode);
    }
}
