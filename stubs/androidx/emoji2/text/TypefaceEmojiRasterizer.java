// Stand-in for androidx.emoji2's TypefaceEmojiRasterizer, only what TaggedHolder reads and writes.
package androidx.emoji2.text;

public class TypefaceEmojiRasterizer {
    /** The cached flags (has-glyph state and exclusion bit). */
    public int cache;
}
