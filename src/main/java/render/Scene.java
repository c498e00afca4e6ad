/*
 * Holds one model's shared state: its producer, its native handle (zero when there is none), the
 * last Surface given to native, and the active flag that SurfaceCallback clears while the host has
 * no surface.
 */
package render;

import android.view.Surface;

import io.flutter.view.TextureRegistry;

/** One loaded model: its producer, its native handle and the Surface last handed to native. */
public final class Scene {
  public final TextureRegistry.SurfaceProducer producer;
  public long handle;
  public Surface surface;
  // Read on the main thread and on the GPU thread.
  public volatile boolean active = true;

  public Scene(TextureRegistry.SurfaceProducer producer) {
    this.producer = producer;
  }
}
