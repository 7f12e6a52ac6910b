// Stand-in for androidx.emoji2's EmojiEditableFactory, only what TaggedHolder reads and writes.
package androidx.emoji2.viewsintegration;

import android.text.Editable;

public final class EmojiEditableFactory extends Editable.Factory {
    /** The lock for creating the shared factory. */
    public static final Object instanceLock = new Object();
    /** The shared factory. */
    public static volatile EmojiEditableFactory instance;
    /** DynamicLayout's ChangeWatcher class, when found. */
    public static Class watcherClass;
}
