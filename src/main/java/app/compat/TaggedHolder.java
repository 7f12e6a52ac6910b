/*
 * Packs many unrelated callback and helper roles into one holder type, whose int tag says what the
 * Object in value is. The value can be a keyset or keyset builder, a key type manager, a list of
 * asset path matchers, a menu presenter or popup, a layout, a view, a JSON object, and more.
 * Constructors set the tag and build or store the value. Most methods cast value straight to the
 * one type they need without reading tag, so calling a method on a holder of another role throws
 * ClassCastException. Keyset work runs from read or rotateKeyset, which both produce tag-6
 * holders, into getPrimitive, while createKey and hasKeyId share the holder's monitor over a
 * keyset builder.
 */
package app.compat;

import android.content.ClipDescription;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.CascadingMenuPopup;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.SubMenuBuilder;
import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.MenuItemHoverListener;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.SoftwareKeyboardControllerCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.emoji2.text.EmojiProcessor;
import androidx.emoji2.text.TypefaceEmojiRasterizer;
import androidx.emoji2.viewsintegration.EmojiEditTextHelper;
import androidx.emoji2.viewsintegration.EmojiEditableFactory;
import androidx.emoji2.viewsintegration.EmojiTextViewHelper;
import androidx.emoji2.viewsintegration.EmojiTextWatcher;
import androidx.fragment.app.FragmentController;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.SavedStateHandlesVM;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.ViewModelInitializer;
import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.profileinstaller.ProfileInstaller;
import androidx.viewpager.widget.ViewPager;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.internal.JavaScriptReplyProxyImpl;
import androidx.webkit.internal.WebMessagePortImpl;
import androidx.webkit.internal.WebViewFeatureInternal;

import com.quarenex.she.ViewTask;
import com.quarenex.she.WebCompatCallback;
import com.getcapacitor.Logger;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginLoadException;
import com.getcapacitor.JSObject;
import com.google.crypto.tink.Aead;
import com.google.crypto.tink.CryptoFormat;
import com.google.crypto.tink.KeysetInfoUtil;
import com.google.crypto.tink.PrimitiveSet;
import com.google.crypto.tink.PrimitiveWrapper;
import com.google.crypto.tink.PrimitiveWrapperRegistry;
import com.google.crypto.tink.Registry;
import com.google.crypto.tink.integration.android.SharedPrefKeysetReader;
import com.google.crypto.tink.internal.KeyTypeManager;
import com.google.crypto.tink.proto.EncryptedKeyset;
import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.proto.KeyStatusType;
import com.google.crypto.tink.proto.KeyTemplate;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.shaded.protobuf.AbstractMessageLite;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.CodedOutputStream;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.Intrinsics;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Multi-purpose holder: {@code tag} selects the role that {@code value} plays.
 */
