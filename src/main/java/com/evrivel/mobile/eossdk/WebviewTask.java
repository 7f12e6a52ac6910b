/*
 * Callable with two modes chosen by the mode field. Mode 0 applies display settings to a browser's
 * WebView: visibility, stacking order and Z values. It returns false when there is no WebView, and
 * otherwise the WebView's own SetDisplaySettings result. Any other mode ends and unregisters the
 * browser found for an overlay id and returns null.
 */
package com.evrivel.mobile.eossdk;

import androidx.core.view.ViewCompat;

import java.util.concurrent.Callable;

public final class WebviewTask implements Callable
{
    public final int mode;
    /**
     * In mode 0, target is an EOSOverlayBrowser and argument is the display settings; in other
     * modes they are the widget manager and an EOSOverlayId.
     */
    public final Object target, argument;
    public WebviewTask(int mode,   Object target, Object argument)
    {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public Object call(){
		Object result = null;
		switch(mode)
		{
			case 0:
				{
					EOSOverlayBrowser browser = (EOSOverlayBrowser)target;
					EOSOverlayWebviewDisplaySettings settings = (EOSOverlayWebviewDisplaySettings)argument;

					if (browser.webView == null)
					{
						EOSLog.Get().GetOverlayLogger().Warning(browser.OverlayId + " " + "EOSOverlayBrowser.SetDisplaySettings (No WebView)");
						result = false;
					} else {
						// Set visibility
						browser.SetVisibility(browser.webView, settings.bIsVisible);

						if (settings.bIsVisible)
						{
							browser.webView.bringToFront();

							if (browser.closeButton != null)
							{
								// The close button is raised after the WebView, so it stays above
								// it.
								browser.closeButton.bringToFront();
							}
						}

						// Z is set whether or not the browser is visible. The close button sits
						// 0.1 above the WebView; for example, a ZIndex of 2 puts the button at
						// 2.1.
						ViewCompat.setZ(browser.webView, settings.ZIndex);
						if (browser.closeButton != null)
						{
							ViewCompat.setZ(browser.closeButton, settings.ZIndex + 0.1f);
						}

						result = browser.webView.SetDisplaySettings(settings);
					}
				
					break;
				}
			default:
				{
					EOSOverlayWidgetManager manager = (EOSOverlayWidgetManager)target;
					EOSOverlayId overlayId = (EOSOverlayId)argument;
					EOSOverlayBrowser browser = manager.FindBrowser(overlayId);

					if (browser == null)
					{
						// A missing browser is only logged, and the result stays null.
						EOSLog.Get().GetOverlayLogger().Warning(overlayId + " " + "EOSOverlayWidgetManager.EndWebview, No such browser can be found");
					}
					else
					{
						// Ended before it is unregistered, in the same order NewBrowserTask uses
						// when it replaces a browser.
						browser.EndWebview(false);
						manager.UnregisterBrowser(browser);
					}
				}

				break;
		}

		return result;

	}
}
