package com.quarenex.she;

/** The JNI binding of the speech core library (voice activity detection and offline recognition). */
final class SheSpeechCore {
    static {
        System.loadLibrary("she-speech-core");
    }

    private SheSpeechCore() {
    }

    static native long createVad();

    static native float[] pcm16ToFloat(short[] pcm, int count);

    /** Returns 1 when speech starts, 2 when it ends after trailing silence, 0 otherwise. */
    static native int acceptVadSamples(long vad, float[] samples);

    static native float currentRms(long vad);

    static native void destroyVad(long vad);

    /** Returns 0 when the model files cannot be loaded. */
    static native long createOfflineRecognizer(
        String model,
        String tokens,
        String language,
        int threads,
        String engine,
        String optionalModel
    );

    static native void destroyOfflineRecognizer(long recognizer);

    static native long createOfflineStream(long recognizer);

    static native void acceptWaveform(long stream, float[] samples);

    static native void decodeStream(long recognizer, long stream);

    static native String getResultText(long stream);

    static native void destroyOfflineStream(long stream);
}
