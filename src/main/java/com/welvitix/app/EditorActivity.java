/*
 * Builds a one-screen video editor in code. The user picks a video through the system document
 * picker, and its duration sets the range of two seek bars measured in whole seconds; overlay text
 * and a music track are optional. Export reads the chosen range and text, runs the heavy work on a
 * background thread, and posts results back to the UI thread. Blank text runs a plain Cut;
 * otherwise Burn runs first, and a failed Burn falls back to Cut. A successful file is copied to
 * the shared media collection where the platform allows, and the status line reports the outcome.
 */
package com.welvitix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.OutputStream;

public final class EditorActivity extends Activity {
    /**
     * Request codes that tell the two picker results apart in onActivityResult.
     */
    private final int PICK_V = 11;
    private final int PICK_M = 12;
    /**
     * Bound to the main looper, so runnables posted from export's worker threads update views on
     * the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Uri videoUri;
    private Uri musicUri;
    private android.widget.TextView info, status;
    private android.widget.SeekBar startBar, endBar;
    private android.widget.EditText textIn;
    /**
     * Video length in milliseconds from metadata; 0 when it could not be read.
     */
    private long durMs = 0;

    /**
     * Padding values are raw pixels, not density-scaled.
     */
    private android.widget.LinearLayout rootView() {
        android.widget.LinearLayout r = new android.widget.LinearLayout(this);
        r.setOrientation(android.widget.LinearLayout.VERTICAL);
        r.setBackgroundColor(0xFF10141A);
        r.setPadding(28, 40, 28, 28);
        return r;
    }
    private android.widget.TextView title(String s) { android.widget.TextView t = new android.widget.TextView(this); t.setText(s); t.setTextSize(20); t.setTextColor(0xFFFFFFFF); t.setPadding(0,0,0,14); return t; }
    private android.widget.TextView note(String s) { android.widget.TextView t = new android.widget.TextView(this); t.setText(s); t.setTextSize(13); t.setTextColor(0xFF98A2B3); t.setPadding(0,0,0,10); return t; }
    /**
     * The callback's return value is ignored; only its side effect matters.
     */
    private android.widget.Button button(String s, kotlin.jvm.functions.Function0<kotlin.Unit> onClick) {
        android.widget.Button b = new android.widget.Button(this);
        b.setText(s); b.setTextSize(17); b.setBackgroundColor(0xFFC9A227); b.setTextColor(0xFF10141A);
        b.setOnClickListener(v -> onClick.invoke());
        return b;
    }

