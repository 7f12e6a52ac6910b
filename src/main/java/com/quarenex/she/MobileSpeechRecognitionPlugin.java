/*
 * Exposes offline speech recognition to a Capacitor web layer. JavaScript calls check asset
 * availability, warm up a recognizer, run a silence probe, and start, stop or abort microphone
 * sessions; results come back as speechState, finalResult, recognitionError and recognitionEnd
 * events. All native work runs on one single-thread worker, which lazily copies the bundled model
 * from APK assets into app storage, verifies it, and caches recognizers by model and language. A
 * session records 16 kHz mono PCM in 20 ms frames, feeds it to a VAD, and decodes the buffered
 * utterance at most once, when speech ends, the buffer reaches 20 seconds, or the caller stops.
 * State shared between caller threads and the worker sits under stateLock and is tagged with a
 * session counter, so a superseded session cannot change or emit for the current one.
 */
package com.quarenex.she;

import android.Manifest;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "MobileSpeechRecognition",
    permissions = {
        @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone")
    }
)
public class MobileSpeechRecognitionPlugin extends Plugin {
    private static final String TAG = "MobileSpeechRecognition";
    private static final String MICROPHONE_PERMISSION = "microphone";
    private static final String ENGINE = "sherpa-onnx-offline";

    // Numeric codes sent with recognitionError events: 1 goes with the audio-capture error and 2
    // with the aborted error.
    private static final int ERROR_AUDIO_CAPTURE = 1;
    private static final int ERROR_ABORTED = 2;

    // Capture format is 16 kHz mono read in 20 ms frames, so each read asks for 16000 * 20 / 1000
    // = 320 samples.
    private static final int SAMPLE_RATE = 16000;
    private static final int CAPTURE_FRAME_MS = 20;

    // Caps on buffered audio in seconds; captureLoop turns them into sample counts, 320000 for one
    // utterance and 16000 for the audio kept before speech starts.
    private static final int MAX_UTTERANCE_SECONDS = 20;
    private static final int PRE_SPEECH_BUFFER_SECONDS = 1;

    private static final String MODEL_NAME = "sherpa-onnx-sense-voice-funasr-nano-int8-2025-12-17";
    // Model used by prepare and probe; start picks its own spec from the requested language
    // instead.
    private static final ModelSpec DEFAULT_SPEC = ModelSpec.defaultSpec();
    private static final String ASR_ASSET_DIR =
        "sherpa-asr/" + MODEL_NAME;

    // Guards activeSession, starting, listening, endSent, stopMode and audioRecord, which both
    // plugin-call threads and the worker thread read and write.
    private final Object stateLock = new Object();
    // Single worker thread: every recognizer creation, model copy, decode and capture loop runs
    // here in submission order, so a running capture loop holds back any queued prepare, probe or
    // start task until its session ends.
    private ExecutorService worker;

    // Recognizers cached under "modelId|language"; only worker-thread code touches this map, so
    // the plain HashMap is not locked.
    private final Map<String, NativeHandle> recognizers = new HashMap<>();
    // Spec and directory of the model most recently set up by ensureModelDir; verifyModelBundle
    // and ensureRecognizer read them right after that call, so the two must stay in step.
    private ModelSpec currentSpec = DEFAULT_SPEC;
    private File modelDir;

    private AudioRecord audioRecord;
    // Incremented for each accepted start; a worker task or capture loop holding an older number
    // finds itself superseded in every session check.
    private int activeSession = 0;
    private boolean starting = false;
    private boolean listening = false;
    // True whenever no session may send events; it starts true so nothing is emitted before the
    // first session, and finishSession or a failed start sets it back.
    private boolean endSent = true;
    // NONE while a session may keep capturing; STOP ends it with a possible final transcript, and
    // ABORT ends it with an aborted error.
    private StopMode stopMode = StopMode.NONE;

    // No native engine is created here; only the worker and an initial model directory are set up,
    // and the first prepare or start builds the recognizer.
    @Override
    public void load() {
        worker = Executors.newSingleThreadExecutor(MobileSpeechRecognitionPlugin::createWorkerThread);
        modelDir = new File(getContext().getFilesDir(), ASR_ASSET_DIR);
        Log.i(
            TAG,
            "Sherpa-ONNX mobile ASR ready for lazy initialization " +
            "(default bundle f1d6517a1ba89293831747af41f7849bab06497c85721ad96b0d2e339c29a073)"
        );
    }

