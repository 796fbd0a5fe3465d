// Stand-in for the Flutter embedding's texture registry: each entry is a SurfaceTexture with an id,
// which Flutter would show in a Texture widget.
package io.flutter.view;

import android.graphics.SurfaceTexture;

import java.util.concurrent.atomic.AtomicLong;

public class TextureRegistry {
    private final AtomicLong nextId = new AtomicLong();

    public SurfaceTextureEntry createSurfaceTexture() {
        return new SurfaceTextureEntry(nextId.getAndIncrement(), new SurfaceTexture(0));
    }

    public static final class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture surfaceTexture;

        SurfaceTextureEntry(long id, SurfaceTexture surfaceTexture) {
            this.id = id;
            this.surfaceTexture = surfaceTexture;
        }

        public SurfaceTexture surfaceTexture() {
            return surfaceTexture;
        }

        public long id() {
            return id;
        }
    }
}
