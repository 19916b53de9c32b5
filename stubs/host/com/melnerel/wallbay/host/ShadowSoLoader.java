/*
 * Host part (Robolectric): Fresco.initialize starts SoLoader, which looks up the app's native
 * library folder; Robolectric leaves nativeLibraryDir null, so SoLoader.init fails there. This
 * shadow lets init pass, and Fresco runs on the JVM's own image decoding.
 */
package com.melnerel.wallbay.host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, int flags) {
    }
}
