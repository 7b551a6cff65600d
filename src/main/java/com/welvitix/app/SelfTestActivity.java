/*
 * The editor's self-test, built in code in EditorActivity's look. After a video is chosen it runs,
 * on a worker thread, the three stages its button names on that video: a Cut over the first three
 * seconds, a Burn of a fixed text over the same range, and an export check that the Burn output
 * exists and is not empty. Each stage adds one line as it finishes; a failed stage shows its note
 * in red and the next stages still run.
 */
package com.welvitix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public final class SelfTestActivity extends Activity {
    private final int PICK_V = 11;
    /** The range every stage runs over: the first three seconds, in microseconds. */
    private final long RANGE_US = 3_000_000L;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private android.widget.LinearLayout lines;
    private android.widget.TextView status;

    private android.widget.TextView line(String s, int color) { android.widget.TextView t = new android.widget.TextView(this); t.setText(s); t.setTextSize(13); t.setTextColor(color); t.setPadding(0,0,0,10); return t; }

    @Override protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF10141A);
        root.setPadding(28, 40, 28, 28);
        android.widget.TextView title = new android.widget.TextView(this);
        title.setText("فحص ذاتي (قص + نص + تصدير)"); title.setTextSize(20); title.setTextColor(0xFFFFFFFF); title.setPadding(0,0,0,14);
        root.addView(title);
        status = line("اختار فيديو للفحص.", 0xFF98A2B3);
        root.addView(status);
        android.widget.Button pick = new android.widget.Button(this);
        pick.setText("اختار فيديو"); pick.setTextSize(17); pick.setBackgroundColor(0xFFC9A227); pick.setTextColor(0xFF10141A);
        pick.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("video/*");
            startActivityForResult(i, PICK_V);
        });
        root.addView(pick);
        lines = new android.widget.LinearLayout(this);
        lines.setOrientation(android.widget.LinearLayout.VERTICAL);
        lines.setPadding(0, 16, 0, 0);
        root.addView(lines);
        setContentView(root);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != PICK_V || res != RESULT_OK || data == null || data.getData() == null) return;
        final Uri video = data.getData();
        lines.removeAllViews();
        status.setText("بيفحص…");
        final File cut = new File(getExternalFilesDir(null), "selftest_cut.mp4");
        final File burned = new File(getExternalFilesDir(null), "selftest_text.mp4");
        new Thread(() -> {
            Cut.Result c = Cut.INSTANCE.run(this, video, cut, 0, RANGE_US, null);
            show(c.getOk(), "١. القص", c.getOk() ? c.getNote() + " · " + c.getTracks() + " · " + ArabicDigitsKt.toArabic((int) c.getMs()) + " مللي" : c.getNote());
            Burn.Result b = Burn.INSTANCE.run(this, video, burned, 0, RANGE_US, "فحص النص ١٢٣", null);
            show(b.getOk(), "٢. النص", b.getOk() ? ArabicDigitsKt.toArabic(b.getFrames()) + " فريم · " + ArabicDigitsKt.toArabic((int) b.getMs()) + " مللي" : b.getNote());
            boolean saved = burned.exists() && burned.length() > 0;
            show(saved, "٣. التصدير", saved ? ArabicDigitsKt.toArabic((int) (burned.length() / 1024)) + " ك.ب" : "الملف مش موجود أو فاضي");
            ui.post(() -> status.setText("الفحص خلص"));
        }).start();
    }

    private void show(boolean ok, String stage, String note) {
        ui.post(() -> lines.addView(line(stage + ": " + (ok ? "نجح" : "فشل") + " · " + note, ok ? 0xFFC9A227 : 0xFFFF8A80)));
    }
}
