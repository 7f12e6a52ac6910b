// Stand-in for Capacitor's Bridge: the WebView with its local page, the plugins by name, calls from the page
// dispatched to @PluginMethod methods on a plugin thread, and answers sent back to the page as JavaScript.
// The page's own script does not run under the host, so what the page receives is also handed to pageReceiver.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Bridge {
    private static final int PERMISSION_REQUEST_CODE = 9000;

    private final BridgeActivity activity;
    final FrameLayout container;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<WebViewListener> webViewListeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Handler pluginHandler;
    private Plugin permissionPlugin;
    public volatile Consumer<String> pageReceiver;

    Bridge(BridgeActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        HandlerThread pluginThread = new HandlerThread("CapacitorPlugins");
        pluginThread.start();
        pluginHandler = new Handler(pluginThread.getLooper());
        container = new FrameLayout(activity);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return servePage(request.getUrl().getHost(), request.getUrl().getPath());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : new ArrayList<>(webViewListeners)) listener.onPageLoaded(view);
            }
        });
        webView.addJavascriptInterface(new MessageHandler(this), "androidBridge");
        container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                // A plugin that cannot be built stops the whole bridge here, whereas Capacitor's
                // Bridge logs the failure and goes on without that plugin.
                throw new IllegalStateException("Unable to create plugin " + pluginClass.getName(), e);
            }
        }
        for (Plugin plugin : plugins.values()) plugin.load();
    }

    void loadPage() {
        webView.loadUrl(getScheme() + "://" + getHost() + "/");
    }

    /** The app's page is served from the assets' public folder at the bridge's own origin. */
    WebResourceResponse servePage(String host, String path) {
        if (!getHost().equals(host)) return null;
        String file = path == null || path.equals("/") || path.isEmpty() ? "index.html" : path.substring(1);
        try {
            String extension = MimeTypeMap.getFileExtensionFromUrl(file);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return new WebResourceResponse(mimeType == null ? "text/html" : mimeType, "UTF-8",
                    activity.getAssets().open("public/" + file));
        } catch (IOException e) {
            // A missing asset gives null, so the WebView goes to the network, whereas Capacitor's
            // local server answers paths without a file extension with index.html.
            return null;
        }
    }

    public Map<String, Plugin> getPlugins() {
        return plugins;
    }

    public WebView getWebView() {
        return webView;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public String getScheme() {
        return "https";
    }

    public String getHost() {
        return "localhost";
    }

    public void addWebViewListener(WebViewListener listener) {
        webViewListeners.add(listener);
    }

    void forEachPlugin(Consumer<Plugin> action) {
        for (Plugin plugin : plugins.values()) action.accept(plugin);
    }

    void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("\"" + pluginId + "\" plugin is not implemented on android", "UNIMPLEMENTED");
            return;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("\"" + pluginId + "." + methodName + "()\" is not implemented on android", "UNIMPLEMENTED");
            return;
        }
        Method pluginMethod = method;
        execute(() -> {
            try {
                pluginMethod.invoke(plugin, call);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                call.reject(String.valueOf(cause.getMessage()), null, cause instanceof Exception ? (Exception) cause : null);
            } catch (IllegalAccessException e) {
                call.reject(e.getMessage(), null, e);
            }
        });
    }

    void sendResponseMessage(JSObject response) {
        String json = response.toString();
        main.post(() -> {
            webView.evaluateJavascript("window.Capacitor.fromNative(" + json + ")", null);
            Consumer<String> receiver = pageReceiver;
            if (receiver != null) receiver.accept(json);
        });
    }

    void requestPermissions(Plugin plugin, String[] permissions) {
        // Only one pending request is kept, so a second plugin asking before the result arrives
        // replaces the first, whose callback then never runs; Capacitor instead gives each plugin
        // its own activity-result launcher for permissions.
        permissionPlugin = plugin;
        activity.requestPermissions(permissions, PERMISSION_REQUEST_CODE);
    }

    void onRequestPermissionsResult(int requestCode) {
        Plugin plugin = permissionPlugin;
        if (requestCode != PERMISSION_REQUEST_CODE || plugin == null) return;
        permissionPlugin = null;
        execute(plugin::onPermissionResult);
    }

    /** Runs on the plugin thread, after the calls and tasks already handed to it. */
    public void execute(Runnable runnable) {
        pluginHandler.post(runnable);
    }
}
