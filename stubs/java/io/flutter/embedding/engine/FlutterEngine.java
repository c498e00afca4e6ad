// Stand-in for Flutter's engine (the host program): it holds the texture registry and the messenger.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

/**
 * This engine needs no Context, whereas Flutter's constructors take one.
 */
public class FlutterEngine {
  private final FlutterRenderer renderer = new FlutterRenderer();
  private final DartExecutor dartExecutor = new DartExecutor();

  public FlutterRenderer getRenderer() {
    return renderer;
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
