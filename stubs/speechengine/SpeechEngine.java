// Stand-in for the speech core's engine (energy voice activity detection and an offline recognizer), reached through the JNI shim libshe-speech-core.
package speechengine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Handles are numbers standing for engine objects, as the native engine's pointers would. The VAD
 * says 1 when a chunk's RMS first reaches the speech level and 2 once the level has stayed below it
 * for half a second. The recognizer reads its parameters from the model file and its words from the
 * tokens file; decoding cuts the voiced frames of the audio into word-sized segments and picks each
 * segment's word from its pitch (zero crossings), loudness and length, so silence gives no text.
 */
public final class SpeechEngine {
    private static final int SAMPLE_RATE = 16000;
    private static final String MODEL_FORMAT = "she-asr-stand-in";
    private static final float VAD_SPEECH_RMS = 0.015f;
    private static final int VAD_TRAILING_SILENCE_SAMPLES = SAMPLE_RATE / 2;

    private static final Map<Long, Object> handles = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    private SpeechEngine() {
    }

    private static final class Vad {
        boolean speaking;
        int silentSamples;
        float rms;
    }

    private static final class Recognizer {
        final List<String> words;
        final int frameSamples;
        final float voicedRms;
        final int segmentFrames;
        final int gapFrames;

        Recognizer(List<String> words, Map<String, String> params) {
            this.words = words;
            this.frameSamples = SAMPLE_RATE * Integer.parseInt(params.get("frame_ms")) / 1000;
            this.voicedRms = Float.parseFloat(params.get("voiced_rms"));
            this.segmentFrames = Integer.parseInt(params.get("segment_ms")) / Integer.parseInt(params.get("frame_ms"));
            this.gapFrames = Integer.parseInt(params.get("gap_ms")) / Integer.parseInt(params.get("frame_ms"));
        }
    }

    private static final class Stream {
        final Recognizer recognizer;
        float[] samples = new float[0];
        String text = "";

        Stream(Recognizer recognizer) {
            this.recognizer = recognizer;
        }
    }

    private static long register(Object object) {
        long handle = nextHandle.getAndIncrement();
        handles.put(handle, object);
        return handle;
    }

    private static <T> T lookup(long handle, Class<T> type) {
        Object object = handles.get(handle);
        if (!type.isInstance(object)) {
            throw new IllegalStateException("No " + type.getSimpleName() + " for handle " + handle);
        }
        return type.cast(object);
    }

    public static float[] pcm16ToFloat(short[] pcm, int count) {
        float[] samples = new float[count];
        for (int i = 0; i < count; i++) samples[i] = pcm[i] / 32768.0f;
        return samples;
    }

    private static float rms(float[] samples, int from, int to) {
        if (to <= from) return 0.0f;
        double sum = 0.0;
        for (int i = from; i < to; i++) sum += samples[i] * samples[i];
        return (float) Math.sqrt(sum / (to - from));
    }

    public static long createVad() {
        return register(new Vad());
    }

    public static int acceptVadSamples(long handle, float[] samples) {
        Vad vad = lookup(handle, Vad.class);
        vad.rms = rms(samples, 0, samples.length);
        if (vad.rms >= VAD_SPEECH_RMS) {
            vad.silentSamples = 0;
            if (!vad.speaking) {
                vad.speaking = true;
                return 1;
            }
            return 0;
        }
        if (vad.speaking) {
            vad.silentSamples += samples.length;
            if (vad.silentSamples >= VAD_TRAILING_SILENCE_SAMPLES) {
                vad.speaking = false;
                vad.silentSamples = 0;
                return 2;
            }
        }
        return 0;
    }

    public static float currentRms(long handle) {
        return lookup(handle, Vad.class).rms;
    }

    public static void destroyVad(long handle) {
        handles.remove(handle);
    }