    @Override
    public void handleOnDestroy() {
        // Aborting first lets a running capture loop exit; closeRecognizers is queued behind it,
        // and shutdown still lets already queued tasks run before the worker stops.
        requestStop(StopMode.ABORT);
        if (worker != null) {
            worker.execute(this::closeRecognizers);
            worker.shutdown();
        }
        super.handleOnDestroy();
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        result.put("ok", true);
        // Checks the default bundle plus the whisper-tiny files, not the spec that a later start
        // call may choose.
        result.put("available", assetsAvailable());
        result.put("engine", ENGINE);
        result.put("model", MODEL_NAME);
        result.put("permission", getPermissionState(MICROPHONE_PERMISSION).toString());
        call.resolve(result);
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        // The asset check runs on the calling thread so a missing bundle rejects at once; building
        // the recognizer may copy and verify model files, so it is queued on the worker.
        if (!assetsAvailable()) {
            call.reject(
                "Bundled Sherpa-ONNX ASR assets are unavailable",
                "SPEECH_RECOGNITION_UNAVAILABLE",
                (Exception) null
            );
            return;
        }
        worker.execute(() -> {
            try {
                ensureRecognizer(DEFAULT_SPEC);
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("ready", true);
                result.put("engine", ENGINE);
                result.put("model", MODEL_NAME);
                call.resolve(result);
            } catch (Exception e) {
                Log.e(TAG, "Unable to prepare Sherpa-ONNX ASR", e);
                call.reject(
                    "Unable to prepare on-device speech recognition",
                    "SPEECH_RECOGNITION_PREPARE_FAILED",
                    e
                );
            }
        });
    }

    @PluginMethod
    public void probe(PluginCall call) {
        worker.execute(() -> {
            JSONArray results = new JSONArray();
            try {
                NativeHandle recognizer = ensureRecognizer(DEFAULT_SPEC);
                // Every probe case runs on the same cached default recognizer; the results go to a
                // file through SpeechModels, and only its path and the case count are returned.
                for (ProbeCase probeCase : ProbeCases.all) {
                    results.put(runProbeCase(recognizer, probeCase));
                }
                File metrics = SpeechModels.writeProbeResult(getContext(), results);
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("path", metrics.getAbsolutePath());
                result.put("cases", results.length());
                call.resolve(result);
            } catch (Exception e) {
                Log.e(TAG, "Unable to capture ASR speech probe", e);
                call.reject("Unable to capture ASR speech probe", "ASR_PROBE_FAILED", e);
            }
        });
    }

    @PluginMethod
    public void start(PluginCall call) {
        String requestedLanguage = call.getString("language", null);
        if (requestedLanguage != null) {
            String normalized = requestedLanguage.toLowerCase(Locale.ROOT);
            // These two language tags are rejected before any asset or permission work is done.
            if ("ceb-ph".equals(normalized) || "crs-sc".equals(normalized)) {
                call.reject(
                    "Offline speech recognition is unavailable for this language",
                    "ASR_LANGUAGE_UNSUPPORTED",
                    (Exception) null
                );
                return;
            }
        }
        ModelSpec spec = SpeechModels.specForLanguage(requestedLanguage);
        String modelId = spec.modelId;
        Log.i(
            TAG,
            "Recognition start requested; language=" +
            call.getString("language", null) +
            ", model=" +
            modelId +
            ", microphone permission=" +
            getPermissionState(MICROPHONE_PERMISSION)
        );

        if (!assetsAvailable(spec)) {
            Log.e(TAG, "Bundled ASR assets are unavailable for " + modelId);
            call.reject(
                "Bundled Sherpa-ONNX ASR assets are unavailable",
                "SPEECH_RECOGNITION_UNAVAILABLE",
                (Exception) null
            );
            return;
        }

        // Without the microphone grant the call is parked and resumed in
        // microphonePermissionCallback with the same call object.
        if (getPermissionState(MICROPHONE_PERMISSION) != PermissionState.GRANTED) {
            requestPermissionForAlias(MICROPHONE_PERMISSION, call, "microphonePermissionCallback");
            return;
        }
        startRecognition(call, spec);
    }

