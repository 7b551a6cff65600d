/*
 * The start command's launcher, not a test: Robolectric starts the two launcher activities and
 * this prints the texts each screen shows. Run it with the README's start command.
 */
package com.welvitix.studio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvitix.app.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start(){
    for(Class<? extends Activity> c:new Class[]{MainActivity.class,EditorActivity.class}){
      Activity a=Robolectric.buildActivity(c).setup().get();
      System.out.println("== "+a.getTitle()+" ("+c.getSimpleName()+")");
      print(a.getWindow().getDecorView());
    }
  }

  static void print(View v){
    if(v instanceof TextView&&v.getVisibility()==View.VISIBLE) System.out.println("  "+((TextView)v).getText());
    if(v instanceof ViewGroup) for(int i=0;i<((ViewGroup)v).getChildCount();i++) print(((ViewGroup)v).getChildAt(i));
  }
}
