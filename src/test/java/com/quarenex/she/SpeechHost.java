/*
 * Stands in for the microphone and the permission dialog in Robolectric tests. install resets the
 * shared state and registers a source provider, so every AudioRecord read lands in a Microphone
 * created on that recorder's first read. That Microphone freezes the clip, loop and pacing
 * settings current at that moment, so useClip or useWav must come before the app starts recording
 * to affect it. Each read fills the buffer from the clip and then zeros, optionally sleeps to
 * match 16 kHz, and blocks while hold(true) is in effect. readWav parses the test WAV files into
 * samples.
 */
package com.quarenex.she;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioRecord;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The host's microphone and permission dialog. Each AudioRecord hears the chosen WAV file (16 kHz mono
 * 16-bit PCM) from its start, then silence, delivered in real time as a microphone would, unless a test
 * turns the pacing off.
 */
public final class SpeechHost {
    /**
     * Written by the test thread and read when a Microphone is built on the recording thread,
     * hence volatile.
     */
    private static volatile short[] clip = new short[0];
    private static volatile boolean loop;
    private static volatile boolean realtime = true;
    /**
     * Guarded by the SpeechHost.class monitor, which both hold and readInShortArray take before
     * touching it.
     */
    private static boolean holding;
    /** True while a read waits on hold. */
    public static volatile boolean waiting;
    /** Samples handed to the app by the last recorder. */
    public static volatile long samplesRead;

    private SpeechHost() {
    }

    /**
     * Undoes what a previous test may have left: clip, looping, pacing and counter go back to
     * defaults, and any read still blocked on hold is released.
     */
    public static void install() {
        clip = new short[0];
        loop = false;
        realtime = true;
        samplesRead = 0;
        hold(false);
        // the shadow asks for the source on every read: each recorder keeps its own microphone
        Map<AudioRecord, Microphone> microphones = Collections.synchronizedMap(new WeakHashMap<>());
        // The weak map drops a recorder's entry once the recorder is collected; the synchronized
        // wrapper matters because reads arrive on the app's recording thread.
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r -> new Microphone()));
        // the system's permission dialog, which the host answers with grant/deny
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // An activity under the permission controller package with the request-permissions action
        // gives the app's permission request something to resolve to, which the test then answers.
        ComponentName dialog = new ComponentName(packageManager.getPermissionControllerPackageName(), "GrantPermissionsActivity");
        IntentFilter request = new IntentFilter("android.content.pm.action.REQUEST_PERMISSIONS");
        request.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packageManager).addActivityIfNotPresent(dialog);
        shadowOf(packageManager).addIntentFilterForActivity(dialog, request);
    }

    /** The next recorders hear these samples once (or over and over with loop), then silence. */
    public static void useClip(short[] samples, boolean loopClip, boolean paced) {
        clip = samples;
        loop = loopClip;
        realtime = paced;
    }

    /**
     * A WAV file plays once, then silence, at real-time pace.
     */
    public static void useWav(String path) {
        useClip(readWav(path), false, true);
    }

    /** While held, a read waits (the microphone delivers nothing) until the host lets go. */
    public static void hold(boolean held) {
        // notifyAll wakes every read parked in readInShortArray so it rechecks holding; with held
        // false they all proceed.
        synchronized (SpeechHost.class) {
            holding = held;
            SpeechHost.class.notifyAll();
        }
    }

    /**
     * Wraps the checked IOException so tests can load clips inline.
     */
    public static short[] readWav(String path) {
        try {
            return readWav(new File(path));
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to read " + path, e);
        }
    }

    private static short[] readWav(File file) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Only the two header words at offsets 0 and 8 are checked before the chunk walk.
        if (wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) throw new IOException("not a WAV file");
        int position = 12;
        short channels = 0;
        int rate = 0;
        short bits = 0;
        // Chunks start at offset 12, each an id and a size (8 bytes) followed by its body; "fmt "
        // must come before "data", otherwise channels stay 0 and the format check throws.
        while (position + 8 <= wav.limit()) {
            int id = wav.getInt(position);
            int size = wav.getInt(position + 4);
            int body = position + 8;
            if (id == 0x20746d66) { // "fmt "
                // Offsets inside the fmt body follow the standard layout: channel count at 2,
                // sample rate at 4, bits per sample at 14.
                channels = wav.getShort(body + 2);
                rate = wav.getInt(body + 4);
                bits = wav.getShort(body + 14);
            } else if (id == 0x61746164) { // "data"
                if (channels != 1 || rate != 16000 || bits != 16) {
                    throw new IOException("expected 16 kHz mono 16-bit PCM, got " + rate + " Hz, "
                            + channels + " channels, " + bits + " bits");
                }
                // The byte count is clamped to what the file really holds, so a truncated data
                // chunk just gives fewer samples; two bytes per sample, so 32000 bytes give 16000
                // samples, one second.
                short[] samples = new short[Math.min(size, wav.limit() - body) / 2];
                for (int i = 0; i < samples.length; i++) samples[i] = wav.getShort(body + 2 * i);
                return samples;
            }
            // An odd-sized chunk is followed by a pad byte: a 5-byte chunk whose body starts at 20
            // puts the next chunk at 26.
            position = body + size + (size & 1);
        }
        throw new IOException("no data chunk");
    }

    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Snapshot of the host settings at the recorder's first read; later useClip calls do not
         * change what this recorder hears.
         */
        private final short[] heard = clip;
        private final boolean repeat = loop;
        private final boolean paced = realtime;
        private final long startedAt = System.nanoTime();
        private long delivered;

        Microphone() {
            // Resetting here makes samplesRead count only the newest recorder's samples.
            samplesRead = 0;
        }

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            synchronized (SpeechHost.class) {
                // The condition is rechecked after every wakeup; an interrupt ends the wait early
                // and restores the interrupt flag, and the read then goes on to return data.
                while (holding) {
                    waiting = true;
                    try {
                        SpeechHost.class.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                waiting = false;
            }
            for (int i = 0; i < sizeInShorts; i++) {
                long at = delivered + i;
                short sample = 0;
                // The index wraps when looping: with a 3-sample clip, sample 4 reads heard[1];
                // without looping, positions at or past the end give 0, and an empty clip gives
                // silence throughout.
                if (heard.length > 0 && (repeat || at < heard.length)) sample = heard[(int) (at % heard.length)];
                audioData[offsetInShorts + i] = sample;
            }
            delivered += sizeInShorts;
            samplesRead = delivered;
            if (paced) {
                // When the delivered samples would have arrived at 16 kHz, minus the time already
                // elapsed: after 1600 samples that is 100 ms, so if 20 ms have passed the read
                // sleeps 80 ms; if reads are already late nothing sleeps.
                long dueNanos = delivered * 1_000_000_000L / 16000 - (System.nanoTime() - startedAt);
                if (dueNanos > 0) {
                    try {
                        Thread.sleep(dueNanos / 1_000_000, (int) (dueNanos % 1_000_000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // A full read is reported whether or not the caller asked to block.
            return sizeInShorts;
        }
    }
}
