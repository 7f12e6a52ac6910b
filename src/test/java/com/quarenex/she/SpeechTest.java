/*
 * Exercises the speech plugin end to end through AppHarness: calls go out as JSON, answers and
 * events land in app.received, and SpeechHost decides what the microphone hears and when. setUp
 * registers four listeners and maps each returned callback id to its event name, so trace can
 * rebuild the event stream as "name:value" strings in arrival order. Most tests grant the
 * microphone up front or answer the host's permission dialog, pick a clip, start a session and
 * wait for recognitionEnd, comparing only the events after a remembered trace size.
 */
package com.quarenex.she;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private static final String P = "MobileSpeechRecognition";
    private static final String MODEL = "sherpa-onnx-sense-voice-funasr-nano-int8-2025-12-17";
    private static final String SPEECH = "src/test/resources/audio/speech.wav";
    private static final String SILENCE = "src/test/resources/audio/silence.wav";
    private static final String MIC = Manifest.permission.RECORD_AUDIO;

    private AppHarness app;
    /**
     * Maps the callback id that addListener returned to the event name it was registered for.
     */
    private final Map<String, String> eventNames = new HashMap<>();

    @Before
    public void setUp() {
        app = AppHarness.start();
        for (String name : new String[] { "speechState", "finalResult", "recognitionError", "recognitionEnd" }) {
            eventNames.put(app.send(P, "addListener", "{\"eventName\":\"" + name + "\"}"), name);
        }
        // Runs the main looper so the listener registrations are processed before any test sends a
        // call.
        app.idle();
    }

    /** The plugin's events so far, each as "event:state|text|error|reason". */
    private List<String> trace() {
        List<String> out = new ArrayList<>();
        // Other threads append to app.received, so it is read under its own monitor.
        synchronized (app.received) {
            for (JSONObject answer : app.received) {
                String name = eventNames.get(answer.optString("callbackId"));
                // Answers to ordinary calls carry ids that are not in the map and are skipped.
                if (name == null) continue;
                JSONObject d = answer.optJSONObject("data");
                // The first field present wins, in the order state, text, error, reason: a
                // finalResult with text "hi" becomes "finalResult:hi".
                out.add(name + ":" + d.optString("state", d.optString("text", d.optString("error", d.optString("reason")))));
            }
        }
        return out;
    }

    /** Waits for the next recognitionEnd and gives the events since the given count. */
    private List<String> awaitEnd(int from) {
        // Polls with a 15 s limit until a recognitionEnd shows up after index from, so ends of
        // earlier sessions are ignored.
        app.waitFor(() -> {
            List<String> all = trace();
            return all.subList(from, all.size()).stream().anyMatch(e -> e.startsWith("recognitionEnd"));
        }, 15000);
        List<String> all = trace();
        return all.subList(from, all.size());
    }

    private void awaitEvent(String event) {
        app.waitFor(() -> trace().contains(event), 10000);
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
    }

    /**
     * Asserts the call succeeded, printing the whole answer on failure, and returns its data
     * object.
     */
    private JSONObject ok(String method, String options) throws Exception {
        JSONObject answer = app.call(P, method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /**
     * Counterpart for calls expected to fail: returns the error code.
     */
    private String errorCode(String method, String options) throws Exception {
        JSONObject answer = app.call(P, method, options);
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    private List<String> tokens(String path) throws IOException {
        try (InputStream in = app.activity.getAssets().open(path)) {
            List<String> words = new ArrayList<>();
            // Each token-file line begins with the token followed by a space; only that first
            // field is kept.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) words.add(line.split(" ")[0]);
            return words;
        }
    }

    private static void assertWordsFrom(List<String> words, String text) {
        // Every space-separated word of the recognized text must be a model token, which checks
        // the output without pinning an exact transcript.
        assertFalse(text.isEmpty());
        for (String word : text.split(" ")) assertTrue(word + " in " + text, words.contains(word));
    }

    /** Starts a session on these samples (unpaced) and gives its final text ("" when none). */
    private String utter(String language, short[]... parts) throws Exception {
        // Concatenates the parts into one clip: 9600 soft samples, 3200 zeros and the speech give
        // a clip whose speech starts at sample 12800, 0.8 s in.
        int length = 0;
        for (short[] part : parts) length += part.length;
        short[] clip = new short[length];
        int at = 0;
        for (short[] part : parts) {
            System.arraycopy(part, 0, clip, at, part.length);
            at += part.length;
        }
        // Unpaced and not looped: the session gets the whole clip as fast as it reads, then
        // silence.
        SpeechHost.useClip(clip, false, false);
        // Only events after this index belong to the session started below.
        int from = trace().size();
        ok("start", "{\"language\":\"" + language + "\"}");
        for (String event : awaitEnd(from)) {
            if (event.startsWith("finalResult:")) return event.substring("finalResult:".length());
        }
        return "";
    }

    @Test
    public void isAvailableAndPrepareCopiesVerifiesAndRecopiesATamperedCopy() throws Exception {
        // Before any request the permission is reported as prompt.
        JSONObject available = ok("isAvailable", "{}");
        assertTrue(available.getBoolean("available"));
        assertEquals(MODEL, available.getString("model"));
        assertEquals("prompt", available.getString("permission"));

        assertTrue(ok("prepare", "{}").getBoolean("ready"));
        File dir = new File(app.activity.getFilesDir(), "sherpa-asr/" + MODEL);
        File tokens = new File(dir, "tokens.txt");
        // The ready marker is written next to the copied files once they are in place.
        assertTrue(new File(dir, ".sherpa-1.13.1-2025-12-17-ready").isFile());
        byte[] bundled = Files.readAllBytes(tokens.toPath());

        // Corrupts the copy and restarts the app, so prepare runs again and must notice the change
        // and restore the bundled bytes.
        Files.write(tokens.toPath(), "tampered 2\n".getBytes(StandardCharsets.UTF_8));
        app.controller.pause().stop().destroy();
        app = AppHarness.start();
        assertTrue(ok("prepare", "{}").getBoolean("ready"));
        assertArrayEquals(bundled, Files.readAllBytes(tokens.toPath()));
    }

    @Test
    public void startAsksForTheMicrophoneAndReportsTheUtterance() throws Exception {
        SpeechHost.useWav(SPEECH);
        // send returns the call id without waiting, since the answer only arrives after the
        // permission dialog is answered.
        String id = app.send(P, "start", "{\"language\":\"en-US\"}");
        app.answerPermission(MIC, true);
        assertTrue(app.awaitAnswer(id, 10000).getJSONObject("data").getBoolean("listening"));

        List<String> events = awaitEnd(0);
        // Expected order: listening, speech_start, speech_end, finalResult, recognitionEnd.
        assertEquals(5, events.size());
        assertEquals(Arrays.asList("speechState:listening", "speechState:speech_start", "speechState:speech_end"),
                events.subList(0, 3));
        assertTrue(events.get(3), events.get(3).startsWith("finalResult:"));
        // 12 is the length of "finalResult:".
        assertWordsFrom(tokens("sherpa-asr/" + MODEL + "/tokens.txt"), events.get(3).substring(12));
        assertEquals("recognitionEnd:result", events.get(4));
    }

    @Test
    public void stopMidSpeechDecodesWhatItHas() throws Exception {
        grant();
        // Looping paced speech never falls silent, so only stop can end the utterance.
        SpeechHost.useClip(SpeechHost.readWav(SPEECH), true, true);
        ok("start", "{}");
        awaitEvent("speechState:speech_start");
        // 8000 samples is half a second at 16 kHz, so some speech is buffered before stopping.
        app.waitFor(() -> SpeechHost.samplesRead > 8000, 5000);
        // stop answers listening true: the session is still decoding what it has and ends later
        // with a result.
        assertTrue(ok("stop", "{}").getBoolean("listening"));
        List<String> events = awaitEnd(0);
        assertEquals(5, events.size());
        assertEquals("speechState:speech_end", events.get(2));
        assertWordsFrom(tokens("sherpa-asr/" + MODEL + "/tokens.txt"), events.get(3).substring(12));
        assertEquals("recognitionEnd:result", events.get(4));
    }

    @Test
    public void abortEndsWithAnAbortedError() throws Exception {
        grant();
        SpeechHost.useClip(SpeechHost.readWav(SPEECH), true, true);
        ok("start", "{}");
        awaitEvent("speechState:speech_start");
        // abort answers listening false, and the session ends with an aborted error and no
        // finalResult.
        assertFalse(ok("abort", "{}").getBoolean("listening"));
        assertEquals(Arrays.asList("speechState:listening", "speechState:speech_start", "speechState:speech_end",
                "recognitionError:aborted", "recognitionEnd:aborted"), awaitEnd(0));
    }

    @Test
    public void deniedMicrophoneRejectsTheStartAndTheNextStartAsksAgain() throws Exception {
        String id = app.send(P, "start", "{}");
        app.answerPermission(MIC, false);
        assertEquals("MICROPHONE_PERMISSION_DENIED", app.awaitAnswer(id, 10000).getJSONObject("error").getString("code"));
        // After a denial isAvailable reports denied, yet the next start still shows the dialog.
        assertEquals("denied", ok("isAvailable", "{}").getString("permission"));

        SpeechHost.useWav(SPEECH);
        id = app.send(P, "start", "{}");
        app.answerPermission(MIC, true);
        assertTrue(app.awaitAnswer(id, 10000).getJSONObject("data").getBoolean("listening"));
        assertTrue(awaitEnd(0).contains("recognitionEnd:result"));
    }

    @Test
    public void unsupportedLanguageIsRejectedBeforeThePermission() throws Exception {
        assertEquals("ASR_LANGUAGE_UNSUPPORTED", errorCode("start", "{\"language\":\"ceb-PH\"}"));
        // No permission was requested, so the language check ran first.
        assertNull(shadowOf(app.activity).getLastRequestedPermission());
    }

    @Test
    public void secondStartWhileListeningIsBusy() throws Exception {
        grant();
        SpeechHost.useWav(SPEECH);
        ok("start", "{}");
        // The refused second start leaves the first session alone, and it still ends with a
        // result.
        assertEquals("SPEECH_RECOGNITION_BUSY", errorCode("start", "{}"));
        assertEquals("recognitionEnd:result", awaitEnd(0).get(4));
    }

    @Test
    public void probeWritesItsMetricsWithTheSilenceCasePassing() throws Exception {
        JSONObject probe = ok("probe", "{}");
        // One probe case is expected; its metrics JSON is read from the path the call returns.
        assertEquals(1, probe.getInt("cases"));
        JSONObject metrics = new JSONObject(new String(Files.readAllBytes(new File(probe.getString("path")).toPath()),
                StandardCharsets.UTF_8));
        JSONObject silence = metrics.getJSONArray("cases").getJSONObject(0);
        assertEquals("asr-silence", silence.getString("id"));
        assertTrue(silence.getBoolean("ok"));
        assertEquals("", silence.getString("text"));
    }

    @Test
    public void aNewerStartSupersedesTheStoppedSession() throws Exception {
        grant();
        SpeechHost.useClip(SpeechHost.readWav(SPEECH), true, true);
        ok("start", "{}");
        awaitEvent("speechState:speech_start");
        // Holding parks the first session's recorder inside a read, so it cannot produce events
        // while the stop and the new start are handled.
        SpeechHost.hold(true);
        app.waitFor(() -> SpeechHost.waiting, 5000);
        ok("stop", "{}");
        // Only the next recorder picks this clip up; the held one already captured the looping
        // speech.
        SpeechHost.useWav(SILENCE);
        String id = app.send(P, "start", "{}");
        ok("isAvailable", "{}"); // answered after the start above took its session on the plugins' thread
        // Releasing lets the stopped session's read return, after a newer session has already been
        // started.
        SpeechHost.hold(false);
        assertTrue(app.awaitAnswer(id, 10000).getJSONObject("data").getBoolean("listening"));
        ok("abort", "{}");
        // the stopped session's partial decode, speech_end and end are never sent
        assertEquals(Arrays.asList("speechState:listening", "speechState:speech_start", "speechState:listening",
                "recognitionError:aborted", "recognitionEnd:aborted"), awaitEnd(0));
    }

    @Test
    public void preSpeechBufferKeepsOneSecondAndTheCapEndsLongSpeech() throws Exception {
        grant();
        short[] speech = SpeechHost.readWav(SPEECH);
        // 0.6 s (9600 samples) of the speech's opening at 7% volume: a quiet lead-in.
        short[] soft = new short[9600];
        for (int i = 0; i < soft.length; i++) soft[i] = (short) (speech[i] * 0.07);
        // Baseline: 1.5 s (24000 samples) of silence, then speech.
        String alone = utter("en", new short[24000], speech);
        // Soft audio ending 0.2 s before the speech lies inside the one-second pre-speech buffer,
        // so its words come before the baseline text.
        String softJustBefore = utter("en", soft, new short[3200], speech);
        // With 1.5 s of silence in between, the soft audio has left the one-second buffer and the
        // text equals the baseline.
        String softLongBefore = utter("en", soft, new short[24000], speech);
        assertTrue(softJustBefore + " / " + alone, softJustBefore.endsWith(" " + alone));
        assertEquals(alone, softLongBefore);

        // Unpaced looping speech never pauses, so the session can only end through its length cap.
        SpeechHost.useClip(speech, true, false);
        int from = trace().size();
        ok("start", "{}");
        List<String> events = awaitEnd(from);
        assertEquals("speechState:speech_end", events.get(2));
        assertTrue(events.get(3).startsWith("finalResult:"));
        assertEquals("recognitionEnd:result", events.get(4));
        // Exactly 320000 samples, 20 s at 16 kHz, were read before the cap ended the session.
        assertEquals(16000 * 20, SpeechHost.samplesRead);
    }

    @Test
    public void verificationChecksEachFileAgainstTheRuntimeManifest() throws Exception {
        String path = "models/asr/" + MODEL + "/tokens.txt";
        File copy = new File(app.activity.getCacheDir(), "tokens.txt");
        try (InputStream in = app.activity.getAssets().open("sherpa-asr/" + MODEL + "/tokens.txt")) {
            Files.write(copy.toPath(), in.readAllBytes());
        }
        // Keys are bundle paths as the runtime manifest lists them, values the files to hash; the
        // unmodified copy passes.
        SpeechModels.verifyBundle("2025-12-17", Collections.singletonMap(path, copy));
        assertRejected("2024-01-01", path, copy, "not 2024-01-01");
        assertRejected("2025-12-17", "models/asr/" + MODEL + "/extra.bin", copy, "not listed");
        // Appending bytes keeps path and version valid but changes the hash.
        Files.write(copy.toPath(), "the 2\n".getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
        assertRejected("2025-12-17", path, copy, "SHA-256 mismatch");

        // another language uses the whisper bundle, whose decoder and tokens are verified and loaded too
        grant();
        // fr-FR selects the other bundle, so the words are checked against that bundle's token
        // file.
        assertWordsFrom(tokens("sherpa-asr/sherpa-onnx-whisper-tiny/tiny-tokens.txt"),
                utter("fr-FR", SpeechHost.readWav(SPEECH)));
    }

    /**
     * Only an IOException counts as a rejection; the AssertionError from fail passes through when
     * verification succeeds.
     */
    private static void assertRejected(String version, String path, File file, String reason) {
        try {
            SpeechModels.verifyBundle(version, Collections.singletonMap(path, file));
            fail("verified " + path);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }
}
