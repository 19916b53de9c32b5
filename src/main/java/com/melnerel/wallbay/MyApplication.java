package com.melnerel.wallbay;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.facebook.drawee.backends.pipeline.Fresco;

public class MyApplication extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity starts, so Fresco is ready before a SimpleDraweeView is
        // inflated.
        Fresco.initialize(this);
    }

    /**
     * WorkManager starts on demand with this configuration the first time the settings, the
     * viewer or a scheduled run asks for it.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
