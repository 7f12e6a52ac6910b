// Stand-in for androidx.emoji2's EmojiProcessor.EmojiProcessCallback (shrunk name), the methods TaggedHolder overrides.
package androidx.emoji2.text;

public interface s_2 {
    /** handleEmoji(text, start, end, rasterizer): false stops the scan. */
    boolean f(CharSequence text, int start, int end, b0_2 rasterizer);

    /** getResult(). */
    Object c();
}
