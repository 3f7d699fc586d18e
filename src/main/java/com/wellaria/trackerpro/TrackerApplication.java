/*
 * Holds one LocaleManager in a static field, created when the base context is attached, and uses
 * it to apply the locale to that context and again on each configuration change.
 */
package com.wellaria.trackerpro;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class TrackerApplication extends Application {
  public static LocaleManager localeManager;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext((localeManager = new LocaleManager(base)).setLocale(base));
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    localeManager.setLocale(this);
  }
}
