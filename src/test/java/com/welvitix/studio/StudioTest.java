/*
 * Robolectric tests that drive MainActivity and EditorActivity by finding views through their
 * shown text and clicking them, plus direct checks of VideoEdit.merge, the web editor's bridge and
 * the Verify helpers. TimedExtractor stands in for MediaExtractor, so any file whose content is a
 * key written by EditorActivityTest.source can be read as media. The helpers find, shown, tap and
 * pickClips are shared by the tests. Each tap idles the main looper before returning, so the next
 * assertion sees the work that the click posted.
 */
package com.welvitix.studio;

import static com.welvitix.app.EditorActivityTest.AUDIO;
import static com.welvitix.app.EditorActivityTest.FRAME;
import static com.welvitix.app.EditorActivityTest.await;
import static com.welvitix.app.EditorActivityTest.source;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.welvitix.app.EditorActivity;
import com.welvitix.app.TimedExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registering TimedExtractor here makes every MediaExtractor the app creates in these tests read
 * the samples registered for the source key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimedExtractor.class)
public class StudioTest {
  /** The first view of the kind whose text starts with the given text, or is it when exact. */
  static <T extends View> T find(View v, Class<T> kind, String text, boolean exact) {
    // Depth-first and parent before children, so the first match in child order wins. A null text
    // matches any view of the kind. A non-null text casts the view to TextView, so text may only
    // be given when kind is TextView or a subclass.
    if (kind.isInstance(v) && (text == null || (exact ? ((TextView) v).getText().toString().equals(text) : ((TextView) v).getText().toString().startsWith(text)))) return kind.cast(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T f = find(((ViewGroup) v).getChildAt(i), kind, text, exact); if (f != null) return f; }
    return null;
  }
  /**
   * Matches by prefix and returns null when nothing matches, which the tests use to assert that a
   * text is absent.
   */
  static TextView shown(Activity a, String text) { return find(a.getWindow().getDecorView(), TextView.class, text, false); }
  /**
   * Needs an exact text match and throws NullPointerException when no view has that text.
   */
  static void tap(Activity a, String text) { find(a.getWindow().getDecorView(), TextView.class, text, true).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
  static MainActivity studio() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
  /**
   * Exported files land here; the tests read it with listFiles().
   */
  static File movies() { return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "WelvitixStudio"); }

