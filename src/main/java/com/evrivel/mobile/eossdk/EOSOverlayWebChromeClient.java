/*
 * A chrome client for an overlay webview. It logs page progress and console output with the
 * overlay id. It logs permission, dialog, geolocation and file-chooser requests as errors and
 * declines them. When a page asks for a new window, it gives the WebView a temporary WebView whose
 * first navigation is sent to an external app by a VIEW intent, and the temporary view is then
 * destroyed. If the launch throws, the URL is copied to the clipboard and, on API 32 and below,
 * shown in a toast.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.PersistableBundle;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public final class EOSOverlayWebChromeClient extends WebChromeClient
{
	public final EOSOverlayId OverlayId;
	/**
	 * Holds the latest URL toast so a new one can cancel it.
	 */
	public Toast toast = null;
	/**
	 * Holds the temporary new-window WebView, if any; at most one exists at a time.
	 */
	public WebView linkWebView = null;

	public EOSOverlayWebChromeClient(final EOSOverlayId overlayId)
	{
		OverlayId = overlayId;
	}

	/**
	 * Does nothing when no temporary view exists.
	 */
	public void destroyLinkWebView()
	{
		if (linkWebView != null)
		{
			linkWebView.destroy();
			linkWebView = null;
		}
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress)
	{
		EOSLog.Get()
				.GetOverlayInternalLogger()
				.VeryVerbose(OverlayId + " EOSWebChromeClient onProgressChanged: " + newProgress + "%");
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage message)
	{
		// The console text goes through EOSLog.Redact before logging. DEBUG maps to Verbose, TIP
		// and LOG map to Log, and WARNING and ERROR map to their own levels. Returning true marks
		// the message as handled.
		String messageString = OverlayId + " EOSWebChromeClient, [console] " +
				EOSLog.Redact(message.message()) + " at " + message.lineNumber() + ": " +
				message.sourceId();
		switch (message.messageLevel())
		{
			case DEBUG:
				EOSLog.Get().GetOverlayInternalLogger().Verbose(messageString);
				break;
			case TIP:
			case LOG:
				EOSLog.Get().GetOverlayInternalLogger().Log(messageString);
				break;
			case WARNING:
				EOSLog.Get().GetOverlayInternalLogger().Warning(messageString);
				break;
			case ERROR:
				EOSLog.Get().GetOverlayInternalLogger().Error(messageString);
				break;
		}
		return true;
	}

	@Override
	public void onPermissionRequest(PermissionRequest request)
	{
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSWebChromeClient unexpected onPermissionRequest");
		// Denies every resource in the request.
		request.deny();
	}

	@Override
	public void onPermissionRequestCanceled(PermissionRequest request)
	{
		EOSLog.Get()
				.GetOverlayLogger()
				.Error(OverlayId + " EOSWebChromeClient unexpected onPermissionRequestCanceled");
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result)
	{
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSWebChromeClient unexpected onJsAlert");
		// Returning false leaves the dialog to the WebView's default handling; the same holds for
		// the confirm, prompt and before-unload handlers below.
		return false;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
	{
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSWebChromeClient unexpected onJsConfirm");
		return false;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
	{
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSWebChromeClient unexpected onJsPrompt");
		return false;
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result)
	{
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSWebChromeClient unexpected onJsBeforeUnload");
		return false;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
	{
		// The callback is never invoked, so this method grants no location permission.
		EOSLog.Get()
				.GetOverlayLogger()
				.Error(OverlayId + " EOSWebChromeClient unexpected onGeolocationPermissionsShowPrompt");
	}

	@Override
	public void onGeolocationPermissionsHidePrompt()
	{
		EOSLog.Get().GetOverlayLogger().Error(OverlayId
				+ " EOSWebChromeClient unexpected onGeolocationPermissionsHidePrompt");
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
			WebChromeClient.FileChooserParams fileChooserParams)
	{
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSWebChromeClient unexpected onShowFileChooser");
		// Returning false means no chooser is shown.
		return false;
	}

	/**
	 * This runs when a page opens a new window. The temporary view never displays anything; it
	 * exists only to catch the first URL the window tries to load.
	 */
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
	{
		// Close any old link webview windows
		destroyLinkWebView();

		// Create a temporary webview just to get the URL
		linkWebView = new WebView(view.getContext());
		linkWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				EOSOverlayWebChromeClient webChromeClient = EOSOverlayWebChromeClient.this;
				// NEW_TASK is needed when starting from outside an activity task, and BROWSABLE
				// restricts the match to apps that accept links.
				Intent openWebPageInBrowserIntent = new Intent()
															.setAction(Intent.ACTION_VIEW)
															.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
																	Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
															.addCategory(Intent.CATEGORY_BROWSABLE)
															.setData(request.getUrl());
				try
				{
					// Without an activity the link is dropped with a warning, and the finally
					// block still destroys the temporary view.
					Activity activity = EOSSDK.GetActivity();
					if (activity != null)
					{
						activity.startActivity(openWebPageInBrowserIntent);
					}
					else
					{
						EOSLog.Get()
								.GetOverlayLogger()
								.Warning(webChromeClient.OverlayId +
										" EOSWebChromeClient.onCreateWindow: no activity available");
						return false;
					}
				}
				catch (Exception ex)
				{
					// Launching failed: copy the URL to the clipboard and show it in a toast.
					EOSLog.Get().GetEOSLogger().Error(
							"Unable to find activity for launching URL. " + ex.getMessage());

					// Copy URL to the clipboard
					String urlString = request.getUrl().toString();
					final ClipboardManager clipboardManager =
							(ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboardManager != null)
					{
						// The clip carries the platform IS_SENSITIVE extra set to false.
						ClipData urlClipData = ClipData.newPlainText("epic_url", urlString);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
						{
							PersistableBundle clipDataExtras = new PersistableBundle();
							clipDataExtras.putBoolean("android.content.extra.IS_SENSITIVE", false);
							urlClipData.getDescription().setExtras(clipDataExtras);
						}
						else
						{
							PersistableBundle clipDataExtras = new PersistableBundle();
							clipDataExtras.putBoolean("android.content.extra.IS_SENSITIVE", false);
							urlClipData.getDescription().setExtras(clipDataExtras);
						}
						clipboardManager.setPrimaryClip(urlClipData);
					}

					// Only on API 32 and earlier
					// On API 33 and later the system shows its own clipboard confirmation, so the
					// toast is skipped there.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
					{
						// Show the URL in a toast
						if (webChromeClient.toast != null)
						{
							webChromeClient.toast.cancel();
						}
						// Any earlier toast is cancelled first, so only the newest URL is shown.
						webChromeClient.toast =
								Toast.makeText(view.getContext(), urlString, Toast.LENGTH_LONG);
						webChromeClient.toast.show();
					}

					// The link was not opened
					return false;
				}
				finally
				{
					// Destroy link webview, we don't need it anymore
					view.destroy();
					// The finally block runs on every exit path above, so the temporary view is
					// gone whether the launch succeeded, found no activity or threw.
					webChromeClient.linkWebView = null;
				}

				// Returning true stops the temporary view from loading the URL itself once it has
				// been handed to another app.
				return true;
			}
		});

		// Point the new window message at the temporary webview
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(linkWebView);
		resultMsg.sendToTarget();
		return true;
	}
}
