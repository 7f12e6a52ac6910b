package com.quarenex.she;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Model choice, bundled-asset checks against runtime-manifest.json, and the probe's metrics file. */
final class SpeechModels {
    static final String[] WHISPER_TINY_FILES = {
        "tiny-encoder.int8.onnx",
        "tiny-decoder.int8.onnx",
        "tiny-tokens.txt"
    };

    private static final String RUNTIME_MANIFEST = "runtime-manifest.json";

    // The languages the sense-voice model recognizes itself; it also detects them ("auto").
    private static final Set<String> SENSE_VOICE_LANGUAGES = new HashSet<>(
        Arrays.asList("zh", "en", "ja", "ko", "yue")
    );

    // The other languages whisper-tiny serves.
    private static final Set<String> WHISPER_LANGUAGES = new HashSet<>(Arrays.asList(
        "de", "es", "ru", "fr", "pt", "tr", "pl", "ca", "nl", "ar", "sv", "it", "id", "hi", "fi",
        "vi", "he", "uk", "el", "ms", "cs", "ro", "da", "hu", "ta", "no", "th", "ur", "hr", "bg",
        "lt", "la", "mi", "ml", "cy", "sk", "te", "fa", "lv", "bn", "sr", "az", "sl", "kn", "et",
        "mk", "br", "eu", "is", "hy", "ne", "mn", "bs", "kk", "sq", "sw", "gl", "mr", "pa", "si",
        "km", "sn", "yo", "so", "af", "oc", "ka", "be", "tg", "sd", "gu", "am", "yi", "lo", "uz",
        "fo", "ht", "ps", "tk", "nn", "mt", "sa", "lb", "my", "bo", "tl", "mg", "as", "tt", "haw",
        "ln", "ha", "ba", "jw", "su"
    ));

    private SpeechModels() {
    }

    /**
     * The model for a BCP 47 tag such as "en-US": sense-voice for its own languages, whisper-tiny for
     * the others it serves, and sense-voice detecting the language when none is given or known.
     */
    static ModelSpec specForLanguage(String language) {
        if (language == null || language.trim().isEmpty()) return ModelSpec.defaultSpec();
        String primary = language.trim().toLowerCase(Locale.ROOT).split("[-_]")[0];
        if (SENSE_VOICE_LANGUAGES.contains(primary)) return ModelSpec.senseVoice(primary);
        if (WHISPER_LANGUAGES.contains(primary)) return ModelSpec.whisperTiny(primary);
        return ModelSpec.defaultSpec();
    }

    /** True when every file of the model is in the app's assets under sherpa-asr/<model id>/. */
    static boolean hasBundledAssets(AssetManager assets, ModelSpec spec) {
        for (String file : spec.files) {
            try (InputStream ignored = assets.open("sherpa-asr/" + spec.modelId + "/" + file)) {
                // Opening the file is enough to know it is bundled.
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks each file against its entry in runtime-manifest.json's artifacts (keyed by the given
     * path): the entry must exist, belong to this bundle version and carry the file's SHA-256.
     */
    static void verifyBundle(String version, Map<String, File> files) throws IOException {
        JSONObject artifacts = readRuntimeManifest().optJSONObject("artifacts");
        if (artifacts == null) throw new IOException(RUNTIME_MANIFEST + " lists no artifacts");
        for (Map.Entry<String, File> entry : files.entrySet()) {
            String path = entry.getKey();
            JSONObject artifact = artifacts.optJSONObject(path);
            if (artifact == null) throw new IOException(path + " is not listed in " + RUNTIME_MANIFEST);
            String listedVersion = artifact.optString("version", "");
            if (!listedVersion.equals(version)) {
                throw new IOException(path + " is listed for bundle " + listedVersion + ", not " + version);
            }
            String expected = artifact.optString("sha256", "");
            String actual = sha256(entry.getValue());
            if (!expected.equalsIgnoreCase(actual)) {
                throw new IOException("SHA-256 mismatch for " + path + ": " + actual + ", expected " + expected);
            }
        }
    }

    /** Writes the probe's cases to files/speech-probe/asr-metrics.json and returns that file. */
    static File writeProbeResult(Context context, JSONArray results) throws IOException, JSONException {
        File dir = new File(context.getFilesDir(), "speech-probe");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
        int passed = 0;
        for (int i = 0; i < results.length(); i++) {
            if (results.getJSONObject(i).optBoolean("ok", false)) passed++;
        }
        JSONObject metrics = new JSONObject();
        metrics.put("createdAt", System.currentTimeMillis());
        metrics.put("total", results.length());
        metrics.put("passed", passed);
        metrics.put("cases", results);
        File file = new File(dir, "asr-metrics.json");
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(metrics.toString(2).getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    // verifyBundle has no context of its own, so the manifest is read from the running application.
    private static JSONObject readRuntimeManifest() throws IOException {
        Application application;
        try {
            application = (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IOException("Unable to reach the application to read " + RUNTIME_MANIFEST, e);
        }
        if (application == null) throw new IOException("No application to read " + RUNTIME_MANIFEST + " from");
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = application.getAssets().open(RUNTIME_MANIFEST)) {
            byte[] buffer = new byte[8_192];
            int read;
            while ((read = in.read(buffer)) != -1) content.write(buffer, 0, read);
        }
        try {
            return new JSONObject(new String(content.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(RUNTIME_MANIFEST + " is not valid JSON", e);
        }
    }
}
