package com.wellaria.trackerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the UI language chosen in the ui_lang setting (empty: the system's language).
 */
public class LocaleManager {
    private final SharedPreferences mPrefs;

    public LocaleManager(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Sets the chosen locale as the default and on the context's own resources, so callers that
     * keep using the context they passed in see it too, and returns a context configured with it.
     */
    @SuppressWarnings("deprecation")
    public Context setLocale(Context context) {
        String language = mPrefs.getString("ui_lang", "");
        Locale locale = language.isEmpty() ? Resources.getSystem().getConfiguration().locale : new Locale(language);
        Locale.setDefault(locale);
        MonitoringActivity.setAppLanguage(locale.getLanguage());

        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }
}
