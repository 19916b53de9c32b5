/*
 * Host part (Robolectric): Fresco keeps downloaded bytes in native memory chunks by default,
 * which need its native library; the JVM has none. This shadow hands Fresco its own Java-heap
 * chunk pool instead, so images load and decode as on a device.
 */
package com.melnerel.wallbay.host;

import com.facebook.imagepipeline.memory.MemoryChunkPool;
import com.facebook.imagepipeline.memory.PoolFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(PoolFactory.class)
public class ShadowPoolFactory {

    @RealObject
    private PoolFactory poolFactory;

    @Implementation
    protected MemoryChunkPool getMemoryChunkPool(int memoryChunkType) {
        return poolFactory.getBufferMemoryChunkPool();
    }
}
