// Stand-in for androidx.emoji2's EmojiEditableFactory (shrunk name), only what TaggedHolder reads and writes.
package l0;

import android.text.Editable;

public final class a_2 extends Editable.Factory {
    /** The lock for creating the shared factory. */
    public static final Object a = new Object();
    /** The shared factory. */
    public static volatile a_2 b;
    /** DynamicLayout's ChangeWatcher class, when found. */
    public static Class c;
}