    @Override protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.widget.LinearLayout root = rootView();
        root.addView(title("محرر الفيديو"));
        status = note("اختار فيديو الأول.");
        root.addView(status);

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        android.widget.LinearLayout body = new android.widget.LinearLayout(this);
        body.setOrientation(android.widget.LinearLayout.VERTICAL);
        sv.addView(body);
        // Zero height with weight 1 lets the scroll view fill the space below the title and
        // status, so the form scrolls while the header stays fixed.
        root.addView(sv, new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        body.addView(button("اختار فيديو", () -> { pickVideo(); return kotlin.Unit.INSTANCE; }));
        info = note("المدة: —");
        info.setPadding(0, 16, 0, 0);
        body.addView(info);

        body.addView(note("البداية"));
        startBar = new android.widget.SeekBar(this);
        body.addView(startBar);
        body.addView(note("النهاية"));
        endBar = new android.widget.SeekBar(this);
        body.addView(endBar);

        body.addView(note("نص على الفيديو (اختياري) — بيتحرق بإعادة ترميز"));
        textIn = new android.widget.EditText(this);
        textIn.setHint("اكتب النص اللي عايز يظهر");
        textIn.setTextColor(0xFFFFFFFF);
        textIn.setHintTextColor(0xFF98A2B3);
        body.addView(textIn);

        body.addView(button("اختار موسيقى (اختياري)", () -> { pickMusic(); return kotlin.Unit.INSTANCE; }));

        android.widget.Button selfTest = button("فحص ذاتي (قص + نص + تصدير)", () -> { startActivity(new Intent(this, SelfTestActivity.class)); return kotlin.Unit.INSTANCE; });
        selfTest.setPadding(0, 20, 0, 0);
        body.addView(selfTest);

        android.widget.Button export = button("صدّر الفيديو", () -> { export(); return kotlin.Unit.INSTANCE; });
        export.setPadding(0, 24, 0, 24);
        body.addView(export);

        // The two listeners keep start at or below end: dragging one bar past the other pulls the
        // other bar along. That nested setProgress call fires the other listener once, finds the
        // order already satisfied and stops. For example, start 10 with end 5 sets end to 10, and
        // the end listener sees 10 is not below 10.
        startBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(android.widget.SeekBar b, int p, boolean u) {
                if (p > endBar.getProgress()) endBar.setProgress(p);
                showRange();
            }
            public void onStartTrackingTouch(android.widget.SeekBar b) {}
            public void onStopTrackingTouch(android.widget.SeekBar b) {}
        });
        endBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(android.widget.SeekBar b, int p, boolean u) {
                if (p < startBar.getProgress()) startBar.setProgress(p);
                showRange();
            }
            public void onStartTrackingTouch(android.widget.SeekBar b) {}
            public void onStopTrackingTouch(android.widget.SeekBar b) {}
        });

        setContentView(root);
    }

    private void pickVideo() {
        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        i.setType("video/*");
        startActivityForResult(i, PICK_V);
    }
    private void pickMusic() {
        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        i.setType("audio/*");
        startActivityForResult(i, PICK_M);
    }

    @Override protected void onActivityResult(int req, int res, android.content.Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled or empty pick leaves the earlier selections untouched.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri u = data.getData();
        // Persisting the read grant can throw when the provider offers no persistable grant; the
        // failure is ignored and the URI is still used for this session.
        try { getContentResolver().takePersistableUriPermission(u, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ignored) {}
        // Any request code other than PICK_V is handled as the music pick.
        if (req == PICK_V) {
            videoUri = u;
            durMs = duration(u);
            // Floors to whole seconds with a minimum of 1, so the bars never have a zero range:
            // 2500 ms gives 2, and 400 ms or an unreadable 0 gives 1.
            int secs = Math.max((int) (durMs / 1000), 1);
            startBar.setMax(secs); endBar.setMax(secs);
            // Selects the whole video by default.
            startBar.setProgress(0); endBar.setProgress(secs);
            info.setText("المدة: " + ArabicDigitsKt.toArabic(secs) + " ثانية");
            status.setText("جاهز للقص");  status.setTextColor(0xFF98A2B3);
        } else {
            // The music choice outlives later video picks and is passed to every export.
            musicUri = u;  status.setText("الموسيقى اتاختارت");
        }
    }

    /**
     * Parses the duration metadata as milliseconds; a missing key or any failure yields 0, and the
     * retriever is released on every path.
     */
    private long duration(Uri u) {
        android.media.MediaMetadataRetriever r = new android.media.MediaMetadataRetriever();
        try { r.setDataSource(this, u); String s = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION); return Long.parseLong(s != null ? s : "0"); } catch (Throwable ignored) { return 0; } finally { try { r.release(); } catch (Throwable x) {} }
    }

    /**
     * Shows start, end and length in whole seconds with Arabic-Indic digits; for example, start 3
     * and end 10 shows a length of 7.
     */
    private void showRange() {
        int s = startBar.getProgress(), e = endBar.getProgress();
        status.setTextColor(0xFF98A2B3);
        status.setText("من " + ArabicDigitsKt.toArabic(s) + " إلى " + ArabicDigitsKt.toArabic(e) + " ثانية · الطول " + ArabicDigitsKt.toArabic(e - s) + " ثانية");
    }

    /**
     * On failure, shows the note in red and skips publishing. On success, copies the file out on a
     * worker thread and then reports its size in truncated kilobytes, so 150000 bytes shows as 146.
     */
    private void done(boolean ok, String note, File out, String detail) {
        if (!ok) { status.setTextColor(0xFFFF8A80); status.setText("التصدير فشل: " + note); return; }
        new Thread(() -> {
            String loc = publish(out);
            ui.post(() -> {
                status.setTextColor(0xFFC9A227);
                status.setText("تم · " + detail + " · " + ArabicDigitsKt.toArabic((int) (out.length() / 1024)) + " ك.ب\n" + loc);
            });
        }).start();
    }

    private void export() {
        final Uri video = videoUri;
        if (video == null) { status.setTextColor(0xFFFF8A80); status.setText("اختار فيديو الأول"); return; }
        // Bar positions are seconds. At least 1000 ms is required: start 4 and end 4 is rejected,
        // while start 4 and end 5 passes with exactly 1000.
        long s = startBar.getProgress() * 1000L, e = endBar.getProgress() * 1000L;
        if (e - s < 1000) { status.setTextColor(0xFFFF8A80); status.setText("اختار مدة أطول من ثانية"); return; }
        // A timestamped name keeps each export in its own file in the app's external files
        // directory.
        File out = new File(getExternalFilesDir(null), "welvitix_edit_" + System.currentTimeMillis() + ".mp4");
        status.setTextColor(0xFFC9A227);  status.setText("بيصدّر…");
        // The text is read here on the UI thread, before the worker starts.
        final String txt = StringsKt.trim(textIn.getText().toString()).toString();
        new Thread(() -> {
            if (StringsKt.isBlank(txt)) {
                final Cut.Result r = Cut.INSTANCE.run(this, video, out, s * 1000, e * 1000, musicUri);
                // The detail string carries tracks and elapsed milliseconds only when the cut
                // succeeded.
                ui.post(() -> done(r.getOk(), r.getNote(), out, r.getOk() ? r.getTracks() + " · " + ArabicDigitsKt.toArabic((int) r.getMs()) + " مللي" : ""));
                return;
            }
            // Posted through the view so the stage message is set on the UI thread; the color
            // stays the gold set before the thread started.
            status.post(() -> status.setText("بيحرق النص ويعيد الترميز…"));
            final Burn.Result b = Burn.INSTANCE.run(this, video, out, s * 1000, e * 1000, txt, musicUri);
            ui.post(() -> {
                if (b.getOk()) {
                    done(true, b.getNote(), out, ArabicDigitsKt.toArabic(b.getFrames()) + " فريم · " + ArabicDigitsKt.toArabic((int) b.getMs()) + " مللي");
                } else {
                    status.setTextColor(0xFFFF8A80);
                    status.setText("حرق النص فشل (" + b.getNote() + ") — بجرب من غير نص…");
                    // Fall back to a plain cut without the burned-in text
                    new Thread(() -> {
                        // This block runs on the UI thread, so the fallback needs a fresh thread.
                        // It writes to the same output file.
                        final Cut.Result c = Cut.INSTANCE.run(this, video, out, s * 1000, e * 1000, musicUri);
                        // On success, the detail line marks the output as having no text.
                        ui.post(() -> done(c.getOk(), c.getNote(), out, c.getOk() ? "من غير نص" : ""));
                    }).start();
                }
            });
        }).start();
    }

    /**
     * On API 29 and above, inserts a video row under Movies/Welvitix and streams the file into it in
     * 8 KB chunks, then returns the gallery message. On older APIs, when the insert returns null,
     * or on any exception, it returns a message naming the file in app storage; a row whose copy
     * fails is deleted. The app-storage copy is kept in every case.
     */
    private String publish(File out) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentValues v = new android.content.ContentValues();
                v.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, out.getName());
                v.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                v.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Welvitix");
                Uri uri = getContentResolver().insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
                if (uri != null) {
                    try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                        if (os != null) {
                            try (java.io.FileInputStream fis = new java.io.FileInputStream(out)) {
                                byte[] buffer = new byte[8192];
                                // read returns -1 only at end of stream, so the loop copies until
                                // then.
                                for (int n; (n = fis.read(buffer)) >= 0; ) os.write(buffer, 0, n);
                            }
                        }
                    } catch (Throwable t) {
                        // A copy that fails partway leaves no broken gallery entry behind.
                        getContentResolver().delete(uri, null, null);
                        throw t;
                    }
                    return "اتحفظ في المعرض · Movies/Welvitix";
                }
                return "اتحفظ في ملفات التطبيق: " + out.getName();
            }
            return "اتحفظ في ملفات التطبيق: " + out.getName();
        } catch (Throwable t) { return "اتحفظ في ملفات التطبيق: " + out.getName(); }
    }
}
