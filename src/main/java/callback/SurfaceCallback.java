/*
 * Pauses a Scene while the host takes its surface away and resumes it when one is offered again;
 * the public fields must be set before the producer calls back.
 */
package callback;

import io.flutter.view.TextureRegistry;

import java.util.concurrent.CountDownLatch;

import render.Scene;
import space.evtatix.live2d.Live2DGpu;

/** Pauses a scene while the host has cleaned up its surface; its next frame takes the new one. */
public final class SurfaceCallback implements TextureRegistry.SurfaceProducer.Callback {
  public Scene scene;
  public Live2DGpu gpu;
  public TextureRegistry.SurfaceProducer producer;

  @Override
  public void onSurfaceAvailable() {
    scene.active = true;
  }

  /** Returns once native has let go of the surface, because the host takes it away then. */
  @Override
  public void onSurfaceCleanup() {
    scene.active = false;
    CountDownLatch detached = new CountDownLatch(1);
    // Detaches on the Live2DGpu worker while this thread waits on the latch; a zero handle has
    // nothing to detach.
    Live2DGpu.worker.post(() -> {
      if (scene.handle != 0L) {
        gpu.nativeSurface(scene.handle, null);
      }
      scene.surface = null;
      detached.countDown();
    });
    try {
      detached.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
