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

import androidx.appcompat.widget.ActionMenuView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.emoji2.text.s_2;
import androidx.emoji2.text.u_2;
import androidx.fragment.app.b0_2;
import androidx.lifecycle.g0_2;
import androidx.lifecycle.i0_2;
import androidx.lifecycle.k0_2;
import androidx.profileinstaller.ProfileInstallReceiver;

import com.quarenex.she.ViewTask;
import com.quarenex.she.WebCompatCallback;
import com.getcapacitor.Plugin;
import com.getcapacitor.e0_2;
import com.getcapacitor.JSObject;
import com.google.crypto.tink.shaded.protobuf.f0_2;
import com.google.crypto.tink.shaded.protobuf.x_2;

import androidx.core.view.WindowInsetsCompat;
import f0.n0_2;
import f0.r_2;

import i1.g1_2;
import i1.m0_2;
import i1.o0_2;
import i1.q0_2;
import i1.s0_2;
import i1.u0_2;
import i1.v0_2;

import j.y_2;

import java.io.BufferedReader;
import java.io.CharConversionException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import k.b1_2;
import k.i2;
import k.y2;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.json.JSONArray;
import org.json.JSONException;

import w1.h0_2;

import app.compat.g_2;
import app.compat.j_2;
import app.compat.m_2;

import x1.f_2;

/**
 * Multi-purpose holder: {@code tag} selects the role that {@code value} plays.
 */
