/*
 * Copies a time range of a video into a new MP4 without re-encoding, reading compressed samples
 * with MediaExtractor and writing them straight to a MediaMuxer. run registers the first video
 * track of the input, the first audio track of a music source if one is given and readable, else
 * the input's first audio track, then starts the muxer. It copies input samples from the key frame
 * at or before the range start to its end, then appends music samples from zero up to the range
 * length. Success or failure, elapsed time and a track summary come back in a Result instead of
 * an exception.
 */
package com.welvitix.app;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Cut (و ضيف موسيقى لو أرفقت) — يقص الفيديو بين بداية ونهاية.
 * لو أرفقت موسيقى تستبدل الصوت الأصلي كله، ومفيش صوت أصلي يتحط.
 */
public final class Cut {

    /**
     * Single shared instance with no fields, so calls share no state; each run builds and releases
     * its own extractors and muxer.
     */
    public static final Cut INSTANCE = new Cut();
    private Cut() {}

    /**
     * Outcome of one run: success flag, elapsed milliseconds, a message (or the exception text),
     * and a summary of the written tracks that is empty on failure.
     */
    public static final class Result {
        private final boolean ok;
        private final long ms;
        private final String note;
        private final String tracks;

        public Result(boolean ok, long ms, String note, String tracks) {
            this.ok = ok;
            this.ms = ms;
            this.note = note;
            this.tracks = tracks;
        }

        public final boolean getOk() { return ok; }
        public final long getMs() { return ms; }
        public final String getNote() { return note; }
        public final String getTracks() { return tracks; }
    }

