package com.welvitix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimedExtractor.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {
  public static final int W = 64, H = 32, FRAME = W * H * 3 / 2, AUDIO = 16;

  @Before public void codecs() {
    ShadowMediaCodec.CodecConfig pass = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in));
    ShadowMediaCodec.addDecoder("video/avc", pass);
    ShadowMediaCodec.addEncoder("video/avc", pass);
  }

  /** A 5-second source: a grey frame each second, key frames at even seconds, an audio sample each half second. */
  public static Uri source(String key, boolean video, boolean audio) throws Exception {
    List<MediaFormat> tracks = new ArrayList<>();
    List<TimedExtractor.Sample> samples = new ArrayList<>();
    if (video) {
      MediaFormat v = MediaFormat.createVideoFormat("video/avc", W, H);
      v.setLong(MediaFormat.KEY_DURATION, 5_000_000L);
      tracks.add(v);
    }
    if (audio) tracks.add(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1));
    for (long t = 0; t < 5_000_000L; t += 500_000L) {
      if (video && t % 1_000_000L == 0) { byte[] f = new byte[FRAME]; Arrays.fill(f, (byte) 0x40); samples.add(new TimedExtractor.Sample(0, t, f, t % 2_000_000L == 0)); }
      if (audio) samples.add(new TimedExtractor.Sample(video ? 1 : 0, t, new byte[AUDIO], true));
    }
    TimedExtractor.add(key, tracks.toArray(new MediaFormat[0]), samples);
    File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), key);
    try (FileOutputStream os = new FileOutputStream(f)) { os.write(key.getBytes("UTF-8")); }
    Uri u = Uri.fromFile(f);
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), u), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
    return u;
  }

  static View find(View v, String text) { return find(v, text, TextView.class); }
  static View find(View v, String text, Class<?> kind) {
    if (kind.isInstance(v) && ((TextView) v).getText().toString().startsWith(text)) return v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), text, kind); if (f != null) return f; }
    return null;
  }
  static void click(Activity a, String text) { find(a.getWindow().getDecorView(), text, Button.class).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
  static void pick(Activity a, String button, Uri u) {
    click(a, button);
    Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
    shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(u));
  }
  /** Lets the worker threads run and the main looper take what they post, until text shows. */
  public static void await(Activity a, String text) throws InterruptedException {
    for (int i = 0; i < 1000 && find(a.getWindow().getDecorView(), text) == null; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
  }
  static File output(Activity a) { return a.getExternalFilesDir(null).listFiles((d, n) -> n.startsWith("welvitix_edit_"))[0]; }

  /** Opens the editor on the source with the bars at 1 s and 3 s. */
  static EditorActivity open(Uri u) throws Exception {
    EditorActivity a = Robolectric.buildActivity(EditorActivity.class).setup().get();
    pick(a, "اختار فيديو", u);
    assertTrue(find(a.getWindow().getDecorView(), "المدة: ٥ ثانية") != null);
    List<SeekBar> bars = new ArrayList<>();
    collect(a.getWindow().getDecorView(), bars);
    bars.get(1).setProgress(3); bars.get(0).setProgress(1);
    return a;
  }
  static void export(Activity a, String text) {
    edit(a.getWindow().getDecorView()).setText(text);
    click(a, "صدّر الفيديو");
  }

  @Test public void cutJobCopiesTheRangeInMicroseconds() throws Exception {
    EditorActivity a = open(source("clip-a", true, true));
    export(a, " ");
    await(a, "تم ·");
    assertTrue(find(a.getWindow().getDecorView(), "تم · فيديو + صوت أصلي") != null);
    // From the key frame at 0 s, before the 1 s start: frames at 0 to 3 s and audio every half second.
    assertEquals(4 * FRAME + 7 * AUDIO, output(a).length());
  }

  @Test public void musicPickedInTheEditorReplacesTheOwnAudio() throws Exception {
    EditorActivity a = open(source("clip-b", true, true));
    pick(a, "اختار موسيقى", source("song-b", false, true));
    export(a, "");
    await(a, "تم ·");
    assertTrue(find(a.getWindow().getDecorView(), "تم · فيديو + موسيقى ·") != null);
    assertEquals(4 * FRAME + 7 * AUDIO, output(a).length());
  }

  @Test public void burnJobDrawsTheTextOnEveryFrame() throws Exception {
    EditorActivity a = open(source("clip-c", true, true));
    export(a, "مرحبا");
    await(a, "تم ·");
    assertTrue(find(a.getWindow().getDecorView(), "تم · ٣ فريم ·") != null);
    byte[] out = Files.readAllBytes(output(a).toPath());
    assertEquals(3 * FRAME + 5 * AUDIO, out.length);
    for (int f = 0; f < 3; f++) {
      int changed = 0;
      for (int i = 0; i < FRAME; i++) if (out[f * FRAME + i] != 0x40) changed++;
      assertTrue("frame " + f, changed > 0);
    }
  }

  @Test public void selfTestRunsFromTheEditorButton() throws Exception {
    EditorActivity a = Robolectric.buildActivity(EditorActivity.class).setup().get();
    click(a, "فحص ذاتي");
    Intent started = shadowOf(a).getNextStartedActivity();
    assertEquals(SelfTestActivity.class.getName(), started.getComponent().getClassName());
    SelfTestActivity t = Robolectric.buildActivity(SelfTestActivity.class, started).setup().get();
    pick(t, "اختار فيديو", source("clip-d", true, true));
    await(t, "الفحص خلص");
    View d = t.getWindow().getDecorView();
    assertTrue(find(d, "١. القص: نجح · تم · فيديو + صوت أصلي") != null);
    assertTrue(find(d, "٢. النص: نجح · ٤ فريم") != null);
    assertTrue(find(d, "٣. التصدير: نجح") != null);
  }

  @Test public void exportRejectsNoVideoAndShortRange() throws Exception {
    EditorActivity a = Robolectric.buildActivity(EditorActivity.class).setup().get();
    TextView status = (TextView) find(a.getWindow().getDecorView(), "اختار فيديو الأول");
    click(a, "صدّر الفيديو");
    assertEquals("اختار فيديو الأول", status.getText().toString());
    a = open(source("clip-e", true, true));
    List<SeekBar> bars = new ArrayList<>();
    collect(a.getWindow().getDecorView(), bars);
    bars.get(0).setProgress(3);
    click(a, "صدّر الفيديو");
    assertTrue(find(a.getWindow().getDecorView(), "اختار مدة أطول من ثانية") != null);
  }

  @Test public void cutAndBurnRefuseAFileWithoutVideo() throws Exception {
    Uri u = source("voice", false, true);
    File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.mp4");
    assertEquals("الملف مش فيه فيديو", Cut.INSTANCE.run(RuntimeEnvironment.getApplication(), u, out, 0, 3_000_000L, null).getNote());
    assertEquals("الملف مش فيه فيديو", Burn.INSTANCE.run(RuntimeEnvironment.getApplication(), u, out, 0, 3_000_000L, "x", null).getNote());
  }

  @Test public void musicThatCannotBeReadIsSkipped() throws Exception {
    Uri u = source("clip-f", true, true);
    File bad = new File(RuntimeEnvironment.getApplication().getCacheDir(), "not-music");
    Files.write(bad.toPath(), new byte[] {1, 2, 3});
    File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.mp4");
    Cut.Result c = Cut.INSTANCE.run(RuntimeEnvironment.getApplication(), u, out, 1_000_000L, 3_000_000L, Uri.fromFile(bad));
    assertEquals("فيديو + صوت أصلي", c.getTracks());
    Burn.Result b = Burn.INSTANCE.run(RuntimeEnvironment.getApplication(), u, out, 1_000_000L, 3_000_000L, "x", Uri.fromFile(bad));
    assertTrue(b.getNote(), b.getOk());
    assertEquals(3 * FRAME + 5 * AUDIO, out.length());
  }

  static void collect(View v, List<SeekBar> out) {
    if (v instanceof SeekBar) out.add((SeekBar) v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
  }
  static EditText edit(View v) {
    if (v instanceof EditText) return (EditText) v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { EditText e = edit(((ViewGroup) v).getChildAt(i)); if (e != null) return e; }
    return null;
  }
}
