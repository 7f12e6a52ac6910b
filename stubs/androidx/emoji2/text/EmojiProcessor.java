// Stand-in for androidx.emoji2's EmojiProcessor, only its callback, the methods TaggedHolder overrides.
package androidx.emoji2.text;

public abstract class EmojiProcessor {
    public interface EmojiProcessCallback {
        /** False stops the scan. */
        boolean handleEmoji(CharSequence text, int start, int end, TypefaceEmojiRasterizer rasterizer);

        Object getResult();
    }
}
