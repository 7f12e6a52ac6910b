package com.quarenex.she;

/** An offline recognizer held by the speech core; zero once closed. */
final class NativeHandle {
    long handle;

    void close() {
        long current = handle;
        handle = 0L;
        if (current != 0L) {
            SheSpeechCore.destroyOfflineRecognizer(current);
        }
    }
}
