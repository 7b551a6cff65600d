/*
 * Test stand-in for MediaExtractor: unlike Robolectric's own shadow it keeps several selected tracks
 * and real sample times. A source is known by its file's content (a short key the test writes), so
 * a clip copied to another path or opened through a descriptor is still found.
 */
package com.welvitix.app;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(MediaExtractor.class)
public class TimedExtractor {
  /** One sample of a source: its track, time, bytes and whether it is a sync (key) sample. */
  public static final class Sample {
    final int track; final long timeUs; final byte[] data; final boolean sync;
    public Sample(int track, long timeUs, byte[] data, boolean sync) { this.track = track; this.timeUs = timeUs; this.data = data; this.sync = sync; }
  }
  private static final Map<String, MediaFormat[]> formats = new HashMap<>();
  private static final Map<String, List<Sample>> samples = new HashMap<>();

  public static void add(String key, MediaFormat[] tracks, List<Sample> data) { formats.put(key, tracks); samples.put(key, data); }

  @Resetter public static void reset() { formats.clear(); samples.clear(); }

  private MediaFormat[] tracks = new MediaFormat[0];
  private List<Sample> all = new ArrayList<>();
  private final Set<Integer> selected = new HashSet<>();
  private int pos;

  private void open(InputStream in) throws java.io.IOException {
    String key = new String(in.readAllBytes(), "UTF-8");
    if (!formats.containsKey(key)) throw new java.io.IOException("unknown source");
    tracks = formats.get(key); all = samples.get(key);
  }
  @Implementation protected void setDataSource(String path) throws java.io.IOException {
    try (InputStream in = new FileInputStream(path)) { open(in); }
  }
  @Implementation protected void setDataSource(FileDescriptor fd) throws java.io.IOException { open(new FileInputStream(fd)); }
  @Implementation protected int getTrackCount() { return tracks.length; }
  @Implementation protected MediaFormat getTrackFormat(int i) { return tracks[i]; }
  @Implementation protected void selectTrack(int i) { selected.add(i); skip(); }
  @Implementation protected void unselectTrack(int i) { selected.remove(i); skip(); }
  /** Goes to the last sync sample at or before timeUs, of the video when a video track is selected. */
  @Implementation protected void seekTo(long timeUs, int mode) {
    boolean video = false;
    for (int t : selected) video |= isVideo(t);
    long at = 0;
    for (Sample x : all) if (x.sync && x.timeUs <= timeUs && selected.contains(x.track) && (!video || isVideo(x.track))) at = Math.max(at, x.timeUs);
    pos = 0; skip();
    while (pos < all.size() && all.get(pos).timeUs < at) { pos++; skip(); }
  }
  private boolean isVideo(int t) { return tracks[t].getString(MediaFormat.KEY_MIME).startsWith("video/"); }
  private void skip() { while (pos < all.size() && !selected.contains(all.get(pos).track)) pos++; }
  @Implementation protected int readSampleData(ByteBuffer buf, int offset) {
    if (pos >= all.size()) return -1;
    byte[] d = all.get(pos).data;
    buf.clear(); buf.position(offset); buf.put(d); buf.position(offset); buf.limit(offset + d.length);
    return d.length;
  }
  @Implementation protected long getSampleTime() { return pos < all.size() ? all.get(pos).timeUs : -1; }
  @Implementation protected int getSampleTrackIndex() { return pos < all.size() ? all.get(pos).track : -1; }
  @Implementation protected int getSampleFlags() { return pos < all.size() && all.get(pos).sync ? MediaExtractor.SAMPLE_FLAG_SYNC : 0; }
  @Implementation protected boolean advance() { pos++; skip(); return pos < all.size(); }
}