  /** Answers the merge panel's picker with a content stream per clip; each copy is 5 s long and takes 2 ms. */
  static void pickClips(MainActivity a, String... keys) throws Exception {
    tap(a, "اختار مقاطع الفيديو");
    // The tap starts the picker for a result, and that request is what the reply must answer.
    Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
    ClipData clips = null;
    for (int i = 0; i < keys.length; i++) {
      Uri u = Uri.parse("content://media/" + keys[i]);
      String key = keys[i];
      // The stream holds the bytes of the source file, so the app's copy of it carries the same
      // key and TimedExtractor recognizes it at its new path.
      shadowOf(a.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(Files.readAllBytes(new File(source(key, true, true).getPath()).toPath())) {
        @Override public void close() {
          // close runs when the app finishes reading the stream. It then gives every cache file
          // whose name starts with "clip-1" a duration of 5000 ms in the metadata shadow, and
          // sleeps so each copy lasts at least 2 ms.
          for (File f : a.getCacheDir().listFiles((d, n) -> n.startsWith("clip-1"))) ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
          try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
      });
      // The first URI creates the ClipData and later ones are appended, so the app sees the clips
      // in key order. With no keys, clips stays null.
      if (clips == null) clips = ClipData.newRawUri("clips", u); else clips.addItem(new ClipData.Item(u));
    }
    Intent data = new Intent(); data.setClipData(clips);
    shadowOf(a).receiveResult(req, Activity.RESULT_OK, data);
  }

  @Test public void launchersShowTheirScreens() {
    MainActivity a = studio();
    // Each text is passed as the assertion message, so a failure names the text that is missing.
    for (String s : new String[] {"ستوديو أولامي", "قص ودمج", "حكايات الأطفال", "المحرر الكامل", "ستوديو أولامي · الإصدار ١.٠", "مفيش مقاطع مختارة."}) assertNotNull(s, shown(a, s));
    // Building the activity in studio() writes the first SelfCheck log entry.
    assertTrue(ShadowLog.getLogsForTag("SelfCheck").get(0).msg.startsWith(Verify.MARK + " passed "));
    assertNotNull(shown(Robolectric.buildActivity(EditorActivity.class).setup().get(), "محرر الفيديو"));
  }

  @Test public void selfCheckLogsAScreenTheManifestLacks() throws Exception {
    // StudioTest is not a screen, so the class list and the empty name list disagree. The entry at
    // index 1 is this call's, because index 0 comes from studio().
    SelfCheck.start(studio(), new Class<?>[] {MainActivity.class, StudioTest.class}, new String[0]);
    assertTrue(ShadowLog.getLogsForTag("SelfCheck").get(1).msg.startsWith(Verify.MARK + " CountMismatch "));
  }

  @Test public void mergeJobJoinsThePickedClips() throws Exception {
    MainActivity a = studio();
    tap(a, "دمج وتصدير");
    // Merging with no clips picked only shows this toast.
    assertEquals("اختار مقطع الأول", ShadowToast.getTextOfLatestToast());
    pickClips(a, "clip-one", "clip-two");
    assertNotNull(shown(a, "١ · clip-"));
    assertNotNull(shown(a, "٢ · clip-"));
    assertNotNull(shown(a, "المدة: ٥ ثانية"));
    List<EditText> fields = new ArrayList<>();
    // Fields are taken in the order getTouchables gives them. The expected 7 s (5 s of the first
    // clip plus 2 s of the second) comes from setting 1 and 2 in the third and fourth fields.
    for (View v : a.getWindow().getDecorView().getTouchables()) if (v instanceof EditText) fields.add((EditText) v);
    fields.get(2).setText("1");
    fields.get(3).setText("2");
    tap(a, "دمج وتصدير");
    // await waits until a view shows this text, because the export runs off the main thread.
    await(a, "اتصدّر: merge-");
    assertTrue(shown(a, "اتصدّر: merge-").getText().toString().contains("٧ ثانية · ٦٤×٣٢"));
    // The first clip whole (5 frames, 10 audio samples), the second from its key frame at 0 s up to 2 s (3 frames, 5 samples).
    assertEquals(8 * FRAME + 15 * AUDIO, movies().listFiles()[0].length());
  }

  @Test public void mergeRefusesAClipWithoutVideoOrUnreadable() throws Exception {
    String out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "m.mp4").getPath();
    // The "voice" source has no video track, and the message names the clip by its file name.
    VideoEdit.Result r = VideoEdit.merge(Arrays.asList(new VideoEdit.Clip(source("clip-v", true, true).getPath(), 0, 0), new VideoEdit.Clip(source("voice", false, true).getPath(), 0, 0)), out);
    assertFalse(r.ok);
    assertEquals("الملف مش فيه فيديو: voice", r.message);
    File bad = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad");
    // A one-byte file is not a registered key, so TimedExtractor throws "unknown source". merge
    // must report this as a failed Result rather than throw.
    Files.write(bad.toPath(), new byte[] {1});
    assertFalse(VideoEdit.merge(Arrays.asList(new VideoEdit.Clip(bad.getPath(), 0, 0)), out).ok);
  }

  @Test public void storiesTabAndBackKeepTheClips() throws Exception {
    MainActivity a = studio();
    pickClips(a, "clip-s");
    tap(a, "حكايات الأطفال");
    // Each story's first two strings must be visible, while the clip list is hidden on this tab.
    for (String[] s : Stories.STORIES) { assertNotNull(shown(a, s[0])); assertNotNull(shown(a, s[1])); }
    assertNull(shown(a, "١ · clip-"));
    tap(a, "قص ودمج");
    // Returning to the merge tab shows the earlier picks again.
    assertNotNull(shown(a, "١ · clip-"));
    tap(a, "حكايات الأطفال");
    assertNotNull(shown(a, Stories.STORIES[2][0]));
  }

