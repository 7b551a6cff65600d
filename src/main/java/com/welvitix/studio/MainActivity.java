/*
 * Builds the whole screen in code: a header, three tabs that swap which panel fills the holder
 * area, and a trim-and-merge panel. Picking videos returns through onActivityResult with request
 * code 2; each chosen video is copied into the cache, its duration is read, and a row with start
 * and end fields is added. The lists paths, durations, starts and ends grow together, so index i
 * in each belongs to the same clip. doMerge turns those rows into VideoEdit.Clip objects and
 * writes one file under the public Movies folder. The full editor is created lazily and also
 * receives activity results and back presses.
 */
package com.welvitix.studio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvitix.app.ArabicDigitsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
  // ألوان الواجهة
  static final int BG=0xFF0B0B10, CARD=0xFF14141C, BORDER=0xFF24242E, GOLD=0xFFE8B64C,
                   TXT=0xFFF1F1F5, MUTED=0xFF9A9AA4, DARKTXT=0xFF12121A;

  /**
   * Index-aligned with durations, starts and ends: onActivityResult appends to paths and durations
   * and then calls addRow, which appends to starts and ends, so doMerge can read all four lists by
   * the same index.
   */
  private final List<String> paths = new ArrayList<String>();
  private final List<Long> durations = new ArrayList<Long>();
  private final List<EditText> starts = new ArrayList<EditText>();
  private final List<EditText> ends = new ArrayList<EditText>();
  private LinearLayout list; private TextView status;
  /**
   * Holds the full editor, which stays null until its tab is first tapped; onActivityResult and
   * onBackPressed check for null before forwarding to it.
   */
  private final VideoWeb[] webEd = new VideoWeb[1];

  /**
   * Converts dp to pixels, rounding to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5,
   * which truncates to 28.
   */
  private int dp(float v){ return (int)(v*getResources().getDisplayMetrics().density+0.5f); }
  /**
   * Makes a rounded rectangle whose radius is given in dp; passing a stroke of 0 means no border
   * is drawn.
   */
  private GradientDrawable box(int fill,int stroke,float r){GradientDrawable g=new GradientDrawable();g.setColor(fill);g.setCornerRadius(dp(r));if(stroke!=0)g.setStroke(dp(1),stroke);return g;}
  private TextView text(String s,float sp,int color,boolean bold){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(color);if(bold)t.setTypeface(Typeface.DEFAULT_BOLD);return t;}

  @Override protected void onCreate(Bundle b){
    super.onCreate(b);
    getWindow().setStatusBarColor(CARD);
    // Any Throwable from SelfCheck.start is swallowed, so the screen is still built if that call
    // fails.
    try{ SelfCheck.start(this, new Class<?>[]{MainActivity.class}, new String[0]); }catch(Throwable ig){}
    LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);

    // ترويسة (نقطة ذهبية + عنوان)
    LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.setBackgroundColor(CARD); head.setPadding(dp(14),dp(12),dp(14),dp(12));
    View dot=new View(this); dot.setBackground(box(GOLD,0,50));
    LinearLayout.LayoutParams dotParams=new LinearLayout.LayoutParams(dp(10),dp(10)); dotParams.setMargins(0,0,dp(8),0); head.addView(dot,dotParams);
    head.addView(text("ستوديو أولامي",16,TXT,true));
    root.addView(head);
    // وصف مختصر تحت العنوان
    TextView sub=text("قص ودمج بدون إعادة ترميز · والمحرر الكامل: كتابة وفلاتر وانتقالات وموسيقى وتصدير",12,MUTED,false);
    sub.setPadding(dp(14),dp(8),dp(14),dp(8)); sub.setBackgroundColor(0xFF141418); root.addView(sub);

    // تبويبات: قص/دمج، حكايات الأطفال، المحرر الكامل
    LinearLayout tabs=new LinearLayout(this); tabs.setGravity(Gravity.CENTER_VERTICAL); tabs.setPadding(dp(12),dp(10),dp(12),dp(10));
    final TextView tMerge=text("قص ودمج",14,DARKTXT,true), tStory=text("حكايات الأطفال",14,MUTED,false);
    for(TextView tv:new TextView[]{tMerge,tStory}){ tv.setGravity(Gravity.CENTER); tv.setPadding(0,dp(10),0,dp(10)); }
    tMerge.setBackground(box(GOLD,0,14)); tStory.setBackground(box(CARD,BORDER,14));
    // A width of 0 with weight 1f, and WRAP_CONTENT for height, lets the three tabs split the
    // row into equal widths.
    LinearLayout.LayoutParams tp1=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1f); tp1.setMargins(0,0,dp(5),0);
    LinearLayout.LayoutParams tp2=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1f); tp2.setMargins(dp(5),0,0,0);
    final TextView tWeb=text("المحرر الكامل",14,MUTED,false); tWeb.setGravity(Gravity.CENTER); tWeb.setPadding(0,dp(10),0,dp(10)); tWeb.setBackground(box(CARD,BORDER,14));
    LinearLayout.LayoutParams tp3=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1f); tp3.setMargins(dp(5),0,0,0);
    tabs.addView(tMerge,tp1); tabs.addView(tStory,tp2); tabs.addView(tWeb,tp3);
    root.addView(tabs);

    ScrollView scroll=new ScrollView(this); LinearLayout body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(12),dp(12),dp(12),dp(16)); scroll.addView(body);
    // The footer is added to root before the holder, so it sits between the tabs and the content
    // area.
    root.addView(About.footer(this,MUTED)); setContentView(root);

    final Stories stories=new Stories(this);
    // holder يحوي اللوحة المعروضة حسب التبويب المختار
    final LinearLayout holder=new LinearLayout(this); holder.setOrientation(LinearLayout.VERTICAL);
    // A height of 0 with weight 1f makes the holder take all the vertical space that is left.
    holder.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1f)); root.addView(holder,new LinearLayout.LayoutParams(MATCH_PARENT,0,1f));
    root.removeView(scroll);
    // Each tab listener replaces the holder's only child and restyles all three tabs: the chosen
    // one is gold and bold, the others use the card color, a border and muted text. The same
    // scroll view is re-added here, so the clip rows survive switching tabs.
    tMerge.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ holder.removeAllViews(); holder.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1f)); tMerge.setTextColor(DARKTXT); tMerge.setTypeface(Typeface.DEFAULT_BOLD); tMerge.setBackground(box(GOLD,0,14)); tStory.setTextColor(MUTED); tStory.setTypeface(Typeface.DEFAULT); tStory.setBackground(box(CARD,BORDER,14)); tWeb.setTextColor(MUTED); tWeb.setTypeface(Typeface.DEFAULT); tWeb.setBackground(box(CARD,BORDER,14)); }});
    tStory.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ holder.removeAllViews(); holder.addView(stories.view(),new LinearLayout.LayoutParams(MATCH_PARENT,0,1f)); tStory.setTextColor(DARKTXT); tStory.setTypeface(Typeface.DEFAULT_BOLD); tStory.setBackground(box(GOLD,0,14)); tMerge.setTextColor(MUTED); tMerge.setTypeface(Typeface.DEFAULT); tMerge.setBackground(box(CARD,BORDER,14)); tWeb.setTextColor(MUTED); tWeb.setTypeface(Typeface.DEFAULT); tWeb.setBackground(box(CARD,BORDER,14)); }});
    // The editor is built on the first tap and reused on later taps, so its state persists between
    // visits to the tab.
    tWeb.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ if(webEd[0]==null) webEd[0]=new VideoWeb(MainActivity.this); holder.removeAllViews(); holder.addView(webEd[0].view(),new LinearLayout.LayoutParams(MATCH_PARENT,0,1f)); tWeb.setTextColor(DARKTXT); tWeb.setTypeface(Typeface.DEFAULT_BOLD); tWeb.setBackground(box(GOLD,0,14)); tMerge.setTextColor(MUTED); tMerge.setTypeface(Typeface.DEFAULT); tMerge.setBackground(box(CARD,BORDER,14)); tStory.setTextColor(MUTED); tStory.setTypeface(Typeface.DEFAULT); tStory.setBackground(box(CARD,BORDER,14)); }});

    // زر اختيار مقاطع الفيديو
    final TextView pick=text("اختار مقاطع الفيديو",15,DARKTXT,true); pick.setGravity(Gravity.CENTER); pick.setBackground(box(GOLD,0,12)); pick.setPadding(0,dp(13),0,dp(13));
    // Request code 2 must match the check in onActivityResult. EXTRA_ALLOW_MULTIPLE lets the
    // picker return several videos in ClipData.
    pick.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ Intent i=new Intent(Intent.ACTION_GET_CONTENT); i.setType("video/*"); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true); startActivityForResult(Intent.createChooser(i,"اختار مقاطع"),2); }});
    body.addView(pick, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
    list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); body.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
    status=text("مفيش مقاطع مختارة.",13,MUTED,false); status.setPadding(0,dp(10),0,dp(10)); body.addView(status);
    // زر الدمج والتصدير
    TextView go=text("دمج وتصدير",15,DARKTXT,true); go.setGravity(Gravity.CENTER); go.setBackground(box(GOLD,0,12)); go.setPadding(0,dp(13),0,dp(13));
    go.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ doMerge(); }});
    body.addView(go, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
  }

  // onActivityResult للمحرر الكامل والاختيار المتعدد للقص/الدمج
  @Override protected void onActivityResult(int rc,int res,Intent data){
    // Every result is forwarded to the editor, whatever its request code, before this panel
    // handles only request 2 with RESULT_OK.
    super.onActivityResult(rc,res,data); if(webEd[0]!=null) webEd[0].onActivityResult(rc,res,data);
    if(rc!=2||res!=RESULT_OK||data==null) return;
    List<Uri> uris=new ArrayList<Uri>();
    // A multi-select result arrives as ClipData, while a single pick may arrive only through
    // getData, so both are checked.
    if(data.getClipData()!=null){ for(int i=0;i<data.getClipData().getItemCount();i++) uris.add(data.getClipData().getItemAt(i).getUri()); }
    else if(data.getData()!=null){ uris.add(data.getData()); }
    // Each video is handled on its own: if copying or listing one throws, a toast is shown and the
    // loop continues. A path is stored only after the copy succeeds, which keeps the four lists
    // aligned.
    for(Uri u:uris){
      try{
        String path=copyToCache(u); long dur=durationOf(path);
        paths.add(path); durations.add(dur); addRow(paths.size()-1,path,dur);
      }catch(Exception e){ Toast.makeText(this,"مش قادر أفتح مقطع",Toast.LENGTH_SHORT).show(); }
    }
    // The count covers every clip picked so far, including earlier picks, because nothing here
    // clears the lists.
    status.setText(ArabicDigitsKt.toArabic(paths.size())+" مقطع مختار");
  }

  private void addRow(final int i,String path,long dur){
    LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); row.setBackground(box(CARD,BORDER,12)); row.setPadding(dp(12),dp(10),dp(12),dp(10));
    // The row shows the text after the last slash, for example clip-123.mp4.
    String nm=path.substring(path.lastIndexOf('/')+1);
    row.addView(text(ArabicDigitsKt.toArabic(i+1)+" · "+nm,13,TXT,true));
    // Milliseconds are truncated to whole seconds, so 65400 ms is shown as 65.
    row.addView(text("المدة: "+ArabicDigitsKt.toArabic((int)(dur/1000))+" ثانية",12,MUTED,false));
    LinearLayout rng=new LinearLayout(this); rng.setGravity(Gravity.CENTER_VERTICAL);
    // Both fields start at "0". The label beside them tells the user that 0 means the end of the
    // clip; how 0 is actually treated depends on VideoEdit.merge.
    EditText s=num("0"), e=num("0"); starts.add(s); ends.add(e);
    rng.addView(text("من ",12,MUTED,false)); rng.addView(s,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1f)); rng.addView(text("  إلى ",12,MUTED,false)); rng.addView(e,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1f));
    rng.addView(text("  ٠ = لآخر المقطع",11,MUTED,false));
    row.addView(rng);
    LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.setMargins(0,0,0,dp(8)); list.addView(row,p);
  }
  /**
   * TYPE_CLASS_NUMBER with no flags offers a digits-only keyboard.
   */
  private EditText num(String v){ EditText e=new EditText(this); e.setText(v); e.setTextColor(TXT); e.setTextSize(14); e.setBackground(box(BG,BORDER,8)); e.setPadding(dp(8),dp(6),dp(8),dp(6)); e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); return e; }

  private String copyToCache(Uri u) throws Exception {
    File out=new File(getCacheDir(),"clip-"+System.currentTimeMillis()+".mp4");
    // Copies the stream in 64 KiB chunks until read returns 0 or less.
    try(InputStream in=getContentResolver().openInputStream(u); FileOutputStream os=new FileOutputStream(out)){ byte[] buf=new byte[65536]; int r; while((r=in.read(buf))>0) os.write(buf,0,r); } return out.getAbsolutePath();
  }
  /**
   * Reads the duration metadata in milliseconds; a missing key or any exception gives 0, and the
   * retriever is released on every path.
   */
  private long durationOf(String p){ MediaMetadataRetriever m=new MediaMetadataRetriever(); try{ m.setDataSource(p); String d=m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); return d!=null?Long.parseLong(d):0; }catch(Exception e){ return 0; }finally{ try{ m.release(); }catch(Exception e){} } }
  /**
   * Blank or non-numeric input becomes 0.
   */
  private long parse(String s){ try{return Long.parseLong(s.trim());}catch(Exception e){return 0;} }

  private void doMerge(){
    if(paths.isEmpty()){ Toast.makeText(this,"اختار مقطع الأول",Toast.LENGTH_SHORT).show(); return; }
    List<VideoEdit.Clip> clips=new ArrayList<VideoEdit.Clip>();
    // Fields hold seconds and are scaled to milliseconds, so "12" becomes 12000.
    for(int i=0;i<paths.size();i++){ long start=parse(starts.get(i).getText().toString())*1000, end=parse(ends.get(i).getText().toString())*1000; clips.add(new VideoEdit.Clip(paths.get(i), start, end)); }
    // The WelvitixStudio folder inside the public Movies directory is created on first use.
    File dir=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),"WelvitixStudio"); if(!dir.exists()) dir.mkdirs();
    final File out=new File(dir,"merge-"+System.currentTimeMillis()+".mp4");
    // The merge runs on its own thread so the screen stays responsive; its result is shown on the
    // UI thread.
    new Thread(new Runnable(){ public void run(){
      final VideoEdit.Result r=VideoEdit.merge(clips,out.getAbsolutePath());
      runOnUiThread(new Runnable(){ public void run(){
        // On success the status shows the file name, the whole seconds, width×height, and then the
        // full path on a second line.
        if(r.ok){ status.setText("اتصدّر: "+out.getName()+" · "+ArabicDigitsKt.toArabic((int)(r.durationMs/1000))+" ثانية · "+ArabicDigitsKt.toArabic(r.width)+"×"+ArabicDigitsKt.toArabic(r.height)+"\n"+out.getAbsolutePath()); Toast.makeText(MainActivity.this,"تم التصدير",Toast.LENGTH_LONG).show(); }
        else status.setText("فشل: "+r.message);
      }});
    }}).start();
  }
  /**
   * The editor gets the back press first; if back() returns true, the activity is not closed.
   */
  @Override public void onBackPressed(){ if(webEd[0]!=null&&webEd[0].back()) return; super.onBackPressed(); }
}
