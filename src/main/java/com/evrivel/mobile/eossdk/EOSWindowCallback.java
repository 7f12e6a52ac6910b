/*
 * Sits in front of a window's callback. Each key event updates a static input mask, reports any
 * change in that mask to native code through handleInput, and is then passed unchanged to the
 * wrapped callback, whose answer is returned. The mask holds Shift in bit 16, Ctrl in bit 17 and
 * Alt in bit 18. Below bit 16 it holds the ordinal of the newest mapped key still held. The mask,
 * its previous value and the held-key list are static, so every instance reads and writes the same
 * state, and all other callback methods forward straight to the wrapped callback.
 */
package com.evrivel.mobile.eossdk;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

public class EOSWindowCallback implements Window.Callback {
	/**
	 * Receives every event after the mask is updated; dispatchKeyEvent returns its answer as its
	 * own.
	 */
	public final Window.Callback wrapped;

	/**
	 * Current mask shared by all instances. Bits 16 to 18 are Shift, Ctrl and Alt, and the low 16
	 * bits are a key ordinal, or 0 when no mapped key is held.
	 */
	public static int modifiers = 0;
	/**
	 * The mask as it stood when the current key event arrived, kept so a change can be detected
	 * and the old value reported as released.
	 */
	public static int previousModifiers = 0;
	/** Keys now held, in the order pressed; the newest one's ordinal is the mask's key value. */
	public static final java.util.List<EOSOverlayKey> heldKeys = new java.util.ArrayList<>();

	public EOSWindowCallback(Window.Callback wrapped) {
		this.wrapped = wrapped;
	}
	/**
	 * Touches only the bits in flag. For example, with modifiers at 0x10042, clearing 1 << 16
	 * leaves 0x42 and setting it again restores 0x10042.
	 */
	public static void setModifierFlag(int flag, boolean state) {
		if (state) {
			modifiers |= flag;
		} else {
			modifiers &= ~flag;
		}
	}

	/**
	 * Implemented in native code; it gets the whole mask, modifier bits and key value together,
	 * plus whether that combination is starting or ending.
	 */
	public native void handleInput(int modifierMask, boolean pressed);

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The snapshot must be taken before any bit changes, or the comparison below would never
		// see a difference.
		previousModifiers = modifiers;

		// Modifier bits come from the event's meta state, so they are refreshed on every key
		// event, not only when Shift, Ctrl or Alt itself is pressed; note that Ctrl is bit 17 and
		// Alt bit 18.
		setModifierFlag((1 << 16), event.isShiftPressed());
		setModifierFlag((1 << 18), event.isAltPressed());
		setModifierFlag((1 << 17), event.isCtrlPressed());

		EOSOverlayKey key = EOSOverlayKey.None;
		int keyCode = event.getKeyCode();
		// Only Space, Backspace and F1 to F12 are mapped; any other key code leaves key at None,
		// so the low bits of the mask stay as they were.
		switch (keyCode) {
		case KeyEvent.KEYCODE_SPACE:
			key = EOSOverlayKey.Space;
			break;
		case KeyEvent.KEYCODE_DEL:
			key = EOSOverlayKey.Backspace;
			break;
		case KeyEvent.KEYCODE_F1:
			key = EOSOverlayKey.F1;
			break;
		case KeyEvent.KEYCODE_F2:
			key = EOSOverlayKey.F2;
			break;
		case KeyEvent.KEYCODE_F3:
			key = EOSOverlayKey.F3;
			break;
		case KeyEvent.KEYCODE_F4:
			key = EOSOverlayKey.F4;
			break;
		case KeyEvent.KEYCODE_F5:
			key = EOSOverlayKey.F5;
			break;
		case KeyEvent.KEYCODE_F6:
			key = EOSOverlayKey.F6;
			break;
		case KeyEvent.KEYCODE_F7:
			key = EOSOverlayKey.F7;
			break;
		case KeyEvent.KEYCODE_F8:
			key = EOSOverlayKey.F8;
			break;
		case KeyEvent.KEYCODE_F9:
			key = EOSOverlayKey.F9;
			break;
		case KeyEvent.KEYCODE_F10:
			key = EOSOverlayKey.F10;
			break;
		case KeyEvent.KEYCODE_F11:
			key = EOSOverlayKey.F11;
			break;
		case KeyEvent.KEYCODE_F12:
			key = EOSOverlayKey.F12;
			break;
		default:
			break;
		}