  @Test public void fullEditorTabShowsThePageAndSaves() {
    MainActivity a = studio();
    tap(a, "المحرر الكامل");
    WebView web = find(a.getWindow().getDecorView(), WebView.class, null, false);
    assertEquals("file:///android_asset/editor.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    // save decodes the Base64 bytes, writes them under the given name in movies() and returns the
    // full path.
    String path = ((VideoWeb) shadowOf(web).getJavascriptInterface("Studio")).save(Base64.encodeToString(new byte[] {7, 8, 9}, Base64.DEFAULT), "film.webm");
    assertEquals(new File(movies(), "film.webm").getPath(), path);
    // Back on the full editor tab finishes the activity.
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test public void fileChooserRoundTripLeavesTheMergePanelItsResults() throws Exception {
    MainActivity a = studio();
    tap(a, "المحرر الكامل");
    WebView web = find(a.getWindow().getDecorView(), WebView.class, null, false);
    // A one-element array so the callback lambda can store its value.
    Uri[][] got = new Uri[1][];
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN_MULTIPLE; }
      public String[] getAcceptTypes() { return new String[] {"video/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"); }
    };
    // Returning true means the chrome client took over the chooser and will call the callback
    // later.
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, params));
    Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
    Uri one = Uri.parse("content://media/1"), two = Uri.parse("content://media/2");
    ClipData clips = ClipData.newRawUri("", one); clips.addItem(new ClipData.Item(two));
    Intent data = new Intent(); data.setClipData(clips);
    shadowOf(a).receiveResult(req, Activity.RESULT_OK, data);
    // Both URIs reach the web page's callback in the order they were picked.
    assertArrayEquals(new Uri[] {one, two}, got[0]);
    tap(a, "قص ودمج");
    // A later pick in the merge panel must still reach that panel and not the web callback.
    pickClips(a, "clip-w");
    assertNotNull(shown(a, "١ · clip-"));
  }

  @Test public void verifyRules() {
    // Surrounding spaces are ignored when comparing. A date 61 s after the reference time given as
    // the third argument is reported as FutureDate.
    assertEquals("", Verify.value(" 2026-01-01T00:00:00Z ", "2026-01-01T00:00:00Z", Verify.parse("2026-01-01T00:00:00Z")));
    assertEquals("ValueMismatch", Verify.value("a", "b", 0));
    assertEquals("FutureDate", Verify.value("2026-01-01T00:01:01Z", "2026-01-01T00:01:01Z", Verify.parse("2026-01-01T00:00:00Z")));
    assertEquals("", Verify.count(2, 2));
    assertEquals("CountMismatch", Verify.count(2, 1));
  }

  @Test public void verifyParse() {
    long utc = Verify.parse("2026-03-01T10:30:00Z");
    // 2026-03-01T10:30Z in epoch milliseconds. Both following forms shift to the same instant:
    // 12:30 at +02:00 and 08:00 at -02:30, the latter also using a space in place of T.
    assertEquals(1772361000000L, utc);
    assertEquals(utc, Verify.parse("2026-03-01T12:30:00+02:00"));
    assertEquals(utc, Verify.parse("2026-03-01 08:00:00-02:30"));
    // Month 13, hour 24 and a date missing its day all give -1.
    assertEquals(-1, Verify.parse("2026-13-01"));
    assertEquals(-1, Verify.parse("2026-03-01T24:00:00Z"));
    assertEquals(-1, Verify.parse("2026-03"));
    assertFalse(Verify.isDate("not a date"));
  }

  @Test public void verifyTextChecks() {
    // The empty text yields this seed value in hex followed by "-0". The next two lines show the
    // result is stable and depends on character order.
    assertEquals(Long.toHexString(1125899906842597L) + "-0", Verify.fp(""));
    assertEquals(Verify.fp("ab"), Verify.fp("ab"));
    assertFalse(Verify.fp("ab").equals(Verify.fp("ba")));
    assertEquals("MissingText", Verify.manual("abc", new String[] {"x"}, null, false));
    // The empty required string does not cause a MissingText result. Card "z" is absent from
    // "abc", which gives CardMissing unless the last argument is true.
    assertEquals("CardMissing", Verify.manual("abc", new String[] {"a", ""}, new String[] {"z"}, false));
    assertEquals("", Verify.manual("abc", new String[] {"a"}, new String[] {"z"}, true));
    // Empty and null needles are not counted, and only "b" occurs, so the count is 1.
    assertEquals(1, Verify.found("abc", new String[] {"", null, "b", "q"}));
    assertEquals("", Verify.updatedAtOf("{\"id\":1}"));
    // The value is found even with a space after the colon. A JSON object without updated_at
    // yields "".
    assertEquals("2026-01-02", Verify.updatedAtOf("{\"updated_at\": \"2026-01-02\"}"));
    // The minus sign stays in front and the digits become Arabic-Indic.
    assertEquals("-٤٢", com.welvitix.app.ArabicDigitsKt.toArabic(-42));
  }
}
