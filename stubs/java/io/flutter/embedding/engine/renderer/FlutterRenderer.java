// Stand-in for Flutter's renderer (the host program): it hands out surface producers, whose
// Surfaces draw nowhere but know the size they were made for.
package io.flutter.embedding.engine.renderer;

import android.view.Surface;

import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out numbered producers whose Surfaces, unlike Flutter's, draw nowhere and only record a
 * size; setSurfacesAvailable fires each set callback, and going unavailable drops every Surface so
 * the next getSurface builds a fresh one.
 */
public class FlutterRenderer implements TextureRegistry {
  private final List<Producer> live = new ArrayList<>();
  private long nextId;
  private boolean available = true;

  @Override
  public SurfaceProducer createSurfaceProducer() {
    Producer producer = new Producer(nextId++);
    live.add(producer);
    return producer;
  }

  /** The host cleans up every surface when the app goes to the background and offers new ones back. */
  public void setSurfacesAvailable(boolean available) {
    if (this.available == available) return;
    this.available = available;
    for (Producer producer : new ArrayList<>(live)) {
      if (producer.callback != null && available) {
        producer.callback.onSurfaceAvailable();
      } else if (producer.callback != null) {
        producer.callback.onSurfaceCleanup();
      }
      if (!available) producer.surface = null;
    }
  }

  public static final class SizedSurface extends Surface {
    public final int width;
    public final int height;

    SizedSurface(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  private final class Producer implements SurfaceProducer {
    private final long id;
    private int width;
    private int height;
    private Surface surface;
    private Callback callback;

    Producer(long id) {
      this.id = id;
    }

    @Override
    public long id() {
      return id;
    }

    @Override
    public void setSize(int width, int height) {
      this.width = width;
      this.height = height;
      surface = null;
    }

    @Override
    public int getWidth() {
      return width;
    }

    @Override
    public int getHeight() {
      return height;
    }

    @Override
    public Surface getSurface() {
      return surface != null ? surface : getForcedNewSurface();
    }

    @Override
    public Surface getForcedNewSurface() {
      surface = new SizedSurface(width, height);
      return surface;
    }

    @Override
    public void setCallback(Callback callback) {
      this.callback = callback;
    }

    @Override
    public void release() {
      live.remove(this);
      surface = null;
    }
  }
}