    @PermissionCallback
    public void microphonePermissionCallback(PluginCall call) {
        // On a grant, the spec is derived again from the call's language option and recognition
        // starts directly.
        if (getPermissionState(MICROPHONE_PERMISSION) != PermissionState.GRANTED) {
            call.reject("Microphone permission was denied", "MICROPHONE_PERMISSION_DENIED", (Exception) null);
            return;
        }
        startRecognition(call, SpeechModels.specForLanguage(call.getString("language", null)));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The reply's listening field carries requestStop's result: true when a session was
        // starting or active and has now been told to stop, false when nothing was running.
        boolean stopped = requestStop(StopMode.STOP);
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("listening", stopped);
        call.resolve(result);
    }

    @PluginMethod
    public void abort(PluginCall call) {
        // Abort always reports not listening, even when no session was active.
        requestStop(StopMode.ABORT);
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("listening", false);
        call.resolve(result);
    }

    private void startRecognition(PluginCall call, ModelSpec spec) {
        final int session;
        // Only one session may be starting or listening; the busy check and the reset of
        // per-session flags happen in one locked step, so two concurrent starts cannot both pass.
        synchronized (stateLock) {
            if (starting || listening) {
                call.reject(
                    "Speech recognition is already active",
                    "SPEECH_RECOGNITION_BUSY",
                    (Exception) null
                );
                return;
            }
            // For example, if the previous session was 3 this one becomes 4, and any late work
            // still tagged 3 then fails every session check.
            session = ++activeSession;
            starting = true;
            listening = false;
            endSent = false;
            stopMode = StopMode.NONE;
        }

        worker.execute(() -> {
            AudioRecord nextRecord = null;
            try {
                // May copy and verify model files on first use of this spec, so it runs before the
                // microphone opens.
                NativeHandle recognizer = ensureRecognizer(spec);
                nextRecord = createAudioRecord();
                nextRecord.startRecording();
                if (nextRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IOException("Android AudioRecord did not enter the recording state");
                }

                // A stop, an abort or a newer start may have arrived while the recognizer or
                // recorder was being prepared; in that case the recorder is released and the call
                // rejected as cancelled.
                synchronized (stateLock) {
                    if (session != activeSession || stopMode != StopMode.NONE) {
                        throw new StartCancelledException();
                    }
                    audioRecord = nextRecord;
                    // The capture loop owns the recorder from here on.
                    nextRecord = null;
                    starting = false;
                    listening = true;
                }

                // The start call resolves before capture begins; everything after this point is
                // reported through events sent from the worker thread.
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("listening", true);
                result.put("engine", ENGINE);
                result.put("model", spec.modelId);
                call.resolve(result);

                Log.i(TAG, "Microphone capture started for session " + session);
                // Blocks the worker until the session ends.
                captureLoop(session, recognizer);
            } catch (StartCancelledException e) {
                // nextRecord is null once ownership passed to audioRecord, so only a recorder that
                // never reached the capture loop is released here.
                releaseAudioRecord(nextRecord);
                // clearFailedStart sets endSent, so a failed start produces the rejection but no
                // recognitionEnd event.
                clearFailedStart(session);
                call.reject("Speech recognition was cancelled", "SPEECH_RECOGNITION_ABORTED", (Exception) null);
            } catch (Exception e) {
                Log.e(TAG, "Unable to start Sherpa-ONNX ASR", e);
                releaseAudioRecord(nextRecord);
                clearFailedStart(session);
                call.reject(
                    "Unable to start on-device speech recognition",
                    "SPEECH_RECOGNITION_START_FAILED",
                    e
                );
            }
        });
    }

