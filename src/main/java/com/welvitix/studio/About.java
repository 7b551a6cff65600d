/*
 * The studio's footer: one small centred line with the app's name and its version.
 */
package com.welvitix.studio;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.welvitix.app.ArabicDigitsKt;

public final class About {
  private About(){}

  /** The app's name and the package's versionName in Arabic-Indic digits, in the given colour. */
  public static View footer(Context ctx,int color){
    String version="";
    try{ version=ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0).versionName; }catch(Exception e){}
    StringBuilder v=new StringBuilder();
    for(char c:String.valueOf(version).toCharArray()) v.append(c>='0'&&c<='9'?ArabicDigitsKt.toArabic(c-'0'):String.valueOf(c));
    TextView t=new TextView(ctx); t.setText(ctx.getString(R.string.app_name)+" · الإصدار "+v); t.setTextSize(11); t.setTextColor(color); t.setGravity(Gravity.CENTER);
    int px=(int)(ctx.getResources().getDisplayMetrics().density*14+0.5f), py=(int)(ctx.getResources().getDisplayMetrics().density*8+0.5f);
    t.setPadding(px,py,px,py);
    return t;
  }
}