		// The ordinal of the newest key still held is the mask's key value (below bit 16): a key is
		// held from ACTION_DOWN until any other action.
		if (key != EOSOverlayKey.None) {
			// key is an enum reference, so this is remove(Object), not remove(int). Removing
			// before adding keeps each key in the list at most once, and an auto-repeated
			// ACTION_DOWN just moves it back to the end.
			heldKeys.remove(key);
			if (event.getAction() == KeyEvent.ACTION_DOWN) heldKeys.add(key);
			// Example: Shift held, then F1 down. F1 is ordinal 66, so the mask becomes 65536 | 66
			// = 65602. When Space (ordinal 1) goes down as well, the key value becomes 1, and
			// after Space goes up it returns to 66.
			modifiers = (modifiers & ~0xFFFF) | (heldKeys.isEmpty() ? 0 : heldKeys.get(heldKeys.size() - 1).ordinal());
		}

		// A change is sent as a release of the old mask, then a press of the new one, skipping
		// whichever is 0. In the example above, pressing F1 sends 65536 released, then 65602
		// pressed.
		if (previousModifiers != modifiers) {
			if (previousModifiers != 0) {
				handleInput(previousModifiers, false);
			}
			if (modifiers != 0) {
				handleInput(modifiers, true);
			}
		}

		// Forwarded whether or not the mask changed; this class never consumes a key event.
		return this.wrapped.dispatchKeyEvent(event);
	}

	/**
	 * Ordinals are the key values sent to native code, so inserting or reordering entries changes
	 * what native code receives. None is ordinal 0, which matches the value used when no key is
	 * held.
	 */
	public enum EOSOverlayKey {
		/* First. Not an actual input event. */
		None,
		/* Letters + Symbols */
		Space,
		Backspace,
		/* System Keys */
		Tab,
		Escape,
		PageUp,
		PageDown,
		End,
		Home,
		Insert,
		Delete,
		/* Arrows */
		Left,
		Up,
		Right,
		Down,
		/* Top Row */
		Key0,
		Key1,
		Key2,
		Key3,
		Key4,
		Key5,
		Key6,
		Key7,
		Key8,
		Key9,
		/* Letter Keys */
		KeyA,
		KeyB,
		KeyC,
		KeyD,
		KeyE,
		KeyF,
		KeyG,
		KeyH,
		KeyI,
		KeyJ,
		KeyK,
		KeyL,
		KeyM,
		KeyN,
		KeyO,
		KeyP,
		KeyQ,
		KeyR,
		KeyS,
		KeyT,
		KeyU,
		KeyV,
		KeyW,
		KeyX,
		KeyY,
		KeyZ,
		/* Numpad */
		Numpad0,
		Numpad1,
		Numpad2,
		Numpad3,
		Numpad4,
		Numpad5,
		Numpad6,
		Numpad7,
		Numpad8,
		Numpad9,
		NumpadAsterisk,
		NumpadPlus,
		NumpadMinus,
		NumpadPeriod,
		NumpadDivide,
		/* Function keys */
		F1,
		F2,
		F3,
		F4,
		F5,
		F6,
		F7,
		F8,
		F9,
		F10,
		F11,
		F12,
		F13,
		F14,
		F15,
		F16,
		F17,
		F18,
		F19,
		F20,
		F21,
		F22,
		F23,
		F24,
		/* Symbols */
		OemPlus,
		OemComma,
		OemMinus,
		OemPeriod,
		Oem1,
		Oem2,
		Oem3,
		Oem4,
		Oem5,
		Oem6,
		Oem7,
		Oem8,
		/* Marker */
		_MaxKeyType
	}
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return this.wrapped.dispatchGenericMotionEvent(event);
	}
	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return this.wrapped.dispatchKeyShortcutEvent(event);
	}
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return this.wrapped.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return this.wrapped.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		return this.wrapped.dispatchTrackballEvent(event);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		this.wrapped.onActionModeFinished(mode);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		this.wrapped.onActionModeStarted(mode);
	}

	@Override
	public void onAttachedToWindow() {
		this.wrapped.onAttachedToWindow();
	}

	@Override
	public void onContentChanged() {
		this.wrapped.onContentChanged();
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return this.wrapped.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return this.wrapped.onCreatePanelView(featureId);
	}

	@Override
	public void onDetachedFromWindow() {
		this.wrapped.onDetachedFromWindow();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return this.wrapped.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return this.wrapped.onMenuOpened(featureId, menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		this.wrapped.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View v, Menu menu) {
		return this.wrapped.onPreparePanel(featureId, v, menu);
	}

	@Override
	public boolean onSearchRequested() {
		return this.wrapped.onSearchRequested();
	}

	@Override
	public boolean onSearchRequested(SearchEvent searchEvent) {
		return this.wrapped.onSearchRequested(searchEvent);
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		this.wrapped.onWindowAttributesChanged(attrs);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		this.wrapped.onWindowFocusChanged(hasFocus);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return this.wrapped.onWindowStartingActionMode(callback);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		return this.wrapped.onWindowStartingActionMode(callback, type);
	}
}
