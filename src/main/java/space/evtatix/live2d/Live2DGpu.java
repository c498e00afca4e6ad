/*
 * Connects a Flutter method channel to a native Live2D Cubism renderer, with one scene per Flutter
 * texture. Calls arrive through onMethodCall, which owns the scene map and the surface producers.
 * Every native call is queued on one static background thread that all instances share, and each
 * reply is posted back to the main looper. "create" builds the native model and uploads atlases
 * scaled to a size limit, "frame" draws and rebinds the surface when it changes, and "dispose"
 * destroys the native scene on the GPU thread before the producer is released on the main thread.
 */
package space.evtatix.live2d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.Keep;

import callback.SurfaceCallback;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import render.Companion;
import render.Scene;

@Keep
public final class Live2DGpu implements MethodCallHandler {
  public static final Companion Companion = new Companion();

  /**
   * Started once in the static initializer and never stopped by this class, so every instance and
   * scene shares it.
   */
  private static final HandlerThread thread;

  // Native Cubism work is posted to this single GPU thread.
  public static final Handler worker;
  /**
   * Replies and producer releases are posted here, so they run on the main thread while native
   * work stays on the worker.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private final FlutterRenderer registry;
  public final MethodChannel channel;
  /**
   * Keyed by the producer's texture id, which "create" returns as textureId and later calls send
   * back as "id".
   */
  private final Map<Long, Scene> scenes = new LinkedHashMap<>();
  /**
   * Set by dispose; after that, every call is answered with a "disposed" error.
   */
  private boolean closed;

  static {
    thread = new HandlerThread("Evtatix-Cubism-GPU");
    thread.start();
    worker = new Handler(thread.getLooper());
  }