    /**
     * startUs and endUs are microsecond times on the input's timeline; a null musicUri means only
     * the input's own tracks are copied.
     */
    public final Result run(Context ctx,
                            Uri input,
                            File out,
                            long startUs,
                            long endUs,
                            Uri musicUri) {
        long t0 = System.currentTimeMillis();
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor musicExtractor = musicUri != null ? new MediaExtractor() : null;
        ContentResolver cr = ctx.getContentResolver();
        MediaMuxer mux = null;
        try {
            try (ParcelFileDescriptor pfd = cr.openFileDescriptor(input, "r")) {
                Objects.requireNonNull(pfd);
                videoExtractor.setDataSource(pfd.getFileDescriptor());
            }

            // The muxer must exist before the track scan because addTrack registers each chosen
            // track on it; the output file is created even if a later check fails.
            mux = new MediaMuxer(out.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // The In values are extractor track indexes and the Out values are muxer track
            // indexes; -1 means no such track was found.
            int vIn = -1, aIn = -1;
            int vOut = -1, aOut = -1;
            {
                int trackCount = videoExtractor.getTrackCount();
                for (int i = 0; i < trackCount; i++) {
                    MediaFormat format = videoExtractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime == null) continue;

                    // Only the first video and first audio track are taken; any further tracks of
                    // either kind are ignored.
                    if (mime.startsWith("video/") && vIn < 0) {
                        videoExtractor.selectTrack(i);
                        vIn = i; vOut = mux.addTrack(format);
                    } else if (mime.startsWith("audio/") && aIn < 0) {
                        // Its muxer track is added after the music check, only when no music
                        // replaces it, since a track that gets no samples makes mux.stop fail.
                        videoExtractor.selectTrack(i);
                        aIn = i;
                    }
                }
            }

            // Returns before mux.start, so nothing is written; the finally block still releases
            // everything.
            if (vIn < 0) {
                return new Result(false, 0, "الملف مش فيه فيديو", "");
            }

            int musicTrackOut = -1;
            boolean hasMusic = false;
            // Music has to be added here, before mux.start, because a muxer accepts new tracks
            // only before it starts.
            if (musicExtractor != null && musicUri != null) {
                try {
                    try (ParcelFileDescriptor mfd = cr.openFileDescriptor(musicUri, "r")) {
                        Objects.requireNonNull(mfd);
                        musicExtractor.setDataSource(mfd.getFileDescriptor());
                    }
                    int muTrackCount = musicExtractor.getTrackCount();
                    for (int i = 0; i < muTrackCount; i++) {
                        MediaFormat format = musicExtractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        if (mime != null && mime.startsWith("audio/")) {
                            musicExtractor.selectTrack(i);
                            musicTrackOut = mux.addTrack(format);
                            hasMusic = true;
                            break;
                        }
                    }
                } catch (Throwable e) {
                    // music that can't be read is skipped; the cut goes on without it
                    musicTrackOut = -1;
                    hasMusic = false;
                }
            }
            if (aIn >= 0 && !hasMusic) aOut = mux.addTrack(videoExtractor.getTrackFormat(aIn));

            // One 1 MiB buffer is reused for every sample in both copy loops, and each read
            // overwrites it.
            ByteBuffer buf = ByteBuffer.allocateDirect(1 * 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            mux.start();
            boolean hasOriginalAudio = (aIn >= 0);
            // Jumps to the sync sample at or before startUs and moves the start back to it, so the
            // output opens on a key frame; the pts check below then skips every earlier sample.
            videoExtractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            startUs = Math.min(startUs, Math.max(videoExtractor.getSampleTime(), 0));

            while (true) {
                int sampleSize = videoExtractor.readSampleData(buf, 0);
                if (sampleSize < 0) break;
                long pts = videoExtractor.getSampleTime();
                // The first sample past endUs ends copying for all tracks, since audio and video
                // come interleaved from one extractor.
                if (pts > endUs) break;
                if (pts < startUs) { videoExtractor.advance(); continue; }

                int trSrc = videoExtractor.getSampleTrackIndex();
                int outTrack = -1;
                if (trSrc == vIn) outTrack = vOut;
                else if (trSrc == aIn) outTrack = aOut;
                // original audio is left out when music is attached, as aOut is then -1
                if (outTrack >= 0) {
                    info.offset = 0;
                    info.size = sampleSize;
                    // Shifts times so output starts at zero: with startUs 2,000,000, a sample
                    // at 2,500,000 is written at 500,000.
                    info.presentationTimeUs = pts - startUs;
                    // Carries the extractor's sync flag over as the muxer's key-frame flag.
                    int flags = (videoExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    info.flags = flags;
                    mux.writeSampleData(outTrack, buf, info);
                }
                // Every path that does not break reaches this advance, so the loop always moves to
                // the next sample.
                videoExtractor.advance();
            }

            if (hasMusic && musicExtractor != null && musicTrackOut >= 0) {
                musicExtractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                // Range length bounds the music: cutting 2,000,000 to 7,000,000 keeps music
                // samples up to 5,000,000, written at their own times; shorter music simply runs
                // out.
                long durUs = endUs - startUs;
                while (true) {
                    int sampleSize = musicExtractor.readSampleData(buf, 0);
                    if (sampleSize < 0) break;
                    long mpts = musicExtractor.getSampleTime();
                    if (mpts > durUs) break;
                    info.offset = 0;
                    info.size = sampleSize;
                    info.presentationTimeUs = mpts;
                    int flags = (musicExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    info.flags = flags;
                    mux.writeSampleData(musicTrackOut, buf, info);
                    musicExtractor.advance();
                }
            }

            // Finishes the output file; only the success path reaches this.
            mux.stop();

            // Original audio is listed only when no music replaced it.
            String tracksNote = "فيديو" + (hasOriginalAudio && !hasMusic ? " + صوت أصلي" : "") + (hasMusic ? " + موسيقى" : "");
            return new Result(true, System.currentTimeMillis() - t0, "تم", tracksNote);
        } catch (Throwable e) {
            String message = e.getMessage();
            // Falls back to the exception's class name when it carries no message.
            if (message == null) message = e.getClass().getSimpleName();
            return new Result(false, System.currentTimeMillis() - t0, message, "");
        } finally {
            // Each release has its own try, so one failing release cannot skip the others.
            try { if (mux != null) mux.release(); } catch (Throwable e2) {}
            try { videoExtractor.release(); } catch (Throwable e2) {}
            if (musicExtractor != null) {
                try { musicExtractor.release(); } catch (Throwable e2) {}
            }
        }
    }
}
