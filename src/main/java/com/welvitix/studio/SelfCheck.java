/*
 * The launch self-check, built on Verify: it reads the activities the package declares, checks
 * that each of the given screens is among them and how many of the given texts occur in their
 * names, and logs one line that starts with Verify.MARK. It changes no screen.
 */
package com.welvitix.studio;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class SelfCheck {
  private SelfCheck(){}

  public static void start(Activity a,Class<?>[] screens,String[] texts) throws PackageManager.NameNotFoundException {
    ActivityInfo[] acts=a.getPackageManager().getPackageInfo(a.getPackageName(),PackageManager.GET_ACTIVITIES).activities;
    Set<String> declared=new HashSet<String>(); StringBuilder names=new StringBuilder();
    if(acts!=null) for(ActivityInfo ai:acts){ declared.add(ai.name); names.append(ai.name).append('\n'); }
    int in=0; for(Class<?> c:screens) if(declared.contains(c.getName())) in++;
    String code=Verify.count(screens.length,in);
    if(code.isEmpty()) code=Verify.count(texts.length,Verify.found(names.toString(),texts));
    Log.i("SelfCheck",Verify.MARK+" "+(code.isEmpty()?"passed":code)+" "+Verify.fp(names.toString()));
  }
}
