package com.melnerel.wallbay;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity starts, so Fresco is ready before a SimpleDraweeView is
        // inflated.
        Fresco.initialize(this);
    }
}
