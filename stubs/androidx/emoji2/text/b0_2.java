// Stand-in for androidx.emoji2's TypefaceEmojiRasterizer (shrunk name), only what TaggedHolder reads and writes.
package androidx.emoji2.text;

public class b0_2 {
    /** The cached flags (has-glyph state and exclusion bit). */
    public int c;
}
