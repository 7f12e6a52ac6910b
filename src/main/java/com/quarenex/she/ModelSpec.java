package com.quarenex.she;

/** A bundled offline speech model: where its files live, which engine reads them and for which language. */
final class ModelSpec {
    final String modelId;
    final String engine;
    final String language;
    final String modelFile;
    final String tokensFile;
    // The second model file some engines need (the whisper decoder); null when there is none.
    final String optionalFile;
    final String version;
    final String[] files;

    ModelSpec(
        String modelId,
        String engine,
        String language,
        String modelFile,
        String tokensFile,
        String optionalFile,
        String version,
        String[] files
    ) {
        this.modelId = modelId;
        this.engine = engine;
        this.language = language;
        this.modelFile = modelFile;
        this.tokensFile = tokensFile;
        this.optionalFile = optionalFile;
        this.version = version;
        this.files = files;
    }

    /** The sense-voice model, detecting the language itself. */
    static ModelSpec defaultSpec() {
        return senseVoice("auto");
    }

    static ModelSpec senseVoice(String language) {
        return new ModelSpec(
            "sherpa-onnx-sense-voice-funasr-nano-int8-2025-12-17",
            "sense_voice",
            language,
            "model.int8.onnx",
            "tokens.txt",
            null,
            "2025-12-17",
            new String[] { "model.int8.onnx", "tokens.txt" }
        );
    }

    static ModelSpec whisperTiny(String language) {
        return new ModelSpec(
            "sherpa-onnx-whisper-tiny",
            "whisper",
            language,
            "tiny-encoder.int8.onnx",
            "tiny-tokens.txt",
            "tiny-decoder.int8.onnx",
            "tiny-1",
            SpeechModels.WHISPER_TINY_FILES
        );
    }
}