    private static Thread createWorkerThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "she-sherpa-asr");
        // Daemon, so the worker never keeps the process alive on its own.
        thread.setDaemon(true);
        return thread;
    }

    // Runs one session on the worker: it reads frames, keeps a rolling pre-speech buffer, and
    // decodes at most one segment, ending on a VAD endpoint, the 20 second cap, a stop, an abort
    // or an error. The finally block sends the single outcome event, releases the recorder and
    // ends the session, in that order.
    private void captureLoop(int session, NativeHandle recognizer) {
        AudioRecord record;
        synchronized (stateLock) {
            if (session != activeSession || audioRecord == null) return;
            record = audioRecord;
        }

        int frameSamples = SAMPLE_RATE * CAPTURE_FRAME_MS / 1000;
        int maxSamples = SAMPLE_RATE * MAX_UTTERANCE_SECONDS;
        int preSpeechSamples = SAMPLE_RATE * PRE_SPEECH_BUFFER_SECONDS;
        short[] pcm = new short[frameSamples];
        // Each chunk is one frame converted to float; bufferedSamples is the sum of their lengths
        // and is the count decodeSegment copies.
        ArrayList<float[]> chunks = new ArrayList<>();

        boolean speech = false;
        int bufferedSamples = 0;
        // finalText, captureError and terminalReason are read by the finally block to choose the
        // outcome event and the recognitionEnd reason.
        String finalText = "";
        String captureError = null;
        String terminalReason = "result";

        try {
            long vad = SheSpeechCore.createVad();
            // A zero VAD handle ends capture with an Error, which passes the Exception catch
            // below; the finally block still releases the recorder and sends recognitionEnd.
            if (vad == 0L) {
                throw new OutOfMemoryError("Unable to allocate speech VAD state");
            }
            try {
                emitSpeechState(session, "listening", 0.0f);
                while (shouldCapture(session)) {
                    int read = record.read(pcm, 0, pcm.length);
                    // Re-checked after the blocking read so audio read after a stop or abort is
                    // not processed.
                    if (!shouldCapture(session)) break;
                    // A zero or negative read count, which is how AudioRecord reports errors, ends
                    // the session with an audio-capture error.
                    if (read <= 0) {
                        captureError = "Android microphone read failed: " + read;
                        terminalReason = "error";
                        break;
                    }

                    float[] samples = SheSpeechCore.pcm16ToFloat(pcm, read);
                    chunks.add(samples);
                    bufferedSamples += samples.length;
                    if (vad == 0L) {
                        throw new IllegalStateException("VAD state is closed");
                    }
                    int vadState = SheSpeechCore.acceptVadSamples(vad, samples);
                    if (vad == 0L) {
                        throw new IllegalStateException("VAD state is closed");
                    }
                    float rms = SheSpeechCore.currentRms(vad);

                    // VAD state 1 marks the start of speech, 2 its end.
                    if (vadState == 1) {
                        // speech_start is sent once per utterance even if the VAD reports state 1
                        // on several frames.
                        if (!speech) {
                            speech = true;
                            emitSpeechState(session, "speech_start", rms);
                        }
                    } else if (vadState == 2) {
                        speech = false;
                        emitSpeechState(session, "speech_end", rms);
                        // The whole buffer, including up to a second of lead-in audio, is decoded;
                        // marking STOP then ends capture after this one utterance.
                        finalText = decodeSegment(chunks, bufferedSamples, recognizer);
                        chunks.clear();
                        bufferedSamples = 0;
                        markStopAfterEndpoint(session);
                        break;
                    }

                    // Before speech, the oldest frames are dropped until at most one second
                    // remains: at 51 frames (16320 samples) one 320-sample frame is removed,
                    // leaving 16000.
                    if (!speech) {
                        while (bufferedSamples > preSpeechSamples && !chunks.isEmpty()) {
                            bufferedSamples -= chunks.remove(0).length;
                        }
                    }

                    // The cap forces a decode at 320000 samples, which is 1000 frames of 320,
                    // whether or not the VAD has ended speech.
                    if (bufferedSamples >= maxSamples) {
                        finalText = decodeSegment(chunks, bufferedSamples, recognizer);
                        chunks.clear();
                        bufferedSamples = 0;
                        if (speech) {
                            speech = false;
                            emitSpeechState(session, "speech_end", rms);
                        }
                        markStopAfterEndpoint(session);
                        break;
                    }
                }

                // A user stop in mid-speech still decodes what was buffered; an abort, an endpoint
                // that was already decoded, or a stop during silence gives no transcript.
                if (
                    getStopMode(session) == StopMode.STOP &&
                    finalText.isEmpty() &&
                    speech &&
                    bufferedSamples > 0
                ) {
                    finalText = decodeSegment(chunks, bufferedSamples, recognizer);
                }
            } catch (Throwable e) {
                if (vad != 0L) {
                    try {
                        SheSpeechCore.destroyVad(vad);
                    } catch (Throwable suppressed) {
                        e.addSuppressed(suppressed);
                    }
                }
                throw e;
            }
            if (vad != 0L) {
                SheSpeechCore.destroyVad(vad);
            }
        } catch (Exception e) {
            // Failures while a stop or abort is pending are not turned into capture errors; the
            // stop mode decides the outcome instead.
            if (getStopMode(session) == StopMode.NONE) {
                captureError = e.getMessage();
                if (captureError == null || captureError.isEmpty()) captureError = e.toString();
                terminalReason = "error";
                Log.e(TAG, "Sherpa-ONNX ASR capture failed", e);
            }
        } finally {
            // Closes an open utterance so listeners never see a speech_start without a matching
            // speech_end.
            if (speech) emitSpeechState(session, "speech_end", 0.0f);

            // One outcome event is chosen: abort wins over a capture error, which wins over a
            // transcript; a session superseded by a newer start counts as aborted here, but
            // canEmit suppresses its events.
            if (getStopMode(session) == StopMode.ABORT) {
                emitError(session, ERROR_ABORTED, "aborted");
                terminalReason = "aborted";
            } else if (captureError != null) {
                emitError(session, ERROR_AUDIO_CAPTURE, "audio-capture");
            } else if (!finalText.isEmpty()) {
                emitTranscript(session, "finalResult", finalText);
            }
            // Events have to go out before finishSession, because it sets endSent and canEmit
            // would then drop them.
            releaseCapture(session, record);
            finishSession(session, terminalReason);
        }
    }

    // Joins up to sampleCount samples from the chunks into one array, runs them through a fresh
    // offline stream on the given recognizer, and returns the trimmed text. Any failure is logged
    // and yields an empty string, so the session ends without a transcript rather than with an
    // error.
    private String decodeSegment(List<float[]> chunks, int sampleCount, NativeHandle recognizer) {
        if (sampleCount <= 0 || recognizer == null) return "";
        float[] samples = new float[sampleCount];
        int copied = 0;
        for (float[] chunk : chunks) {
            // Copying stops at sampleCount even if the chunks hold more samples.
            int toCopy = Math.min(chunk.length, sampleCount - copied);
            if (toCopy <= 0) break;
            System.arraycopy(chunk, 0, samples, copied, toCopy);
            copied += toCopy;
        }
        if (copied == 0) return "";
        try {
            long recognizerHandle = recognizer.handle;
            if (recognizerHandle == 0L) {
                throw new IllegalStateException("Offline ASR recognizer is closed");
            }
            long stream = SheSpeechCore.createOfflineStream(recognizerHandle);
            if (stream == 0L) {
                throw new IllegalStateException("Unable to initialize offline ASR stream");
            }
            String text;
            try {
                if (stream == 0L) {
                    throw new IllegalStateException("Offline ASR stream is closed");
                }
                SheSpeechCore.acceptWaveform(stream, samples);
                long activeRecognizer = recognizer.handle;
                if (activeRecognizer == 0L) {
                    throw new IllegalStateException("Offline ASR recognizer is closed");
                }
                if (stream == 0L) {
                    throw new IllegalStateException("Offline ASR stream is closed");
                }
                SheSpeechCore.decodeStream(activeRecognizer, stream);
                if (stream == 0L) {
                    throw new IllegalStateException("Offline ASR stream is closed");
                }
                text = normalizeText(SheSpeechCore.getResultText(stream));
            } catch (Throwable e) {
                if (stream != 0L) {
                    try {
                        SheSpeechCore.destroyOfflineStream(stream);
                    } catch (Throwable suppressed) {
                        e.addSuppressed(suppressed);
                    }
                }
                throw e;
            }
            if (stream != 0L) {
                SheSpeechCore.destroyOfflineStream(stream);
            }
            return text;
        } catch (Exception e) {
            Log.e(TAG, "Offline ASR decode failed", e);
            return "";
        }
    }

    // Uses the VOICE_RECOGNITION source at 16 kHz mono 16-bit; the buffer is twice Android's
    // minimum but at least 8000 bytes, so a 1280-byte minimum gives 8000 and a 6400-byte minimum
    // gives 12800.
    private AudioRecord createAudioRecord() throws IOException {
        int minimum = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        );
        if (minimum <= 0) {
            throw new IOException("Android reported an invalid microphone buffer size");
        }
        AudioFormat format = new AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build();
        AudioRecord record = new AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .setAudioFormat(format)
            .setBufferSizeInBytes(Math.max(minimum * 2, 8_000))
            .build();
        // A recorder that failed to initialise is released here, so the caller never holds one.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException("Android could not initialize the microphone");
        }
        return record;
    }

    // Returns the cached recognizer for this model and language, otherwise prepares the model
    // files and creates one. It must run on the worker, the only thread that touches recognizers,
    // modelDir and currentSpec.
    private NativeHandle ensureRecognizer(ModelSpec spec) throws IOException {
        String modelId = spec.modelId;
        String engine = spec.engine;
        String language = spec.language;
        String cacheKey = modelId + "|" + language;
        NativeHandle existing = recognizers.get(cacheKey);
        if (existing != null) return existing;

        ensureModelDir(spec);
        // modelDir was just reset by ensureModelDir to this spec's directory.
        File root = modelDir;
        String model = new File(root, spec.modelFile).getAbsolutePath();
        String tokens = new File(root, spec.tokensFile).getAbsolutePath();
        // The thread count is the core count clamped to 1..4: 8 cores give 4 and 2 cores give 2.
        int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
        // A spec without an optional file passes null to the native call.
        String optionalPath = spec.optionalFile == null
            ? null
            : new File(root, spec.optionalFile).getAbsolutePath();

        Log.i(
            "AndroidSherpaBackend",
            "Initializing offline ASR model: " + modelId + " (engine=" + engine +
            ", language=" + language + ")"
        );
        NativeHandle recognizer = new NativeHandle();
        recognizer.handle = SheSpeechCore.createOfflineRecognizer(model, tokens, language, threads, engine, optionalPath);
        // A zero handle means creation failed; nothing is cached, so the next call tries again.
        if (recognizer.handle == 0) {
            throw new IllegalStateException("Unable to initialize offline Speech Core ASR");
        }
        recognizers.put(modelId + "|" + language, recognizer);
        Log.i(TAG, "Sherpa-ONNX offline ASR initialized: " + modelId + " (language=" + language + ")");
        return recognizer;
    }

    // Runs on the worker; each handle is closed on its own, so one failing close does not leave
    // the rest open.
    private void closeRecognizers() {
        for (NativeHandle recognizer : recognizers.values()) {
            try {
                recognizer.close();
            } catch (Throwable ignored) {
            }
        }
        recognizers.clear();
    }

    private boolean assetsAvailable() {
        AssetManager assets = getContext().getAssets();
        if (!SpeechModels.hasBundledAssets(assets, ModelSpec.defaultSpec())) {
            return false;
        }
        // The whisper-tiny bundle files must be present as well.
        for (String file : SpeechModels.WHISPER_TINY_FILES) {
            // Each file is only opened and closed to show it exists; a failed open means the
            // bundle is incomplete.
            try {
                InputStream stream = assets.open(
                    "sherpa-asr/sherpa-onnx-whisper-tiny/" + file,
                    AssetManager.ACCESS_STREAMING
                );
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    private boolean assetsAvailable(ModelSpec spec) {
        AssetManager assets = getContext().getAssets();
        return SpeechModels.hasBundledAssets(assets, spec);
    }

    // Copies the spec's bundle from assets into app storage unless a ready marker and every listed
    // file are present and pass verification. The marker is written only after a successful copy
    // and verification, so an interrupted copy is redone on the next call.
    private void ensureModelDir(ModelSpec spec) throws IOException {
        // Sets the shared currentSpec and modelDir that verifyModelBundle and ensureRecognizer
        // read next.
        currentSpec = spec;
        modelDir = new File(
            getContext().getFilesDir(),
            "sherpa-asr/" + spec.modelId
        );
        // The marker's name carries this stamp, so a spec with a different version looks for a
        // different marker and gets a fresh copy.
        String stamp = "1.13.1-" + spec.version;
        File marker = new File(modelDir, ".sherpa-" + stamp + "-ready");
        boolean complete = true;
        for (String file : spec.files) complete &= new File(modelDir, file).isFile();
        if (marker.isFile() && complete) {
            try {
                verifyModelBundle();
                return;
            } catch (IOException e) {
                Log.w(TAG, "Stored ASR model failed verification; recopying bundled assets", e);
                deleteRecursively(modelDir);
            }
        }

        // Always starts from an empty directory so files left from an older bundle do not remain.
        deleteRecursively(modelDir);
        if (spec.modelId.equals(MODEL_NAME)) {
            copyAssetTree(ASR_ASSET_DIR, modelDir);
        } else {
            copyAssetTree("sherpa-asr/" + spec.modelId, modelDir);
        }
        verifyModelBundle();
        try (FileOutputStream out = new FileOutputStream(marker, false)) {
            out.write(stamp.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void verifyModelBundle() throws IOException {
        // The TreeMap hands the files over sorted by key.
        Map<String, File> files = new TreeMap<>();
        for (String file : currentSpec.files) {
            files.put("models/asr/" + currentSpec.modelId + "/" + file, new File(modelDir, file));
        }
        try {
            SpeechModels.verifyBundle(currentSpec.version, files);
        } catch (IOException e) {
            deleteRecursively(modelDir);
            throw e;
        }
    }

    // An asset path that lists no children is treated as a file and streamed to destination;
    // otherwise each of its entries is copied recursively.
    private void copyAssetTree(String assetPath, File destination) throws IOException {
        AssetManager assets = getContext().getAssets();
        String[] children = assets.list(assetPath);
        if (children == null || children.length == 0) {
            File parent = destination.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (
                InputStream input = assets.open(assetPath);
                FileOutputStream output = new FileOutputStream(destination, false)
            ) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (read > 0) output.write(buffer, 0, read);
                }
            }
            return;
        }
        destination.mkdirs();
        for (String child : children) {
            copyAssetTree(assetPath + "/" + child, new File(destination, child));
        }
    }

    // Deletes depth-first; a file that cannot be deleted and still exists raises an IOException,
    // so the caller never copies over a half-cleared directory.
    private void deleteRecursively(File file) throws IOException {
        if (!file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Unable to replace stale speech model asset " + file);
        }
    }

    // Records the stop mode and clears listening under the lock, then stops the recorder outside
    // it. It returns false and changes nothing when no session is starting, listening or holding a
    // recorder.
    private boolean requestStop(StopMode mode) {
        AudioRecord toStop;
        synchronized (stateLock) {
            if (!starting && !listening && audioRecord == null) return false;
            stopMode = mode;
            listening = false;
            toStop = audioRecord;
        }
        // During a start audioRecord is still null, so only the mode is set; startRecognition then
        // sees it and cancels.
        if (toStop != null) {
            try {
                toStop.stop();
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    private boolean shouldCapture(int session) {
        synchronized (stateLock) {
            return session == activeSession && listening && stopMode == StopMode.NONE;
        }
    }

    private boolean canEmit(int session) {
        synchronized (stateLock) {
            return session == activeSession && !endSent;
        }
    }

    // A superseded session reads as ABORT, so its loop stops and never reports a result.
    private StopMode getStopMode(int session) {
        synchronized (stateLock) {
            return session == activeSession ? stopMode : StopMode.ABORT;
        }
    }

    // Only a current session that has not been stopped is switched to STOP, so an endpoint never
    // overrides a user's abort.
    private void markStopAfterEndpoint(int session) {
        synchronized (stateLock) {
            if (session == activeSession && stopMode == StopMode.NONE) {
                stopMode = StopMode.STOP;
                listening = false;
            }
        }
    }

    private void releaseCapture(int session, AudioRecord record) {
        releaseAudioRecord(record);
        synchronized (stateLock) {
            if (session == activeSession) {
                // Clears the shared recorder only if it is still this session's recorder.
                if (audioRecord == record) audioRecord = null;
            }
        }
    }

    private void clearFailedStart(int session) {
        synchronized (stateLock) {
            if (session != activeSession) return;
            starting = false;
            listening = false;
            endSent = true;
            stopMode = StopMode.NONE;
            audioRecord = null;
        }
    }

    // Runs at most once per session: the first call sets endSent, resets the flags and sends
    // recognitionEnd; later calls and stale sessions do nothing.
    private void finishSession(int session, String reason) {
        synchronized (stateLock) {
            if (session != activeSession || endSent) return;
            endSent = true;
            starting = false;
            listening = false;
            stopMode = StopMode.NONE;
        }
        JSObject event = new JSObject();
        event.put("reason", reason);
        notifyListeners("recognitionEnd", event);
        Log.i(TAG, "recognitionEnd [session " + session + "]: " + reason);
    }

    private void releaseAudioRecord(AudioRecord record) {
        if (record == null) return;
        try {
            // Only a recorder that is recording gets stopped before release; a failing stop is
            // ignored so the release still happens.
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop();
            }
        } catch (Exception ignored) {
        }
        record.release();
    }

    private void emitSpeechState(int session, String state, float rms) {
        if (!canEmit(session)) return;
        Log.i(TAG, "speechState [session " + session + "]: " + state + " rms=" + rms);
        JSObject event = new JSObject();
        event.put("state", state);
        // The level is rms divided by 0.08 and capped at 1: rms 0.04 gives 0.5 and rms 0.1 gives
        // 1.
        event.put("level", Math.min(1.0f, rms / 0.08f));
        notifyListeners("speechState", event);
    }

    private void emitTranscript(int session, String event, String text) {
        // Empty text never produces a finalResult event.
        if (!canEmit(session) || text.isEmpty()) return;
        Log.i(TAG, event + " [session " + session + "]: " + text);
        JSObject payload = new JSObject();
        payload.put("text", text);
        notifyListeners(event, payload);
    }

    private void emitError(int session, int code, String error) {
        if (!canEmit(session)) return;
        Log.w(TAG, "recognitionError [session " + session + "]: " + error + " (" + code + ")");
        JSObject event = new JSObject();
        event.put("error", error);
        event.put("code", code);
        notifyListeners("recognitionError", event);
    }

    private String normalizeText(String text) {
        return text == null ? "" : text.trim();
    }

    // Feeds one second of silence (16000 zero samples) to a fresh stream and passes only when the
    // trimmed transcript is empty; any other text is marked ASR_UNEXPECTED_TRANSCRIPT, and an
    // exception during inference is marked ASR_INFERENCE_FAILED.
    private JSONObject runProbeCase(
        NativeHandle recognizer,
        ProbeCase probeCase
    ) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", "asr-silence");
        result.put("kind", "asr");
        result.put("sampleRate", SAMPLE_RATE);
        try {
            long recognizerHandle = recognizer.handle;
            if (recognizerHandle == 0L) {
                throw new IllegalStateException("Offline ASR recognizer is closed");
            }
            long stream = SheSpeechCore.createOfflineStream(recognizerHandle);
            if (stream == 0L) {
                throw new IllegalStateException("Unable to initialize offline ASR stream");
            }
            try {
                float[] samples = new float[Math.max(1, SAMPLE_RATE)];
                if (stream == 0L) {
                    throw new IllegalStateException("Offline ASR stream is closed");
                }
                SheSpeechCore.acceptWaveform(stream, samples);
                long activeRecognizer = recognizer.handle;
                if (activeRecognizer == 0L) {
                    throw new IllegalStateException("Offline ASR recognizer is closed");
                }
                if (stream == 0L) {
                    throw new IllegalStateException("Offline ASR stream is closed");
                }
                SheSpeechCore.decodeStream(activeRecognizer, stream);
                if (stream == 0L) {
                    throw new IllegalStateException("Offline ASR stream is closed");
                }
                String text = normalizeText(SheSpeechCore.getResultText(stream));
                boolean ok = "".equals(text);
                result.put("ok", ok);
                result.put("code", ok ? JSONObject.NULL : "ASR_UNEXPECTED_TRANSCRIPT");
                result.put("text", text);
            } catch (Throwable e) {
                if (stream != 0L) {
                    try {
                        SheSpeechCore.destroyOfflineStream(stream);
                    } catch (Throwable suppressed) {
                        e.addSuppressed(suppressed);
                    }
                }
                throw e;
            }
            if (stream != 0L) {
                SheSpeechCore.destroyOfflineStream(stream);
            }
        } catch (Exception e) {
            result.put("ok", false);
            result.put("code", "ASR_INFERENCE_FAILED");
            result.put("text", "");
        }
        return result;
    }
}
