// Stand-in for Flutter's TextureRegistry (the host program).
package io.flutter.view;

import android.view.Surface;

/**
 * Offers only surface producers, unlike Flutter's fuller registry.
 */
public interface TextureRegistry {
  SurfaceProducer createSurfaceProducer();

  interface SurfaceProducer {
    long id();

    void setSize(int width, int height);

    int getWidth();

    int getHeight();

    Surface getSurface();

    Surface getForcedNewSurface();

    void setCallback(Callback callback);

    void release();

    interface Callback {
      void onSurfaceAvailable();

      void onSurfaceCleanup();
    }
  }
}