public class TaggedHolder
	implements WebMessageListenerBoundaryInterface, s_2, i2, y_2, j.l_2, b1_2, k0_2, p0.d, r_2
{
	public static final int TAG_NONE = 0;

	public int tag;
	public Object value;

	public TaggedHolder(int tag, Object value)
	{
		this.tag = tag;
		this.value = value;
	}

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

	public TaggedHolder(c1.f_2 manager, Class primitiveClass)
	{
		tag = 4;
		// Void.class is accepted even when the manager does not list it.
		if (!manager.b.keySet().contains(primitiveClass) && !Void.class.equals(primitiveClass))
		{
			throw new IllegalArgumentException("Given internalKeyMananger " + manager.toString()
					+ " does not support primitive class " + primitiveClass.getName());
		}
		value = manager;
	}

	public TaggedHolder(Uri contentUri, ClipDescription description, Uri linkUri)
	{
		tag = 16;
		// From API 25 the holder uses h0.e_2, below that u_2.
		if (Build.VERSION.SDK_INT >= 25)
		{
			value = new h0.e_2(contentUri, description, linkUri);
		}
		else
		{
			value = new u_2(contentUri, description, linkUri);
		}
	}

	public TaggedHolder(n0.c_2[] initializers)
	{
		tag = 25;
		p1.c_2.e("initializers", initializers);
		value = initializers;
	}

	public TaggedHolder(TextView view)
	{
		tag = 24;
		value = new l0.g_2(view);
	}

	public TaggedHolder(EditText editText)
	{
		tag = 23;
		androidx.emoji2.text.r_2 helper = new androidx.emoji2.text.r_2();
		helper.a = editText;
		l0.i_2 watcher = new l0.i_2(editText);
		helper.b = watcher;
		editText.addTextChangedListener(watcher);
		// Double-checked creation of the shared editable factory. A failed class lookup is
		// swallowed and the factory is still installed.
		if (l0.a_2.b == null)
		{
			synchronized (l0.a_2.a)
			{
				if (l0.a_2.b == null)
				{
					l0.a_2 factory = new l0.a_2();
					try
					{
						l0.a_2.c = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, l0.a_2.class.getClassLoader());
					}
					catch (Throwable ignore)
					{
						// ignored
					}
					l0.a_2.b = factory;
				}
			}
		}
		editText.setEditableFactory(l0.a_2.b);
		value = helper;
	}

	public TaggedHolder(View view)
	{
		tag = 12;
		// From API 30 the holder uses f0.x_2, below that a tag-11 holder.
		if (Build.VERSION.SDK_INT >= 30)
		{
			f0.x_2 controller = new f0.x_2(11, view);
			controller.d = view;
			value = controller;
		}
		else
		{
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
		// The top byte is masked with 0x7f so the sign bit is always clear and the result is never
		// negative; the loop redraws until the value is non-zero. Example: bytes FF 00 00 01 give
		// 0x7F000001 = 2130706433.
		for (result = 0; result == 0; result = (bytes[0] & 0x7f) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff)
		{
			random.nextBytes(bytes);
		}
		return result;
	}

	public static final TaggedHolder read(androidx.emoji2.text.r_2 reader, c1.b_2 masterKey) throws f0_2, CharConversionException,
			FileNotFoundException, GeneralSecurityException
	{
		// An encrypted keyset with nothing in o() is rejected before any key material is
		// processed.
		i1.f0_2 encryptedKeyset = i1.f0_2.q(reader.e(), com.google.crypto.tink.shaded.protobuf.r_2.a());
		if (encryptedKeyset.o().size() == 0)
		{
			throw new GeneralSecurityException("empty keyset");
		}
		v0_2 keyset;
		try
		{
			keyset = v0_2.t(masterKey.b(encryptedKeyset.o().k(), new byte[0]), com.google.crypto.tink.shaded.protobuf.r_2.a());
			// The decoded keyset must hold at least one key. Protobuf parse errors are reported as
			// GeneralSecurityException.
			if (keyset.p() <= 0)
			{
				throw new GeneralSecurityException("empty keyset");
			}
		}
		catch (f0_2 e)
		{
			throw new GeneralSecurityException("invalid keyset, corrupted key material");
		}
		return new TaggedHolder(6, keyset);
	}

	public static TaggedHolder createTemplate(String typeUrl, byte[] serializedFormat)
	{
		x_2 builder = q0_2.t();
		builder.c();
		q0_2.m((q0_2) builder.b, typeUrl);
		com.google.crypto.tink.shaded.protobuf.i_2 formatBytes = com.google.crypto.tink.shaded.protobuf.j_2.h(serializedFormat, 0, serializedFormat.length);
		builder.c();
		q0_2.n((q0_2) builder.b, formatBytes);
		// Ordinals 0 to 3 map to TINK, LEGACY, RAW and CRUNCHY; anything else throws.
		int prefixOrdinal = b0_2.c(1);
		g1_2 prefixType;
		switch (prefixOrdinal)
		{
			case 0:
				prefixType = g1_2.TINK;
				break;
			case 1:
				prefixType = g1_2.LEGACY;
				break;
			case 2:
				prefixType = g1_2.RAW;
				break;
			case 3:
				prefixType = g1_2.CRUNCHY;
				break;
			default:
				throw new IllegalArgumentException("Unknown output prefix type");
		}
		builder.c();
		q0_2.o((q0_2) builder.b, prefixType);
		return new TaggedHolder(5, (q0_2) builder.a());
	}

	/**
	 * Serves a request from the bundled "www" assets when one of the path matchers accepts it.
	 */
	public WebResourceResponse interceptRequest(Uri uri)
	{
		ArrayList matchers = (ArrayList) value;
		int size = matchers.size();
		int index = 0;
		WebResourceResponse response;
		while (true)
		{
			response = null;
			if (index >= size)
			{
				return response;
			}
			Object item = matchers.get(index);
			index++;
			w0.a_2 matcher = (w0.a_2) item;
			matcher.getClass();
			String prefix = matcher.c;
			x1.e_2 handler;
			// http passes only when matcher.a is set; any scheme other than http or https fails.
			// The authority must equal matcher.b and the path must start with the prefix.
			if (uri.getScheme().equals("http") && !matcher.a
					|| !uri.getScheme().equals("http") && !uri.getScheme().equals("https")
					|| !uri.getAuthority().equals(matcher.b) || !uri.getPath().startsWith(prefix))
			{
				handler = null;
			}
			else
			{
				handler = matcher.d;
			}
			if (handler == null)
			{
				continue;
			}
			// replaceFirst reads the prefix as a regular expression, not as literal text.
			String path = uri.getPath().replaceFirst(prefix, "");
			f_2 client = handler.a;
			SystemWebViewEngine engine = handler.b;
			try
			{
				h0_2 pluginManager = client.a.h;
				if (pluginManager != null)
				{
					ArrayList pathHandlers = new ArrayList<>();
					for (w1.n_2 plugin : (Collection<w1.n_2>) pluginManager.a.values())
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
				// An empty remainder, such as the bare prefix, serves index.html.
				if (path.isEmpty())
				{
					path = "index.html";
				}
				// Assets are read from the "www" folder; mode 2 is AssetManager.ACCESS_STREAMING.
				InputStream stream = engine.a.getContext().getAssets().open("www/" + path, 2);
				String mimeType = "text/html";
				String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(path);
				if (fileExtensionFromUrl != null)
				{
					// .js and .mjs are forced to application/javascript and .wasm to
					// application/wasm; other types come from MimeTypeMap and may be null.
					mimeType = !path.endsWith(".js") && !path.endsWith(".mjs")
							? path.endsWith(".wasm") ? "application/wasm"
							: MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl)
							: "application/javascript";
				}
				response = new WebResourceResponse(mimeType, null, stream);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e("SystemWebViewClient", e.getMessage());
			}
			if (response != null)
			{
				// The first matcher that yields a response wins.
				break;
			}
		}
		return response;
	}

	public void showSoftInput()
	{
		View view = (View) value;
		if (view != null)
		{
			View target;
			// A view that is not a text editor defers to the window's focused view, then to the
			// content root.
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
				target = view.getRootView().findViewById(android.R.id.content);
			}
			// Input is requested only while the target has window focus.
			if (target != null && target.hasWindowFocus())
			{
				target.post(new ViewTask(target, 2));
			}
		}
	}

	@Override
	public void a(j.n_2 menu, boolean allMenusAreClosing)
	{
		if (menu instanceof j.f0_2)
		{
			((j.f0_2) menu).z.k().c(false);
		}
		y_2 callback = ((k.k_2) value).e;
		if (callback != null)
		{
			callback.a(menu, allMenusAreClosing);
		}
	}

	@Override
	public Object c()
	{
		return this;
	}

	@Override
	public void d(j.n_2 menu, MenuItem item)
	{
		((j.h) value).f.removeCallbacksAndMessages(menu);
	}

	@Override
	public void e(int state)
	{
	}

	@Override
	public boolean f(CharSequence sequence, int start, int end, androidx.emoji2.text.b0_2 emoji)
	{
		if (TextUtils.equals(sequence.subSequence(start, end), (String) value))
		{
			// Keeps the low two bits of c and sets the bit with value 4. Example: c = 1 becomes 5,
			// and c = 7 stays 7. Returning false stops on the first match.
			emoji.c = emoji.c & 3 | 4;
			return false;
		}
		return true;
	}

	@Override
	public boolean g(j.n_2 menu)
	{
		k.k_2 presenter = (k.k_2) value;
		if (menu == presenter.c)
		{
			return false;
		}
		((j.f0_2) menu).A.getClass();
		presenter.getClass();
		y_2 callback = presenter.e;
		if (callback != null)
		{
			return callback.g(menu);
		}
		return false;
	}

	@Override
	public String[] getSupportedFeatures()
	{
		return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
	}

	@Override
	public void h(j.n_2 menu)
	{
		y2 callback = ((ActionMenuView) value).u;
		if (callback != null)
		{
			callback.h(menu);
		}
	}

	@Override
	public boolean i(j.n_2 menu, MenuItem item)
	{
		k.n_2 listener = ((ActionMenuView) value).z;
		if (listener != null)
		{
			((y2) listener).a.G.r();
		}
		return false;
	}

	@Override
	public WindowInsetsCompat j(View view, WindowInsetsCompat insets)
	{
		CoordinatorLayout layout = (CoordinatorLayout) value;
		// Work happens only when the insets differ from the stored ones. The layout skips drawing
		// only when getSystemWindowInsetTop() is not positive and it has no background.
		if (!Objects.equals(layout.l, insets))
		{
			layout.l = insets;
			boolean hasInsets = insets.getSystemWindowInsetTop() > 0;
			layout.m = hasInsets;
			layout.setWillNotDraw(!hasInsets && layout.getBackground() == null);
			if (!insets.isConsumed())
			{
				int childCount = layout.getChildCount();
				for (int index = 0; index < childCount; index++)
				{
					View childAt = layout.getChildAt(index);
					WeakHashMap viewMap = n0_2.a;
					if (childAt.getFitsSystemWindows())
					{
						((s.c_2) childAt.getLayoutParams()).getClass();
					}
				}
			}
			layout.requestLayout();
		}
		return insets;
	}

	@Override
	public void k(j.n_2 menu, j.p_2 item)
	{
		j.h popup = (j.h) value;
		Handler handler = popup.f;
		// Clears every pending callback, not just those tied to this menu.
		handler.removeCallbacksAndMessages(null);
		ArrayList infos = popup.h;
		int size = infos.size();
		int index = 0;
		while (true)
		{
			if (index >= size)
			{
				index = -1;
				break;
			}
			if (menu == ((j.g_2) infos.get(index)).b)
			{
				break;
			}
			index++;
		}
		if (index == -1)
		{
			return;
		}
		index++;
		j.g_2 nextInfo = index < infos.size() ? (j.g_2) infos.get(index) : null;
		// The posted task uses the menu as its token, so d() can cancel it with
		// removeCallbacksAndMessages(menu). It runs 200 ms after now, and nextInfo is null when
		// the menu is the last entry.
		handler.postAtTime(new j.f_2(this, nextInfo, item, menu), menu, SystemClock.uptimeMillis() + 200L);
	}

	@Override
	public void l()
	{
		Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
	}

	@Override
	public void m(int code, Object data)
	{
		String message;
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
		// Codes 6, 7 and 8 are logged as errors, and data must then be a Throwable or null. Code 9
		// and unknown codes log an empty message.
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
	public void n(int state)
	{
	}

	@Override
	public i0_2 o(Class modelClass, n0.b_2 extras)
	{
		n0.c_2[] initializers = (n0.c_2[]) value;
		g0_2 model = null;
		// A new model is built for every matching initializer; with no match the call throws.
		for (n0.c_2 initializer : initializers)
		{
			if (initializer.a.equals(modelClass))
			{
				model = new g0_2();
			}
		}
		if (model == null)
		{
			throw new IllegalArgumentException("No initializer set for given class ".concat(modelClass.getName()));
		}
		return model;
	}

	@Override
	public void onPostMessage(WebView view, InvocationHandler message, Uri sourceOrigin, boolean isMainFrame, InvocationHandler replyProxy)
	{
		WebMessageBoundaryInterface messageBoundary = (WebMessageBoundaryInterface) y1.b_2.e(WebMessageBoundaryInterface.class,
				message);
		InvocationHandler[] ports = messageBoundary.getPorts();
		j_2[] messagePorts = new j_2[ports.length];
		for (int index = 0; index < ports.length; index++)
		{
			InvocationHandler portHandler = ports[index];
			j_2 port = new j_2();
			port.a = (WebMessagePortBoundaryInterface) y1.b_2.e(WebMessagePortBoundaryInterface.class, portHandler);
			messagePorts[index] = port;
		}
		c0.j_2 webMessage;
		// When the payload path is available, type 0 is read as a string and type 1 as an array
		// buffer. Any other type gives null and the message is dropped.
		if (m_2.a.b())
		{
			WebMessagePayloadBoundaryInterface payload = (WebMessagePayloadBoundaryInterface) y1.b_2.e(WebMessagePayloadBoundaryInterface.class,
					messageBoundary.getMessagePayload());
			int type = payload.getType();
			// An array-buffer message keeps type 1 and a null body, so on the main frame it fails
			// the String check below.
			if (type != 0)
			{
				if (type != 1)
				{
					webMessage = null;
				}
				else
				{
					byte[] asArrayBuffer = payload.getAsArrayBuffer();
					webMessage = new c0.j_2();
					Objects.requireNonNull(asArrayBuffer);
					webMessage.b = null;
					webMessage.a = 1;
				}
			}
			else
			{
				String asString = payload.getAsString();
				webMessage = new c0.j_2(asString);
			}
		}
		else
		{
			String data = messageBoundary.getData();
			webMessage = new c0.j_2(data);
		}
		if (webMessage != null)
		{
			JsReplyProxyBoundaryInterface replyBoundary = (JsReplyProxyBoundaryInterface) y1.b_2.e(JsReplyProxyBoundaryInterface.class,
					replyProxy);
			g_2 orCreatePeer = (g_2) replyBoundary.getOrCreatePeer(() -> new g_2(replyBoundary));
			com.getcapacitor.x_2 messageHandler = (com.getcapacitor.x_2) ((WebCompatCallback) value).messageHandler;
			// Messages from subframes are not delivered. A main-frame message that is not a String
			// throws.
			if (isMainFrame)
			{
				int dataType = webMessage.a;
				if (dataType != 0)
				{
					String error = new StringBuilder("Wrong data accessor type detected. ")
							.append(dataType != 0 ? dataType != 1 ? "Unknown" : "ArrayBuffer" : "String")
							.append(" expected, but got ").append("String").toString();
					throw new IllegalStateException(error);
				}
				messageHandler.postMessage((String) webMessage.b);
				// The reply peer is stored only after the message has been posted.
				messageHandler.d = orCreatePeer;
				return;
			}
			androidx.emoji2.text.c_2.s("Plugin execution is allowed in Main Frame only");
		}
	}

	@Override
	public void p(int position, float offset)
	{
	}

	public synchronized TaggedHolder rotateKeyset() throws GeneralSecurityException
	{
		v0_2 keyset = (v0_2) ((s0_2) value).a();

		if (keyset.p() <= 0)
		{
			throw new GeneralSecurityException("empty keyset");
		}
		return new TaggedHolder(6, keyset);
	}

	/**
	 * Validates the keyset, builds a primitive set of its enabled keys and wraps it for the requested class.
	 */
	public Object getPrimitive(Class primitiveClass) throws GeneralSecurityException
	{
		b1.i_2 registeredWrapper = (b1.i_2) b1.k_2.e.get(primitiveClass);
		Class inputClass;
		if (registeredWrapper == null)
		{
			inputClass = null;
		}
		else
		{
			inputClass = registeredWrapper.a();
		}
		if (inputClass == null)
		{
			String error = "No wrapper found for ".concat(primitiveClass.getName());
			throw new GeneralSecurityException(error);
		}
		v0_2 keyset = (v0_2) value;
		int validationState = b1.l_2.a;
		int primaryKeyId = keyset.r();
		Iterator iterator = keyset.q().iterator();
		int enabledCount = 0;
		int hasPrimary = 0;
		int allPublic = 1;
		o0_2 enabled = o0_2.ENABLED;
		while (iterator.hasNext())
		{
			u0_2 key = (u0_2) iterator.next();
			// Keys that are not ENABLED are skipped before any check, so missing data or an
			// unknown prefix on them is never reported.
			if (key.t() != enabled)
			{
				continue;
			}
			if (!key.u())
			{
				String error = String.format("key %d has no key data", Integer.valueOf(key.r()));
				throw new GeneralSecurityException(error);
			}
			if (key.s() == g1_2.UNKNOWN_PREFIX)
			{
				String error = String.format("key %d has unknown prefix", Integer.valueOf(key.r()));
				throw new GeneralSecurityException(error);
			}
			if (key.t() == o0_2.UNKNOWN_STATUS)
			{
				String error = String.format("key %d has unknown status", Integer.valueOf(key.r()));
				throw new GeneralSecurityException(error);
			}
			if (key.r() == primaryKeyId)
			{
				// A second enabled key with the primary id is rejected, so duplicate ids on
				// enabled keys fail here.
				if (hasPrimary != 0)
				{
					throw new GeneralSecurityException("keyset contains multiple primary keys");
				}
				hasPrimary = 1;
			}
			if (key.q().q() != m0_2.ASYMMETRIC_PUBLIC)
			{
				allPublic = 0;
			}
			enabledCount++;
		}
		if (enabledCount == 0)
		{
			throw new GeneralSecurityException("keyset must contain at least one ENABLED key");
		}
		// A primary key is required unless every enabled key is ASYMMETRIC_PUBLIC.
		if (hasPrimary == 0 && allPublic == 0)
		{
			throw new GeneralSecurityException("keyset doesn't contain a valid primary key");
		}
		u_2 primitiveSet = new u_2(inputClass);
		Class setClass = (Class) primitiveSet.c;
		for (u0_2 key : (List<u0_2>) keyset.q())
		{
			if (key.t() == enabled)
			{
				Object primitive = b1.k_2.d(key.q().r(), key.q().s(), inputClass);
				ConcurrentHashMap entries = (ConcurrentHashMap) primitiveSet.a;
				if (key.t() != enabled)
				{
					throw new GeneralSecurityException("only ENABLED key is allowed");
				}
				int ordinal = key.s().ordinal();
				byte[] prefix;
				switch (ordinal)
				{
					case 1:
						// Five-byte prefix: one marker byte, then the key id as a big-endian int,
						// ByteBuffer's default order. Example: key id 1 gives 01 00 00 00 01.
						prefix = ByteBuffer.allocate(5).put((byte) 1).putInt(key.r()).array();
						break;
					case 2:
					case 4:
						prefix = ByteBuffer.allocate(5).put((byte) 0).putInt(key.r()).array();
						break;
					case 3:
						prefix = b1.b_2.a;
						break;
					default:
						throw new GeneralSecurityException("unknown output prefix type");
				}
				o0_2 status = key.t();
				g1_2 prefixType = key.s();
				b1.g_2 entry = new b1.g_2(primitive, prefix, status, prefixType);
				ArrayList single = new ArrayList<>();
				single.add(entry);
				byte[] identifier = entry.a();
				b1.h prefixKey = new b1.h(identifier);
				// Keys whose prefixes collide share one list. The put stores a single-entry list
				// first; when an older list existed, it is replaced by the older entries followed
				// by this one.
				List previous = (List) entries.put(prefixKey, Collections.unmodifiableList(single));
				if (previous != null)
				{
					ArrayList merged = new ArrayList<>();
					merged.addAll(previous);
					merged.add(entry);
					entries.put(prefixKey, Collections.unmodifiableList(merged));
				}
				if (key.r() == keyset.r())
				{
					if (entry.c != enabled)
					{
						throw new IllegalArgumentException("the primary entry has to be ENABLED");
					}
					// Runs after the entry is stored, so the primary is found under its own
					// prefix; swapping the two steps would make this check fail.
					if (primitiveSet.n(entry.a()).isEmpty())
					{
						throw new IllegalArgumentException("the primary entry cannot be set to an entry which is not held by this primitive set");
					}
					primitiveSet.b = entry;
				}
			}
		}
		b1.i_2 wrapper = (b1.i_2) b1.k_2.e.get(primitiveClass);
		if (wrapper == null)
		{
			String error = "No wrapper found for ".concat(setClass.getName());
			throw new GeneralSecurityException(error);
		}
		// The wrapper is looked up again and must accept exactly the class the primitive set was
		// built with.
		if (!wrapper.a().equals(setClass))
		{
			String error = "Wrong input primitive class, expected " + wrapper.a() + ", got " + setClass;
			throw new GeneralSecurityException(error);
		}
		return wrapper.b(primitiveSet);
	}

	public void hideSoftInput()
	{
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
		switch (tag)
		{
			case 6:
				return b1.l_2.a((v0_2) value).toString();
			case 10:
				return ((JSObject) value).toString();
			default:
				return super.toString();
		}
	}

	public void put(String key, Object data)
	{
		try
		{
			((JSObject) value).put(key, data);
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown.
			androidx.emoji2.text.c_2.f(androidx.emoji2.text.c_2.r("Plugin"), "", e);
		}
	}

	public synchronized boolean hasKeyId(int keyId)
	{
		for (Iterator iterator = Collections.unmodifiableList(((v0_2) ((s0_2) value).b).q()).iterator(); iterator.hasNext();)
		{
			u0_2 key = (u0_2) iterator.next();
			if (key.r() == keyId)
			{
				return true;
			}
		}
		return false;
	}

	public ArrayList loadPluginClasses() throws e0_2
	{
		JSONArray array;
		try
		{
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
					// Lines are joined without separators, which JSON parsing tolerates.
					builder.append(line);
				}
				array = new JSONArray(builder.toString());
			}
		}
		catch (IOException e)
		{
			throw new e0_2("Could not load capacitor.plugins.json");
		}
		catch (JSONException e)
		{
			throw new e0_2("Could not parse capacitor.plugins.json as JSON");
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
			throw new e0_2("Could not parse capacitor.plugins.json as JSON");
		}
		catch (ClassNotFoundException e)
		{
			throw new e0_2("Could not find class by class path: " + e.getMessage());
		}
	}

	public u0_2 createKey(q0_2 keyFormat) throws GeneralSecurityException
	{
		synchronized (this)
		{
			// 1. generate key
			i1.n0_2 newKeyData = b1.k_2.e(keyFormat);

			// 2. generate new key id
			int newKeyId;
			synchronized (this)
			{
				newKeyId = nextNonZeroRandomInt();
				// Draws again until the id is not already used by a key in the keyset. Both locks
				// are on this object and are reentrant, so the nested block and the synchronized
				// hasKeyId cannot deadlock.
				while (hasKeyId(newKeyId))
				{
					newKeyId = nextNonZeroRandomInt();
				}
			}
			g1_2 newKeyOutputPrefixType = keyFormat.q();
			// An unspecified prefix type defaults to TINK.
			if (newKeyOutputPrefixType == g1_2.UNKNOWN_PREFIX)
			{
				newKeyOutputPrefixType = g1_2.TINK;
			}
			x_2 builder = u0_2.v();
			builder.c();
			u0_2.m((u0_2) builder.b, newKeyData);
			builder.c();
			u0_2.p((u0_2) builder.b, newKeyId);
			builder.c();
			u0_2.o((u0_2) builder.b);
			builder.c();
			u0_2.n((u0_2) builder.b, newKeyOutputPrefixType);
			u0_2 newKey = (u0_2) builder.a();
			return newKey;
		}
	}

	public i1.n0_2 toKeyData(com.google.crypto.tink.shaded.protobuf.j_2 serializedKeyFormat) throws GeneralSecurityException
	{
		c1.f_2 manager = (c1.f_2) value;
		try
		{
			b1.d keyFactory = manager.c();
			com.google.crypto.tink.shaded.protobuf.a_2 keyFormat = keyFactory.b(serializedKeyFormat);
			keyFactory.c(keyFormat);
			com.google.crypto.tink.shaded.protobuf.a_2 key = (com.google.crypto.tink.shaded.protobuf.a_2) keyFactory.a(keyFormat);
			x_2 builder = i1.n0_2.t();
			String typeUrl = manager.a();
			builder.c();
			i1.n0_2.m((i1.n0_2) builder.b, typeUrl);
			com.google.crypto.tink.shaded.protobuf.i_2 keyValue;
			try
			{
				int size = key.a();
				byte[] bytes = new byte[size];
				com.google.crypto.tink.shaded.protobuf.m_2 output = new com.google.crypto.tink.shaded.protobuf.m_2(bytes, size);
				key.d(output);
				// The buffer is sized from key.a(); any gap left between c and d after writing
				// counts as a short write.
				if (output.c - output.d != 0)
				{
					throw new IllegalStateException("Did not write as much data as expected.");
				}
				keyValue = new com.google.crypto.tink.shaded.protobuf.i_2(bytes);
			}
			catch (IOException e)
			{
				throw new RuntimeException(key.b("ByteString"), e);
			}
			builder.c();
			i1.n0_2.n((i1.n0_2) builder.b, keyValue);
			m0_2 material;
			// Only cases 5 and 6 give REMOTE; every other value, including unknown ones, gives
			// SYMMETRIC.
			switch (manager.d)
			{
				case 0:
					material = m0_2.SYMMETRIC;
					break;
				case 1:
					material = m0_2.SYMMETRIC;
					break;
				case 2:
					material = m0_2.SYMMETRIC;
					break;
				case 3:
					material = m0_2.SYMMETRIC;
					break;
				case 4:
					material = m0_2.SYMMETRIC;
					break;
				case 5:
					material = m0_2.REMOTE;
					break;
				case 6:
					material = m0_2.REMOTE;
					break;
				case 7:
					material = m0_2.SYMMETRIC;
					break;
				case 8:
					material = m0_2.SYMMETRIC;
					break;
				case 9:
					material = m0_2.SYMMETRIC;
					break;
				default:
					material = m0_2.SYMMETRIC;
					break;
			}
			builder.c();
			i1.n0_2.o((i1.n0_2) builder.b, material);
			return (i1.n0_2) builder.a();
		}
		catch (f0_2 e)
		{
			throw new GeneralSecurityException("Unexpected proto", e);
		}
	}

	public void noteStateNotSaved()
	{
		androidx.fragment.app.u_2 fragmentManager = ((androidx.fragment.app.h) value).c;
		// The two flags are reset only when u is set.
		if (fragmentManager.u != null)
		{
			fragmentManager.B = false;
			fragmentManager.C = false;
			fragmentManager.H.getClass();
			for (Object fragment : fragmentManager.c.e())
			{
				if (fragment != null)
				{
					throw new ClassCastException();
				}
			}
		}
	}
}