public class TaggedHolder
	implements WebMessageListenerBoundaryInterface, EmojiProcessor.EmojiProcessCallback, MenuItemHoverListener,
	MenuPresenter.Callback, MenuBuilder.Callback, ViewPager.OnPageChangeListener, ViewModelProvider.Factory,
	ProfileInstaller.DiagnosticsCallback, OnApplyWindowInsetsListener
{
	public static final int TAG_NONE = 0;

	/**
	 * Only toString reads this field; every other method decides how to treat value by casting it,
	 * not by checking the tag.
	 */
	public int tag;
	/**
	 * Its runtime type follows the tag: a Keyset for 6, a KeyTemplate for 5, a KeyTypeManager for
	 * 4, a JSObject for 10, a View for 11 and a ViewModelInitializer array for 25.
	 */
	public Object value;

	/**
	 * Stores any pair without checking it, so the caller must pair the tag with a value of the
	 * type that the intended methods cast to.
	 */
	public TaggedHolder(int tag, Object value)
	{
		this.tag = tag;
		this.value = value;
	}

	/**
	 * Tag 10 passed here also lands in the default branch and keeps 10 with a fresh JSObject. Tag
	 * 0 likewise becomes tag 10.
	 */
	public TaggedHolder(int tag)
	{
		this.tag = tag;
		// Only tags 13 and 26 are kept. 13 leaves value null, 26 gets an access-ordered
		// LinkedHashMap (the true argument), and any other tag is rewritten to 10 with a new JSObject.
		switch (tag)
		{
			case 13:
				return;
			case 26:
				value = new LinkedHashMap<>(0, 0.75F, true);
				return;
			default:
				this.tag = 10;
				value = new JSObject();
				return;
		}
	}

	/**
	 * Tag 4 wraps a key type manager for toKeyData. Void.class is accepted even when the manager
	 * has no factory registered for it.
	 */
	public TaggedHolder(KeyTypeManager manager, Class primitiveClass)
	{
		tag = 4;
		if (!manager.factories.keySet().contains(primitiveClass) && !Void.class.equals(primitiveClass))
		{
			throw new IllegalArgumentException("Given internalKeyMananger " + manager.toString()
					+ " does not support primitive class " + primitiveClass.getName());
		}
		value = manager;
	}

	public TaggedHolder(Uri contentUri, ClipDescription description, Uri linkUri)
	{
		// Tag 16 holds an input content info implementation built from the three arguments.
		tag = 16;
		// From API 25 the holder uses the API 25 implementation, below that the base one.
		if (Build.VERSION.SDK_INT >= 25)
		{
			value = new InputContentInfoCompat.InputContentInfoCompatApi25Impl(contentUri, description, linkUri);
		}
		else
		{
			value = new InputContentInfoCompat.InputContentInfoCompatBaseImpl(contentUri, description, linkUri);
		}
	}

	public TaggedHolder(ViewModelInitializer[] initializers)
	{
		// Tag 25 backs create(). A null array is rejected by the Kotlin null check before anything
		// is stored.
		tag = 25;
		Intrinsics.checkNotNullParameter(initializers, "initializers");
		value = initializers;
	}

	public TaggedHolder(TextView view)
	{
		// Tag 24 holds an emoji helper bound to the given TextView.
		tag = 24;
		value = new EmojiTextViewHelper(view);
	}

	public TaggedHolder(EditText editText)
	{
		// Tag 23 attaches an emoji text watcher to the EditText, installs the shared editable
		// factory on it, and keeps the helper that links the two.
		tag = 23;
		EmojiEditTextHelper helper = new EmojiEditTextHelper();
		helper.editText = editText;
		EmojiTextWatcher watcher = new EmojiTextWatcher(editText);
		helper.textWatcher = watcher;
		editText.addTextChangedListener(watcher);
		// Double-checked creation of the process-wide factory. The outer check avoids taking the
		// lock once the instance exists, and the inner check under instanceLock stops two threads
		// from both creating one.
		if (EmojiEditableFactory.instance == null)
		{
			synchronized (EmojiEditableFactory.instanceLock)
			{
				if (EmojiEditableFactory.instance == null)
				{
					EmojiEditableFactory factory = new EmojiEditableFactory();
					try
					{
						// The class is looked up without being initialized (false). If the lookup
						// fails, watcherClass is left as it was and the factory is still
						// published.
						EmojiEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, EmojiEditableFactory.class.getClassLoader());
					}
					catch (Throwable ignore)
					{
						// ignored
					}
					EmojiEditableFactory.instance = factory;
				}
			}
		}
		// Every EditText wrapped this way shares the same factory instance.
		editText.setEditableFactory(EmojiEditableFactory.instance);
		value = helper;
	}

	public TaggedHolder(View view)
	{
		tag = 12;
		// From API 30 the holder uses the API 30 implementation, below that a tag-11 holder.
		if (Build.VERSION.SDK_INT >= 30)
		{
			SoftwareKeyboardControllerCompat.Impl30 controller = new SoftwareKeyboardControllerCompat.Impl30(11, view);
			controller.view = view;
			value = controller;
		}
		else
		{
			// Below API 30 the value is a nested tag-11 holder whose value is the view itself,
			// which is the type showSoftInput and hideSoftInput cast to.
			value = new TaggedHolder(11, view);
		}
	}

	/**
	 * Returns a random positive int, never 0.
	 */
	public static int nextNonZeroRandomInt()
	{
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[4];
		int result;
		// Masking the first byte with 0x7f clears the sign bit, so the result lies in 1 to 2^31-1,
		// and all four bytes are redrawn while the result is 0. Example: bytes 0x80, 0x00, 0x00,
		// 0x01 give 0x00000001 = 1.
		for (result = 0; result == 0; result = (bytes[0] & 0x7f) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff)
		{
			random.nextBytes(bytes);
		}
		return result;
	}

	/**
	 * Decrypts the stored keyset with the master key, parses it into a Keyset and returns it as a
	 * tag-6 holder, ready for getPrimitive or toString.
	 */
	public static final TaggedHolder read(SharedPrefKeysetReader reader, Aead masterKey) throws IOException,
			GeneralSecurityException
	{
		// An encrypted keyset with no encrypted bytes is rejected before any key material is
		// processed.
		EncryptedKeyset encryptedKeyset = reader.readEncrypted();
		if (encryptedKeyset.getEncryptedKeyset().size() == 0)
		{
			throw new GeneralSecurityException("empty keyset");
		}
		Keyset keyset;
		try
		{
			// The empty byte array is the associated data, so decryption only succeeds if the
			// keyset was encrypted with empty associated data too.
			keyset = Keyset.parseFrom(masterKey.decrypt(encryptedKeyset.getEncryptedKeyset().toByteArray(), new byte[0]), ExtensionRegistryLite.getEmptyRegistry());
			// A keyset that decrypts and parses but holds zero keys is rejected as well.
			if (keyset.getKeyCount() <= 0)
			{
				throw new GeneralSecurityException("empty keyset");
			}
		}
		catch (InvalidProtocolBufferException e)
		{
			// The parse exception is not attached, so callers see only this message.
			throw new GeneralSecurityException("invalid keyset, corrupted key material");
		}
		return new TaggedHolder(6, keyset);
	}

	/**
	 * Builds a KeyTemplate proto from a type URL and format bytes and returns it as a tag-5
	 * holder.
	 */
	public static TaggedHolder createTemplate(String typeUrl, byte[] serializedFormat)
	{
		KeyTemplate.Builder builder = KeyTemplate.newBuilder();
		builder.setTypeUrl(typeUrl);
		// Copies the whole array, so later changes to the caller's array do not reach the
		// template.
		ByteString formatBytes = ByteString.copyFrom(serializedFormat, 0, serializedFormat.length);
		builder.setValue(formatBytes);
		int prefixOrdinal = com.google.crypto.tink.KeyTemplate.OutputPrefixType.TINK.ordinal();
		OutputPrefixType prefixType;
		// Maps ordinals 0 to 3 of the public prefix enum, in the order TINK, LEGACY, RAW, CRUNCHY,
		// to the proto constants of the same names. The argument here is the TINK ordinal.
		switch (prefixOrdinal)
		{
			case 0:
				prefixType = OutputPrefixType.TINK;
				break;
			case 1:
				prefixType = OutputPrefixType.LEGACY;
				break;
			case 2:
				prefixType = OutputPrefixType.RAW;
				break;
			case 3:
				prefixType = OutputPrefixType.CRUNCHY;
				break;
			default:
				throw new IllegalArgumentException("Unknown output prefix type");
		}
		builder.setOutputPrefixType(prefixType);
		return new TaggedHolder(5, builder.build());
	}

	/**
	 * Serves a request from the bundled "www" assets when one of the path matchers accepts it.
	 */
	public WebResourceResponse interceptRequest(Uri uri)
	{
		// The value is the list of path matchers, tried in list order. The first matcher that
		// yields a response ends the search, and null means no matcher served the request.
		ArrayList matchers = (ArrayList) value;
		int size = matchers.size();
		int index = 0;
		WebResourceResponse response;
		while (true)
		{
			// Reset on each pass so that a matcher whose asset failed to open leaves null and the
			// loop moves on to the next matcher.
			response = null;
			if (index >= size)
			{
				return response;
			}
			Object item = matchers.get(index);
			index++;
			WebViewAssetLoader.PathMatcher matcher = (WebViewAssetLoader.PathMatcher) item;
			matcher.getClass();
			String prefix = matcher.path;
			SystemWebViewClient.AssetPathHandler handler;
			// http passes only when the matcher has http enabled; any scheme other than http or
			// https fails. The authority must equal the matcher's and the path must start with the
			// prefix.
			if (uri.getScheme().equals("http") && !matcher.httpEnabled
					|| !uri.getScheme().equals("http") && !uri.getScheme().equals("https")
					|| !uri.getAuthority().equals(matcher.authority) || !uri.getPath().startsWith(prefix))
			{
				handler = null;
			}
			else
			{
				handler = matcher.handler;
			}
			if (handler == null)
			{
				continue;
			}
			// replaceFirst treats the prefix as a regular expression. Example: prefix "/" and path
			// "/js/app.js" give "js/app.js".
			String path = uri.getPath().replaceFirst(prefix, "");
			SystemWebViewClient client = handler.client;
			SystemWebViewEngine engine = handler.engine;
			try
			{
				PluginManager pluginManager = client.parentEngine.pluginManager;
				if (pluginManager != null)
				{
					ArrayList pathHandlers = new ArrayList<>();
					for (CordovaPlugin plugin : pluginManager.pluginMap.values())
					{
						if (plugin != null)
						{
							plugin.getPathHandler();
						}
					}
					Iterator iterator = pathHandlers.iterator();
					if (iterator.hasNext())
					{
						if (iterator.next() == null)
						{
							throw null;
						}
						throw new ClassCastException();
					}
				}
				// A request for exactly the prefix leaves an empty remainder, which serves the
				// index page.
				if (path.isEmpty())
				{
					path = "index.html";
				}
				// Assets are read from the "www" folder.
				InputStream stream = engine.webView.getContext().getAssets().open("www/" + path, AssetManager.ACCESS_STREAMING);
				// Kept when MimeTypeMap finds no extension in the path.
				String mimeType = "text/html";
				String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(path);
				if (fileExtensionFromUrl != null)
				{
					// Paths ending in .js or .mjs get application/javascript and .wasm gets
					// application/wasm. Other paths use MimeTypeMap's lookup, which can return
					// null. Example: "css/site.css" has extension "css" and is looked up.
					mimeType = !path.endsWith(".js") && !path.endsWith(".mjs")
							? path.endsWith(".wasm") ? "application/wasm"
							: MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl)
							: "application/javascript";
				}
				// The open asset stream is handed to the WebView to read. The null argument leaves
				// the encoding unset.
				response = new WebResourceResponse(mimeType, null, stream);
			}
			catch (Exception e)
			{
				// A missing asset, for example, throws IOException here. It is logged, response
				// stays null and the next matcher is tried.
				e.printStackTrace();
				Log.e("SystemWebViewClient", e.getMessage());
			}
			if (response != null)
			{
				break;
			}
		}
		return response;
	}

	public void showSoftInput()
	{
		// The value is the target view of the tag-11 role. A null view does nothing.
		View view = (View) value;
		if (view != null)
		{
			View target;
			// A view that is not a text editor and not in edit mode does not take focus itself;
			// the keyboard targets whatever holds focus in its window. Editors request focus and
			// become the target.
			if (!view.isInEditMode() && !view.onCheckIsTextEditor())
			{
				target = view.getRootView().findFocus();
			}
			else
			{
				view.requestFocus();
				target = view;
			}
			if (target == null)
			{
				// Falls back to the window's content root when nothing has focus.
				target = view.getRootView().findViewById(android.R.id.content);
			}
			// Nothing happens if the target's window lacks focus. Otherwise a ViewTask is posted
			// to run later on the view's message queue.
			if (target != null && target.hasWindowFocus())
			{
				target.post(new ViewTask(target, 2));
			}
		}
	}

	@Override
	public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing)
	{
		// Closing a submenu closes its whole root menu (with false) before the presenter's own
		// callback hears about it.
		if (menu instanceof SubMenuBuilder)
		{
			((SubMenuBuilder) menu).parentMenu.getRootMenu().close(false);
		}
		// The value is an ActionMenuPresenter. Its callback, when set, receives the original menu
		// and flag.
		MenuPresenter.Callback callback = ((ActionMenuPresenter) value).callback;
		if (callback != null)
		{
			callback.onCloseMenu(menu, allMenusAreClosing);
		}
	}

	@Override
	public Object getResult()
	{
		// The holder itself is the result.
		return this;
	}

	@Override
	public void onItemHoverExit(MenuBuilder menu, MenuItem item)
	{
		((CascadingMenuPopup) value).subMenuHoverHandler.removeCallbacksAndMessages(menu);
	}

	/**
	 * The ViewPager page callbacks in this class take no action.
	 */
	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public boolean handleEmoji(CharSequence sequence, int start, int end, TypefaceEmojiRasterizer emoji)
	{
		// The value is the string to find. A span that does not match returns true so processing
		// continues.
		if (TextUtils.equals(sequence.subSequence(start, end), (String) value))
		{
			// Keeps the low two bits of the cache and sets the bit with value 4. Example: 1
			// becomes 5, and 7 stays 7. Returning false stops on the first match.
			emoji.cache = emoji.cache & 3 | 4;
			return false;
		}
		return true;
	}

	@Override
	public boolean onOpenSubMenu(MenuBuilder menu)
	{
		// The value is an ActionMenuPresenter. Its own root menu is never forwarded and returns
		// false.
		ActionMenuPresenter presenter = (ActionMenuPresenter) value;
		if (menu == presenter.menu)
		{
			return false;
		}
		((SubMenuBuilder) menu).item.getClass();
		presenter.getClass();
		MenuPresenter.Callback callback = presenter.callback;
		if (callback != null)
		{
			return callback.onOpenSubMenu(menu);
		}
		return false;
	}

	@Override
	public String[] getSupportedFeatures()
	{
		// Features reported to the WebView boundary for this listener; onPostMessage handles both
		// string and array buffer payloads accordingly.
		return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
	}

	@Override
	public void onMenuModeChange(MenuBuilder menu)
	{
		// The value is an ActionMenuView; the mode change is forwarded only when it has a builder
		// callback.
		MenuBuilder.Callback callback = ((ActionMenuView) value).menuBuilderCallback;
		if (callback != null)
		{
			callback.onMenuModeChange(menu);
		}
	}

	@Override
	public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item)
	{
		// The listener must be a Toolbar.MenuCallbacks for the cast below. The method returns
		// false whether or not a listener is set.
		ActionMenuView.OnMenuItemClickListener listener = ((ActionMenuView) value).onMenuItemClickListener;
		if (listener != null)
		{
			((Toolbar.MenuCallbacks) listener).toolbar.menuHostHelper.onMenuItemSelected();
		}
		return false;
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets)
	{
		CoordinatorLayout layout = (CoordinatorLayout) value;
		// Work happens only when the insets differ from the stored ones. The layout skips drawing
		// only when getSystemWindowInsetTop() is not positive and it has no background.
		if (!Objects.equals(layout.lastInsets, insets))
		{
			layout.lastInsets = insets;
			boolean hasInsets = insets.getSystemWindowInsetTop() > 0;
			layout.drawStatusBarBackground = hasInsets;
			layout.setWillNotDraw(!hasInsets && layout.getBackground() == null);
			if (!insets.isConsumed())
			{
				int childCount = layout.getChildCount();
				for (int index = 0; index < childCount; index++)
				{
					View childAt = layout.getChildAt(index);
					if (childAt.getFitsSystemWindows())
					{
						((CoordinatorLayout.LayoutParams) childAt.getLayoutParams()).getClass();
					}
				}
			}
			// A layout pass is requested only when the insets changed.
			layout.requestLayout();
		}
		// The insets are returned as received; nothing is consumed here.
		return insets;
	}

	@Override
	public void onItemHoverEnter(MenuBuilder menu, MenuItemImpl item)
	{
		// The value is the CascadingMenuPopup whose handler and list of showing menus are used.
		CascadingMenuPopup popup = (CascadingMenuPopup) value;
		Handler handler = popup.subMenuHoverHandler;
		// A null token clears every pending hover task before the new one is scheduled.
		handler.removeCallbacksAndMessages(null);
		ArrayList infos = popup.showingMenus;
		int size = infos.size();
		int index = 0;
		// Linear search for the hovered menu among the showing menus. A menu that is not showing
		// yields -1, and nothing is scheduled.
		while (true)
		{
			if (index >= size)
			{
				index = -1;
				break;
			}
			if (menu == ((CascadingMenuPopup.CascadingMenuInfo) infos.get(index)).menu)
			{
				break;
			}
			index++;
		}
		if (index == -1)
		{
			return;
		}
		// The task gets the menu after the hovered one. Example: showing menus A, B, C and hover
		// on B give index 1 and then C; hover on C gives 3, which is not below 3, so null.
		index++;
		CascadingMenuPopup.CascadingMenuInfo nextInfo = index < infos.size() ? (CascadingMenuPopup.CascadingMenuInfo) infos.get(index) : null;
		// The posted task uses the menu as its token, so onItemHoverExit can cancel it with
		// removeCallbacksAndMessages(menu). It runs 200 ms after now, and nextInfo is null when
		// the menu is the last entry.
		handler.postAtTime(new CascadingMenuPopup.SubMenuHoverTask(this, nextInfo, item, menu), menu, SystemClock.uptimeMillis() + 200L);
	}

	@Override
	public void onDiagnosticReceived()
	{
		// Logs a fixed message whatever the diagnostic was.
		Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
	}

	@Override
	public void onResultReceived(int code, Object data)
	{
		String message;
		// Unlisted codes, such as 9, map to an empty message.
		switch (code)
		{
			case 1:
				message = "RESULT_INSTALL_SUCCESS";
				break;
			case 2:
				message = "RESULT_ALREADY_INSTALLED";
				break;
			case 3:
				message = "RESULT_UNSUPPORTED_ART_VERSION";
				break;
			case 4:
				message = "RESULT_NOT_WRITABLE";
				break;
			case 5:
				message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
				break;
			case 6:
				message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
				break;
			case 7:
				message = "RESULT_IO_EXCEPTION";
				break;
			case 8:
				message = "RESULT_PARSE_EXCEPTION";
				break;
			case 10:
				message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
				break;
			case 11:
				message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
				break;
			default:
				message = "";
				break;
		}
		// Codes 6, 7 and 8 are logged as errors with data cast to Throwable, so data must be a
		// Throwable or null for them. Example: code 7 logs "RESULT_IO_EXCEPTION" with the
		// exception. All other codes go to the debug log.
		if (code != 6 && code != 7 && code != 8)
		{
			Log.d("ProfileInstaller", message);
		}
		else
		{
			Log.e("ProfileInstaller", message, (Throwable) data);
		}
		((ProfileInstallReceiver) value).setResultCode(code);
	}

	@Override
	public void onPageSelected(int position)
	{
	}

	@Override
	public ViewModel create(Class modelClass, CreationExtras extras)
	{
		// The value is the initializer array. Every entry is checked, and a later match replaces
		// an earlier one, so only the last match's instance is returned.
		ViewModelInitializer[] initializers = (ViewModelInitializer[]) value;
		SavedStateHandlesVM model = null;
		for (ViewModelInitializer initializer : initializers)
		{
			if (initializer.clazz.equals(modelClass))
			{
				model = new SavedStateHandlesVM();
			}
		}
		if (model == null)
		{
			// Reached when no initializer's clazz equals the requested class. The exception
			// message names that class.
			throw new IllegalArgumentException("No initializer set for given class ".concat(modelClass.getName()));
		}
		return model;
	}

	@Override
	public void onPostMessage(WebView view, InvocationHandler message, Uri sourceOrigin, boolean isMainFrame, InvocationHandler replyProxy)
	{
		// The raw message is cast to its boundary interface so its ports, payload and data can be
		// read.
		WebMessageBoundaryInterface messageBoundary = (WebMessageBoundaryInterface) BoundaryInterfaceReflectionUtil.castToSuppLibClass(
				WebMessageBoundaryInterface.class, message);
		InvocationHandler[] ports = messageBoundary.getPorts();
		WebMessagePortImpl[] messagePorts = new WebMessagePortImpl[ports.length];
		for (int index = 0; index < ports.length; index++)
		{
			InvocationHandler portHandler = ports[index];
			WebMessagePortImpl port = new WebMessagePortImpl();
			port.boundaryInterface = (WebMessagePortBoundaryInterface) BoundaryInterfaceReflectionUtil.castToSuppLibClass(
					WebMessagePortBoundaryInterface.class, portHandler);
			messagePorts[index] = port;
		}
		WebMessageCompat webMessage;
		// With array buffer support, payload type 0 is read as a string and type 1 as an array
		// buffer, and any other type leaves null so the message is dropped. Without that support,
		// the message is read as a string.
		if (WebViewFeatureInternal.WEB_MESSAGE_ARRAY_BUFFER.isSupportedByWebView())
		{
			WebMessagePayloadBoundaryInterface payload = (WebMessagePayloadBoundaryInterface) BoundaryInterfaceReflectionUtil.castToSuppLibClass(
					WebMessagePayloadBoundaryInterface.class, messageBoundary.getMessagePayload());
			int type = payload.getType();
			if (type != 0)
			{
				if (type != 1)
				{
					webMessage = null;
				}
				else
				{
					byte[] asArrayBuffer = payload.getAsArrayBuffer();
					webMessage = new WebMessageCompat();
					Objects.requireNonNull(asArrayBuffer);
					webMessage.data = null;
					webMessage.type = 1;
				}
			}
			else
			{
				String asString = payload.getAsString();
				webMessage = new WebMessageCompat(asString);
			}
		}
		else
		{
			String data = messageBoundary.getData();
			webMessage = new WebMessageCompat(data);
		}
		if (webMessage != null)
		{
			JsReplyProxyBoundaryInterface replyBoundary = (JsReplyProxyBoundaryInterface) BoundaryInterfaceReflectionUtil.castToSuppLibClass(
					JsReplyProxyBoundaryInterface.class, replyProxy);
			// Reuses the reply proxy peer stored on the boundary object, or creates and stores one
			// on first use.
			JavaScriptReplyProxyImpl orCreatePeer = (JavaScriptReplyProxyImpl) replyBoundary.getOrCreatePeer(() -> new JavaScriptReplyProxyImpl(replyBoundary));
			// The value is a WebCompatCallback whose message handler receives main-frame messages.
			MessageHandler messageHandler = ((WebCompatCallback) value).messageHandler;
			// Only main-frame messages reach the handler; messages from other frames only log a
			// warning.
			if (isMainFrame)
			{
				int dataType = webMessage.type;
				// Only string messages are accepted. Example: an array buffer message has type 1
				// and throws "Wrong data accessor type detected. ArrayBuffer expected, but got
				// String".
				if (dataType != 0)
				{
					String error = new StringBuilder("Wrong data accessor type detected. ")
							.append(dataType != 0 ? dataType != 1 ? "Unknown" : "ArrayBuffer" : "String")
							.append(" expected, but got ").append("String").toString();
					throw new IllegalStateException(error);
				}
				messageHandler.postMessage((String) webMessage.data);
				messageHandler.javaScriptReplyProxy = orCreatePeer;
				return;
			}
			Logger.warn("Plugin execution is allowed in Main Frame only");
		}
	}

	@Override
	public void onPageScrolled(int position, float offset)
	{
	}

	public synchronized TaggedHolder rotateKeyset() throws GeneralSecurityException
	{
		// The value is a Keyset.Builder. Building it under the holder's lock gives a snapshot that
		// later builder edits do not change.
		Keyset keyset = ((Keyset.Builder) value).build();

		if (keyset.getKeyCount() <= 0)
		{
			throw new GeneralSecurityException("empty keyset");
		}
		// The new tag-6 holder wraps the built keyset, while this holder keeps the builder.
		return new TaggedHolder(6, keyset);
	}

	/**
	 * Validates the keyset, builds a primitive set of its enabled keys and wraps it for the requested class.
	 */
	public Object getPrimitive(Class primitiveClass) throws GeneralSecurityException
	{
		// The wrapper registered for the requested class supplies the input primitive class. A
		// missing wrapper fails before the keyset is read.
		PrimitiveWrapper registeredWrapper = PrimitiveWrapperRegistry.wrappers.get(primitiveClass);
		Class inputClass;
		if (registeredWrapper == null)
		{
			inputClass = null;
		}
		else
		{
			inputClass = registeredWrapper.getInputPrimitiveClass();
		}
		if (inputClass == null)
		{
			String error = "No wrapper found for ".concat(primitiveClass.getName());
			throw new GeneralSecurityException(error);
		}
		Keyset keyset = (Keyset) value;
		int primaryKeyId = keyset.getPrimaryKeyId();
		Iterator iterator = keyset.getKeyList().iterator();
		int enabledCount = 0;
		int hasPrimary = 0;
		int allPublic = 1;
		// The first pass validates enabled keys only; keys with any other status are skipped
		// unchecked.
		KeyStatusType enabled = KeyStatusType.ENABLED;
		while (iterator.hasNext())
		{
			Keyset.Key key = (Keyset.Key) iterator.next();
			if (key.getStatus() != enabled)
			{
				continue;
			}
			if (!key.hasKeyData())
			{
				String error = String.format("key %d has no key data", Integer.valueOf(key.getKeyId()));
				throw new GeneralSecurityException(error);
			}
			if (key.getOutputPrefixType() == OutputPrefixType.UNKNOWN_PREFIX)
			{
				String error = String.format("key %d has unknown prefix", Integer.valueOf(key.getKeyId()));
				throw new GeneralSecurityException(error);
			}
			if (key.getStatus() == KeyStatusType.UNKNOWN_STATUS)
			{
				String error = String.format("key %d has unknown status", Integer.valueOf(key.getKeyId()));
				throw new GeneralSecurityException(error);
			}
			// Counts enabled keys that carry the primary id. A second one fails as multiple
			// primaries.
			if (key.getKeyId() == primaryKeyId)
			{
				if (hasPrimary != 0)
				{
					throw new GeneralSecurityException("keyset contains multiple primary keys");
				}
				hasPrimary = 1;
			}
			// allPublic stays 1 only while every enabled key holds asymmetric public material.
			if (key.getKeyData().getKeyMaterialType() != KeyData.KeyMaterialType.ASYMMETRIC_PUBLIC)
			{
				allPublic = 0;
			}
			enabledCount++;
		}
		if (enabledCount == 0)
		{
			throw new GeneralSecurityException("keyset must contain at least one ENABLED key");
		}
		// A keyset of public keys only may lack a primary; any other keyset needs one. Example:
		// one enabled symmetric key with id 7 and primary id 9 leaves hasPrimary 0 and allPublic
		// 0, so this throws.
		if (hasPrimary == 0 && allPublic == 0)
		{
			throw new GeneralSecurityException("keyset doesn't contain a valid primary key");
		}
		PrimitiveSet primitiveSet = new PrimitiveSet(inputClass);
		Class setClass = primitiveSet.primitiveClass;
		// The second pass turns each enabled key into a primitive from the registry and files it
		// in the set under its output prefix.
		for (Keyset.Key key : keyset.getKeyList())
		{
			if (key.getStatus() == enabled)
			{
				Object primitive = Registry.getPrimitive(key.getKeyData().getTypeUrl(), key.getKeyData().getValue(), inputClass);
				ConcurrentHashMap entries = primitiveSet.entries;
				if (key.getStatus() != enabled)
				{
					throw new GeneralSecurityException("only ENABLED key is allowed");
				}
				int ordinal = key.getOutputPrefixType().ordinal();
				byte[] prefix;
				// Ordinal 1 gives byte 1 followed by the key id as four big-endian bytes, and
				// ordinals 2 and 4 give byte 0 followed by the id. Example: id 42 with ordinal 1
				// gives 01 00 00 00 2A. Ordinal 3 uses the shared RAW_PREFIX.
				switch (ordinal)
				{
					case 1:
						prefix = ByteBuffer.allocate(5).put((byte) 1).putInt(key.getKeyId()).array();
						break;
					case 2:
					case 4:
						prefix = ByteBuffer.allocate(5).put((byte) 0).putInt(key.getKeyId()).array();
						break;
					case 3:
						prefix = CryptoFormat.RAW_PREFIX;
						break;
					default:
						throw new GeneralSecurityException("unknown output prefix type");
				}
				KeyStatusType status = key.getStatus();
				OutputPrefixType prefixType = key.getOutputPrefixType();
				PrimitiveSet.Entry entry = new PrimitiveSet.Entry(primitive, prefix, status, prefixType);
				ArrayList single = new ArrayList<>();
				single.add(entry);
				byte[] identifier = entry.getIdentifier();
				PrimitiveSet.Prefix prefixKey = new PrimitiveSet.Prefix(identifier);
				// Entries are keyed by identifier. When keys share one, the put replaces the list
				// and the merge step restores the earlier entries with this one appended, keeping
				// key order.
				List previous = (List) entries.put(prefixKey, Collections.unmodifiableList(single));
				if (previous != null)
				{
					ArrayList merged = new ArrayList<>();
					merged.addAll(previous);
					merged.add(entry);
					entries.put(prefixKey, Collections.unmodifiableList(merged));
				}
				// The entry for the primary id becomes the set's primary after checking that it is
				// enabled and that the set holds entries for its identifier.
				if (key.getKeyId() == keyset.getPrimaryKeyId())
				{
					if (entry.getStatus() != enabled)
					{
						throw new IllegalArgumentException("the primary entry has to be ENABLED");
					}
					if (primitiveSet.getPrimitive(entry.getIdentifier()).isEmpty())
					{
						throw new IllegalArgumentException("the primary entry cannot be set to an entry which is not held by this primitive set");
					}
					primitiveSet.primary = entry;
				}
			}
		}
		PrimitiveWrapper wrapper = PrimitiveWrapperRegistry.wrappers.get(primitiveClass);
		if (wrapper == null)
		{
			String error = "No wrapper found for ".concat(setClass.getName());
			throw new GeneralSecurityException(error);
		}
		// The wrapper must take exactly the class the set was built for.
		if (!wrapper.getInputPrimitiveClass().equals(setClass))
		{
			String error = "Wrong input primitive class, expected " + wrapper.getInputPrimitiveClass() + ", got " + setClass;
			throw new GeneralSecurityException(error);
		}
		// The wrapper turns the finished primitive set into an object of the requested class.
		return wrapper.wrap(primitiveSet);
	}

	public void hideSoftInput()
	{
		// The value is a View. A null view does nothing; otherwise the input method service hides
		// the keyboard for the view's window with flags 0.
		View view = (View) value;
		if (view != null)
		{
			((InputMethodManager) view.getContext().getSystemService("input_method"))
					.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public String toString()
	{
		// Tag 6 prints keyset info and tag 10 prints the JSON text; any other tag falls back to
		// the default Object form.
		switch (tag)
		{
			case 6:
				return KeysetInfoUtil.getKeysetInfo((Keyset) value).toString();
			case 10:
				return ((JSObject) value).toString();
			default:
				return super.toString();
		}
	}

	/**
	 * The value is a JSObject. A failing put is logged under the Plugin tag and not rethrown, so
	 * the object is left without that entry.
	 */
	public void put(String key, Object data)
	{
		try
		{
			((JSObject) value).put(key, data);
		}
		catch (Exception e)
		{
			Logger.error(Logger.tags("Plugin"), "", e);
		}
	}

	/**
	 * Holds the same monitor as createKey and scans the builder's keys one by one. It returns true
	 * on the first key with this id.
	 */
	public synchronized boolean hasKeyId(int keyId)
	{
		for (Iterator iterator = Collections.unmodifiableList(((Keyset.Builder) value).getKeyList()).iterator(); iterator.hasNext();)
		{
			Keyset.Key key = (Keyset.Key) iterator.next();
			if (key.getKeyId() == keyId)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The value is an AssetManager. Returns the Plugin subclasses listed in
	 * capacitor.plugins.json, in file order.
	 */
	public ArrayList loadPluginClasses() throws PluginLoadException
	{
		JSONArray array;
		try
		{
			// The reader is closed by try-with-resources. Lines are joined without their line
			// breaks before parsing.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(((AssetManager) value)
					.open("capacitor.plugins.json"))))
			{
				StringBuilder builder = new StringBuilder();
				while (true)
				{
					String line = reader.readLine();
					if (line == null)
					{
						break;
					}
					builder.append(line);
				}
				array = new JSONArray(builder.toString());
			}
		}
		catch (IOException e)
		{
			// Both a failed open or read and malformed JSON become PluginLoadException, with the
			// cause not attached.
			throw new PluginLoadException("Could not load capacitor.plugins.json");
		}
		catch (JSONException e)
		{
			throw new PluginLoadException("Could not parse capacitor.plugins.json as JSON");
		}
		ArrayList classes = new ArrayList<>();
		try
		{
			int length = array.length();
			for (int index = 0; index < length; index++)
			{
				// Each entry needs a "classpath" string naming a class that extends Plugin;
				// otherwise asSubclass throws ClassCastException, which is not caught here.
				classes.add(Class.forName(array.getJSONObject(index).getString("classpath")).asSubclass(Plugin.class));
			}
			return classes;
		}
		catch (JSONException e)
		{
			throw new PluginLoadException("Could not parse capacitor.plugins.json as JSON");
		}
		catch (ClassNotFoundException e)
		{
			throw new PluginLoadException("Could not find class by class path: " + e.getMessage());
		}
	}

	public Keyset.Key createKey(KeyTemplate keyFormat) throws GeneralSecurityException
	{
		synchronized (this)
		{
			// 1. generate key
			KeyData newKeyData = Registry.newKeyData(keyFormat);

			// 2. generate new key id
			int newKeyId;
			// Nested synchronization on the same monitor is reentrant, as is the call to
			// synchronized hasKeyId, so this does not block itself.
			synchronized (this)
			{
				newKeyId = nextNonZeroRandomInt();
				// Draws again until the id is not already in the builder. Ids are always positive,
				// from nextNonZeroRandomInt.
				while (hasKeyId(newKeyId))
				{
					newKeyId = nextNonZeroRandomInt();
				}
			}
			OutputPrefixType newKeyOutputPrefixType = keyFormat.getOutputPrefixType();
			// A template with an unknown prefix type produces a key with the TINK prefix type.
			if (newKeyOutputPrefixType == OutputPrefixType.UNKNOWN_PREFIX)
			{
				newKeyOutputPrefixType = OutputPrefixType.TINK;
			}
			Keyset.Key.Builder builder = Keyset.Key.newBuilder();
			builder.setKeyData(newKeyData);
			builder.setKeyId(newKeyId);
			builder.setStatus(KeyStatusType.ENABLED);
			builder.setOutputPrefixType(newKeyOutputPrefixType);
			// The key is only returned; the builder in value is not changed here.
			return builder.build();
		}
	}

	public KeyData toKeyData(ByteString serializedKeyFormat) throws GeneralSecurityException
	{
		// The value is the KeyTypeManager of the tag-4 role. The format is parsed, validated and
		// turned into a new key before serialization.
		KeyTypeManager manager = (KeyTypeManager) value;
		try
		{
			KeyTypeManager.KeyFactory keyFactory = manager.keyFactory();
			AbstractMessageLite keyFormat = keyFactory.parseKeyFormat(serializedKeyFormat);
			keyFactory.validateKeyFormat(keyFormat);
			AbstractMessageLite key = (AbstractMessageLite) keyFactory.createKey(keyFormat);
			KeyData.Builder builder = KeyData.newBuilder();
			String typeUrl = manager.getKeyType();
			builder.setTypeUrl(typeUrl);
			ByteString keyValue;
			try
			{
				// The serialized size sets an exact buffer length, which the check below relies
				// on.
				int size = key.getSerializedSize();
				byte[] bytes = new byte[size];
				CodedOutputStream output = CodedOutputStream.newInstance(bytes);
				key.writeTo(output);
				// The buffer is sized from the serialized size; any space left after writing
				// counts as a short write.
				if (output.spaceLeft() != 0)
				{
					throw new IllegalStateException("Did not write as much data as expected.");
				}
				keyValue = ByteString.copyFrom(bytes);
			}
			catch (IOException e)
			{
				throw new RuntimeException("Serializing " + key.getClass().getName()
						+ " to a ByteString threw an IOException (should never happen).", e);
			}
			builder.setValue(keyValue);
			KeyData.KeyMaterialType material;
			// Manager tags 5 and 6 give REMOTE material; every other tag, including unlisted ones,
			// gives SYMMETRIC.
			switch (manager.tag)
			{
				case 0:
					material = KeyData.KeyMaterialType.SYMMETRIC;
					break;
				case 1:
					material = KeyData.KeyMaterialType.SYMMETRIC;
					break;
				case 2:
					material = KeyData.KeyMaterialType.SYMMETRIC;
					break;
				case 3:
					material = KeyData.KeyMaterialType.SYMMETRIC;
					break;
				case 4:
					material = KeyData.KeyMaterialType.SYMMETRIC;
					break;
				case 5:
					material = KeyData.KeyMaterialType.REMOTE;
					break;
				case 6:
					material = KeyData.KeyMaterialType.REMOTE;
					break;
				case 7:
					material = KeyData.KeyMaterialType.SYMMETRIC;
					break;
				case 8:
					material = KeyData.KeyMaterialType.SYMMETRIC;
					break;
				case 9:
					material = KeyData.KeyMaterialType.SYMMETRIC;
					break;
				default:
					material = KeyData.KeyMaterialType.SYMMETRIC;
					break;
			}
			builder.setKeyMaterialType(material);
			return builder.build();
		}
		catch (InvalidProtocolBufferException e)
		{
			// A format that fails to parse becomes a GeneralSecurityException that keeps the parse
			// error as its cause.
			throw new GeneralSecurityException("Unexpected proto", e);
		}
	}

	public void noteStateNotSaved()
	{
		// The value is a FragmentController, whose fragment manager is the one reset below.
		FragmentManager fragmentManager = ((FragmentController) value).fragmentManager;
		// The two flags are reset only when the manager has a host.
		if (fragmentManager.host != null)
		{
			fragmentManager.stateSaved = false;
			fragmentManager.stopped = false;
			fragmentManager.nonConfig.getClass();
			for (Object fragment : fragmentManager.fragmentStore.getFragments())
			{
				if (fragment != null)
				{
					throw new ClassCastException();
				}
			}
		}
	}
}
