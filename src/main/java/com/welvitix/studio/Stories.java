/*
 * The children's stories tab: a scrolling panel in the studio's look with a gold heading and one
 * rounded card per story, each with its title and its text. The stories are the app's own text.
 */
package com.welvitix.studio;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class Stories {
  // عنوان ونص كل حكاية
  static final String[][] STORIES={
    {"الأرنب والسلحفاة","الأرنب كان فاكر نفسه أسرع واحد في الغابة، فنام في نص السباق. السلحفاة فضلت ماشية شوية شوية لحد ما وصلت الأول. اللي بيكمّل بيوصل."},
    {"العصفورة والشجرة","عصفورة صغيرة بنت عشها على شجرة كبيرة. لما الريح جت جامد، الشجرة مسكت العش بفروعها، والعصفورة غنّت لها كل صبح. الصحاب بيساعدوا بعض."},
    {"القطة اللي بتحب تشارك","القطة مشمش لقت سمكة كبيرة، وبدل ما تاكلها لوحدها قسمتها مع صحابها. بالليل لما جاعت، صحابها جابوا لها أكل. الخير بيرجع لصاحبه."}
  };
  private final Context ctx;
  public Stories(Context ctx){ this.ctx=ctx; }

  private int dp(float v){ return (int)(v*ctx.getResources().getDisplayMetrics().density+0.5f); }
  private TextView text(String s,float sp,int color,boolean bold){TextView t=new TextView(ctx);t.setText(s);t.setTextSize(sp);t.setTextColor(color);if(bold)t.setTypeface(Typeface.DEFAULT_BOLD);return t;}

  /** A fresh panel on every call, so the tab can add it again after another tab was shown. */
  public View view(){
    ScrollView scroll=new ScrollView(ctx); LinearLayout body=new LinearLayout(ctx); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(12),dp(12),dp(12),dp(16)); scroll.addView(body);
    TextView head=text("حكايات الأطفال",18,MainActivity.GOLD,true); head.setPadding(0,0,0,dp(10)); body.addView(head);
    for(String[] s:STORIES){
      LinearLayout card=new LinearLayout(ctx); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(12),dp(10),dp(12),dp(10));
      GradientDrawable g=new GradientDrawable(); g.setColor(MainActivity.CARD); g.setCornerRadius(dp(12)); g.setStroke(dp(1),MainActivity.BORDER); card.setBackground(g);
      card.addView(text(s[0],15,MainActivity.TXT,true));
      TextView t=text(s[1],13,MainActivity.MUTED,false); t.setPadding(0,dp(6),0,0); card.addView(t);
      LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.setMargins(0,0,0,dp(8)); body.addView(card,p);
    }
    return scroll;
  }
}