  public Live2DGpu(FlutterEngine engine) {
    registry = engine.getRenderer();
    channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "space.evtatix/live2d_gpu");
    channel.setMethodCallHandler(this);
  }

  /**
   * Runs on the GPU thread. Zeroing the handle makes any later renderFrame fail its check instead
   * of reaching native code, and clearing the surface forces a rebind. The producer is released
   * afterwards on the main thread.
   */
  private static final void destroyScene(Scene scene, Live2DGpu gpu) {
    long handle = scene.handle;
    if (handle != 0L) {
      gpu.nativeDestroy(handle);
    }
    scene.handle = 0L;
    scene.surface = null;
    gpu.main.post(() -> releaseSurface(scene));
  }

  private static final void releaseSurface(Scene scene) {
    scene.producer.release();
  }

  /**
   * Main-thread cleanup after a failed create: it drops the map entry and detaches the callback
   * before releasing the producer.
   */
  private static final void removeScene(Live2DGpu gpu, TextureRegistry.SurfaceProducer producer) {
    gpu.scenes.remove(producer.id());
    producer.setCallback(null);
    producer.release();
  }

  /**
   * Runs on the GPU thread with the surface fetched on the main thread when the call arrived. A
   * zero handle means the scene was destroyed or never finished creating, and is reported as an
   * error.
   */
  private static Object renderFrame(Scene scene, Surface surface, Live2DGpu gpu, MethodCall call) {
    if (scene.handle == 0L) {
      throw new IllegalStateException("Check failed.");
    }
    if (!scene.active) {
      return Collections.singletonMap("paused", true);
    }
    double[] timings;
    try {
      // Rebinds native output only when the producer hands out a different Surface object.
      if (surface != scene.surface) {
        gpu.nativeSurface(scene.handle, surface);
        scene.surface = surface;
      }
      long handle = scene.handle;
      Object ids = call.argument("ids");
      Objects.requireNonNull(ids);
      // A missing or differently typed ids, values, blends or delta argument throws here and is
      // handled by the catch below.
      String[] idArray = (String[]) ((Collection) ids).toArray(new String[0]);
      Object values = call.argument("values");
      Objects.requireNonNull(values);
      double[] valueArray = (double[]) values;
      Object blends = call.argument("blends");
      Objects.requireNonNull(blends);
      int[] blendArray = (int[]) blends;
      Object delta = call.argument("delta");
      Objects.requireNonNull(delta);
      timings = gpu.nativeFrame(handle, idArray, valueArray, blendArray, ((Number) delta).doubleValue());
    } catch (Throwable e) {
      // If the scene went inactive during setup or drawing, the failure is answered as a pause;
      // while the scene is still active it propagates to runTask as a "gpu" error.
      if (scene.active) {
        throw e;
      }
      return Collections.singletonMap("paused", true);
    }
    // nativeFrame returns update, submit and present times at indices 0 to 2, then the drawn width
    // and height, which are truncated to int.
    Double updateMicros = timings[0];
    Double submitMicros = timings[1];
    Double presentMicros = timings[2];
    Integer width = (int) timings[3];
    Integer height = (int) timings[4];
    Map<String, Object> frameInfo = new LinkedHashMap<>();
    frameInfo.put("updateMicros", updateMicros);
    frameInfo.put("submitMicros", submitMicros);
    frameInfo.put("presentMicros", presentMicros);
    frameInfo.put("width", width);
    frameInfo.put("height", height);
    return frameInfo;
  }

  private static Object takeSnapshot(Live2DGpu gpu, Scene scene) {
    return gpu.nativeSnapshot(scene.handle);
  }

  /**
   * Same teardown as destroyScene, but the Dart reply is sent only after the producer has been
   * released on the main thread.
   */
  private static final void destroySceneAndReply(Scene scene, Live2DGpu gpu, Result result) {
    long handle = scene.handle;
    if (handle != 0L) {
      gpu.nativeDestroy(handle);
    }
    scene.handle = 0L;
    scene.surface = null;
    gpu.main.post(() -> releaseAndReply(scene, result));
  }

  private static final void releaseAndReply(Scene scene, Result result) {
    scene.producer.release();
    result.success(null);
  }

  private static final Object createScene(Scene scene, Live2DGpu gpu, MethodCall call, TextureRegistry.SurfaceProducer producer) {
    try {
      long loadStart = System.nanoTime();
      // Loading an already loaded library again has no effect, so only the first create pays for
      // it; the call still counts toward native_init_ms.
      System.loadLibrary("evtatix_live2d");
      Object moc = call.argument("moc");
      Objects.requireNonNull(moc);
      byte[] mocBytes = (byte[]) moc;
      byte[] physicsBytes = (byte[]) call.argument("physics");
      byte[] physicsData;
      // Missing physics becomes an empty array, so native always receives a non-null buffer.
      if (physicsBytes == null) {
        physicsData = new byte[0];
      } else {
        physicsData = physicsBytes;
      }
      scene.handle = gpu.nativeCreate(mocBytes, physicsData);
      // Used below as: bounds at 0 to 3, mesh count at 4, native size limit at 5, a flag at 6 that
      // forces power-of-two sizes when zero, and a shader source load count at 7.
      double[] info = gpu.nativeInfo(scene.handle);
      long initDone = System.nanoTime();
      Integer maxTextureSize = call.argument("maxTextureSize");
      // Falls back to 3072 when Dart sends no limit, and never exceeds the value native reports in
      // info[5].
      int textureLimit = Math.min(maxTextureSize != null ? maxTextureSize : 3072, (int) info[5]);
      // Rejected up front, because with a zero limit the halving condition below would hold for
      // every sample size.
      if (textureLimit <= 0) {
        throw new IllegalArgumentException("Invalid texture limit");
      }
      Object textures = call.argument("textures");
      Objects.requireNonNull(textures);
      long uploadNanos = 0L;
      int index = 0;
      long atlasBytes = 0L;
      Iterator iterator = ((List) textures).iterator();
      while (iterator.hasNext()) {
        Object textureBytesObject = iterator.next();
        int atlasIndex = index + 1;
        if (index < 0) {
          throw new ArithmeticException("Index overflow has happened.");
        }
        byte[] textureBytes = (byte[]) textureBytesObject;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the header dimensions; undecodable bytes leave them non-positive
        // and fail the next check.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(textureBytes, 0, textureBytes.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
          throw new IllegalArgumentException("Invalid atlas");
        }
        // Subsample while decoding, then scale down precisely to the texture limit.
        int sample = 1;
        // The decoded side never drops below the limit. Example: side 8192 with limit 3072 gives
        // 8192/2 = 4096 ≥ 3072, so sample becomes 2; then 8192/4 = 2048 < 3072 stops, decoding
        // about 4096.
        while (Math.max(options.outWidth, options.outHeight) / (2 * sample) >= textureLimit) {
          sample *= 2;
        }
        int length = textureBytes.length;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sample;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inPremultiplied = true;
        decodeOptions.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(textureBytes, 0, length, decodeOptions);
        if (bitmap == null) {
          throw new IllegalStateException("Cannot decode atlas");
        }
        try {
          // Continuing the example, 3072/4096 = 0.75 maps 4096x2048 to 3072x1536; an image already
          // within the limit keeps scale 1.
          double scale = Math.min(1.0, textureLimit / (double) Math.max(bitmap.getWidth(), bitmap.getHeight()));
          int width = Math.max(1, (int) Math.round(bitmap.getWidth() * scale));
          int height = Math.max(1, (int) Math.round(bitmap.getHeight() * scale));
          // When info[6] is zero, each side is rounded down to a power of two. Example: 3000
          // becomes 2048.
          if (info[6] == 0.0) {
            width = Integer.highestOneBit(width);
            height = Integer.highestOneBit(height);
          }
          if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // createScaledBitmap may return the same object, which must survive until upload; the
            // finally block recycles whichever bitmap is current.
            if (scaled != bitmap) {
              bitmap.recycle();
            }
            bitmap = scaled;
          }
          long upload = System.nanoTime();
          gpu.nativeTexture(scene.handle, index, bitmap);
          uploadNanos += System.nanoTime() - upload;
          // Estimated memory of the texture including its full mipmap chain.
          for (int memoryWidth = bitmap.getWidth(), memoryHeight = bitmap.getHeight(); ; memoryHeight = Math.max(1, memoryHeight / 2)) {
            // Each level adds width × height × 4 bytes. Example: 4x2 adds 32 + 8 + 4 = 44 bytes.
            atlasBytes += (long) memoryWidth * memoryHeight * 4;
            if (memoryWidth == 1 && memoryHeight == 1) {
              break;
            }
            memoryWidth = Math.max(1, memoryWidth / 2);
          }
        } finally {
          bitmap.recycle();
        }
        index = atlasIndex;
      }
      Map<String, Object> loadMetrics = new LinkedHashMap<>();
      loadMetrics.put("native_init_ms", (initDone - loadStart) / 1_000_000.0);
      // Decode time is everything after native init minus upload time, so it also includes scaling
      // and the memory estimate.
      loadMetrics.put("atlas_decode_ms", (System.nanoTime() - initDone - uploadNanos) / 1_000_000.0);
      loadMetrics.put("atlas_upload_ms", uploadNanos / 1_000_000.0);
      loadMetrics.put("shader_source_loads", (int) info[7]);
      List<Double> bounds = new ArrayList<>(info.length);
      for (double value : Arrays.copyOf(info, 4)) {
        bounds.add(value);
      }
      Map<String, Object> sceneInfo = new LinkedHashMap<>();
      sceneInfo.put("textureId", producer.id());
      sceneInfo.put("bounds", bounds);
      sceneInfo.put("meshCount", (int) info[4]);
      // Capped at 4096, the same upper bound that frame enforces on output width and height.
      sceneInfo.put("maxSize", Math.min(4096, (int) info[5]));
      sceneInfo.put("atlasBytes", atlasBytes);
      sceneInfo.put("loadMetrics", loadMetrics);
      return sceneInfo;
    } catch (Throwable failure) {
      // Release the partly created scene before reporting the failure.
      if (scene.handle != 0L) {
        gpu.nativeDestroy(scene.handle);
      }
      scene.handle = 0L;
      // Map and producer cleanup is posted to the main thread; rethrowing makes runTask answer
      // with a "gpu" error.
      gpu.main.post(() -> removeScene(gpu, producer));
      throw failure;
    }
  }

  /**
   * Copies the map before iterating so that clearing it cannot disturb the loop. Each native
   * destroy is queued behind jobs already posted to the GPU thread, so those still see a live
   * handle.
   */
  public final void dispose() {
    closed = true;
    channel.setMethodCallHandler(null);
    for (Scene scene : new ArrayList<>(scenes.values())) {
      scene.producer.setCallback(null);
      worker.post(() -> destroyScene(scene, this));
    }
    scenes.clear();
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    if (closed) {
      result.error("disposed", "Renderer closed", null);
      return;
    }
    if ("create".equals(call.method)) {
      // The producer starts at 1x1; frame resizes it to the requested output before taking its
      // surface.
      TextureRegistry.SurfaceProducer producer = registry.createSurfaceProducer();
      producer.setSize(1, 1);
      Scene scene = new Scene(producer);
      scenes.put(producer.id(), scene);
      SurfaceCallback callback = new SurfaceCallback();
      callback.scene = scene;
      callback.gpu = this;
      callback.producer = producer;
      producer.setCallback(callback);
      task(result, () -> createScene(scene, this, call, producer));
      return;
    }
    Number number = call.argument("id");
    // A missing id looks up the null key, which is never stored, so it is reported as an unknown
    // renderer.
    Scene scene = scenes.get(number != null ? number.longValue() : null);
    if (scene == null) {
      result.error("disposed", "Unknown renderer", null);
      return;
    }
    String method = call.method;
    if (method != null) {
      switch (method) {
        case "snapshot":
          task(result, () -> takeSnapshot(this, scene));
          return;
        case "recreateSurfaceForTesting":
          // Forces a new Surface, so the next frame takes the rebind path in renderFrame.
          scene.producer.getForcedNewSurface();
          result.success(null);
          return;
        case "frame": {
          // Checked here to skip the resize and the job; renderFrame checks again on the GPU
          // thread.
          if (!scene.active) {
            result.success(Collections.singletonMap("paused", true));
            return;
          }
          Integer widthArg = call.argument("width");
          int width = widthArg != null ? widthArg : 1;
          Integer heightArg = call.argument("height");
          int height = heightArg != null ? heightArg : 1;
          // Each side must be 1 to 4096 and the area at most 8,000,000 pixels: 4000x2000 passes,
          // while 4096x4096 (16,777,216) is rejected.
          if (!(1 <= width && width < 4097)
                  || !(1 <= height && height < 4097)
                  || (long) width * height > 8_000_000L) {
            result.error("size", "Invalid output size", null);
            return;
          }
          if (scene.producer.getWidth() != width || scene.producer.getHeight() != height) {
            scene.producer.setSize(width, height);
          }
          Surface surface = scene.producer.getSurface();
          task(result, () -> renderFrame(scene, surface, this, call));
          return;
        }
        case "dispose":
          // Removed at once so later calls with this id fail, while the native destroy waits
          // behind this scene's queued jobs.
          scenes.remove(scene.producer.id());
          scene.producer.setCallback(null);
          worker.post(() -> destroySceneAndReply(scene, this, result));
          return;
      }
    }
    result.notImplemented();
  }

  // Runs the job on the GPU thread and replies on the main thread.
  private final void task(Result result, Callable<Object> job) {
    worker.post(() -> runTask(job, this, result));
  }

  /**
   * Any throwable, including failed argument casts and native errors, becomes an error reply; both
   * outcomes are delivered on the main looper.
   */
  private static final void runTask(Callable<Object> job, Live2DGpu gpu, Result result) {
    try {
      Object value = job.call();
      gpu.main.post(() -> result.success(value));
    } catch (Throwable e) {
      gpu.main.post(() -> reportError(result, e));
    }
  }

  private static final void reportError(Result result, Throwable e) {
    String message = e.getMessage();
    // A throwable without a message falls back to fixed text; the error code is always "gpu".
    result.error("gpu", message == null ? "Native GPU unavailable" : message, null);
  }

  private final native long nativeCreate(byte[] moc, byte[] physics);

  private final native void nativeDestroy(long handle);

  private final native double[] nativeFrame(long handle, String[] ids, double[] values, int[] blends, double delta);

  private final native double[] nativeInfo(long handle);

  private final native byte[] nativeSnapshot(long handle);

  public final native void nativeSurface(long handle, Surface surface);

  private final native void nativeTexture(long handle, int index, Bitmap bitmap);
}
