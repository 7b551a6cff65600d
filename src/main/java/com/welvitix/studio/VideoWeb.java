/*
 * The full editor tab: a WebView showing the page editor.html from the assets, with JavaScript
 * and DOM storage on. The page's file inputs go through onShowFileChooser and come back through
 * onActivityResult under a request code of their own; its export hands the finished video to
 * save, which writes it under Movies/WelvitixStudio where the merge writes too.
 */
package com.welvitix.studio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

public class VideoWeb {
  /** Request code of the page's file chooser; 2, 11 and 12 belong to the other pickers. */
  static final int PICK_FILES=21;
  private final WebView web;
  private ValueCallback<Uri[]> pending;

  public VideoWeb(final Activity a){
    web=new WebView(a);
    web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setMediaPlaybackRequiresUserGesture(false);
    web.setBackgroundColor(MainActivity.BG);
    web.addJavascriptInterface(this,"Studio");
    web.setWebChromeClient(new WebChromeClient(){
      @Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> cb,FileChooserParams p){
        if(pending!=null) pending.onReceiveValue(null);
        pending=cb;
        Intent i=p.createIntent(); if(p.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
        a.startActivityForResult(i,PICK_FILES); return true;
      }
    });
    web.loadUrl("file:///android_asset/editor.html");
  }

  public View view(){ return web; }

  /** Answers the file chooser's request code alone; a cancelled pick gives the page null. */
  public void onActivityResult(int rc,int res,Intent data){
    if(rc!=PICK_FILES||pending==null) return;
    Uri[] uris=null;
    if(res==Activity.RESULT_OK&&data!=null&&data.getClipData()!=null){
      uris=new Uri[data.getClipData().getItemCount()];
      for(int i=0;i<uris.length;i++) uris[i]=data.getClipData().getItemAt(i).getUri();
    } else uris=WebChromeClient.FileChooserParams.parseResult(res,data);
    pending.onReceiveValue(uris); pending=null;
  }

  /** Goes back in the page's history when it can; true means the back press was handled. */
  public boolean back(){ if(web.canGoBack()){ web.goBack(); return true; } return false; }

  /** Called by the page's export: writes the base64 video under Movies/WelvitixStudio. */
  @JavascriptInterface public String save(String base64,String name){
    try{
      File dir=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),"WelvitixStudio"); if(!dir.exists()) dir.mkdirs();
      File out=new File(dir,new File(name).getName());
      FileOutputStream os=new FileOutputStream(out); os.write(Base64.decode(base64,Base64.DEFAULT)); os.close();
      return out.getAbsolutePath();
    }catch(Exception e){ return "فشل: "+e.getMessage(); }
  }
}