    private static Map<String, String> readModel(String path) throws IOException {
        Map<String, String> params = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0) continue;
                params.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        if (!MODEL_FORMAT.equals(params.get("format"))) throw new IOException(path + " is not a model file");
        return params;
    }

    // Tokens files hold "token id" lines; tokens in angle brackets (<blk>, <unk>, ...) are not words.
    private static List<String> readTokens(String path) throws IOException {
        List<String> words = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length != 2 || parts[0].startsWith("<")) continue;
                words.add(parts[0]);
            }
        }
        if (words.isEmpty()) throw new IOException(path + " holds no tokens");
        return words;
    }

    /** Returns 0 when a model file is missing or unreadable, as the engine's loader fails. */
    public static long createOfflineRecognizer(
        String model,
        String tokens,
        String language,
        int threads,
        String engine,
        String optionalModel
    ) {
        try {
            Map<String, String> params = readModel(model);
            if (optionalModel != null) readModel(optionalModel);
            return register(new Recognizer(readTokens(tokens), params));
        } catch (IOException | RuntimeException e) {
            return 0L;
        }
    }

    public static void destroyOfflineRecognizer(long handle) {
        handles.remove(handle);
    }

    public static long createOfflineStream(long recognizer) {
        return register(new Stream(lookup(recognizer, Recognizer.class)));
    }

    public static void acceptWaveform(long handle, float[] samples) {
        Stream stream = lookup(handle, Stream.class);
        float[] joined = new float[stream.samples.length + samples.length];
        System.arraycopy(stream.samples, 0, joined, 0, stream.samples.length);
        System.arraycopy(samples, 0, joined, stream.samples.length, samples.length);
        stream.samples = joined;
    }

    public static void decodeStream(long recognizerHandle, long streamHandle) {
        Recognizer recognizer = lookup(recognizerHandle, Recognizer.class);
        Stream stream = lookup(streamHandle, Stream.class);
        float[] samples = stream.samples;
        int frames = samples.length / recognizer.frameSamples;
        StringBuilder text = new StringBuilder();
        String previous = null;
        int segmentStart = -1;
        int voicedFrames = 0;
        int quietFrames = 0;
        for (int frame = 0; frame <= frames; frame++) {
            boolean voiced = frame < frames && rms(samples, frame * recognizer.frameSamples,
                (frame + 1) * recognizer.frameSamples) >= recognizer.voicedRms;
            if (voiced) {
                if (segmentStart < 0) segmentStart = frame;
                voicedFrames++;
                quietFrames = 0;
            } else if (segmentStart >= 0) {
                quietFrames++;
            }
            boolean pause = quietFrames >= recognizer.gapFrames || frame == frames;
            if (segmentStart >= 0 && (voicedFrames >= recognizer.segmentFrames || pause)) {
                int end = (frame + 1 - quietFrames) * recognizer.frameSamples;
                String word = wordFor(recognizer, samples, segmentStart * recognizer.frameSamples,
                    Math.min(end, samples.length), voicedFrames);
                // Repeated words collapse, as a CTC decoder merges repeated tokens.
                if (!word.equals(previous)) {
                    if (text.length() > 0) text.append(' ');
                    text.append(word);
                }
                previous = word;
                segmentStart = -1;
                voicedFrames = 0;
                quietFrames = 0;
            }
        }
        stream.text = text.toString();
    }

    private static String wordFor(Recognizer recognizer, float[] samples, int from, int to, int voicedFrames) {
        int crossings = 0;
        for (int i = from + 1; i < to; i++) {
            if ((samples[i - 1] < 0.0f) != (samples[i] < 0.0f)) crossings++;
        }
        // Crossings per millisecond roughly follow the pitch and the hiss of the segment.
        int pitch = crossings * SAMPLE_RATE / 1000 / Math.max(1, to - from);
        int loudness = (int) Math.floor(-Math.log(Math.max(rms(samples, from, to), 1e-4f)) * 2.0);
        int index = Math.floorMod(pitch * 31 + loudness * 7 + voicedFrames, recognizer.words.size());
        return recognizer.words.get(index);
    }

    public static String getResultText(long handle) {
        return lookup(handle, Stream.class).text;
    }

    public static void destroyOfflineStream(long handle) {
        handles.remove(handle);
    }
}
