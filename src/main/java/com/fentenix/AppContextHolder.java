package com.fentenix;

import android.content.Context;

/**
 * Holds the application context, set once at the app's start.
 */
public class AppContextHolder {
    private static final AppContextHolder instance = new AppContextHolder();
    private Context context = null;

    public static AppContextHolder getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
