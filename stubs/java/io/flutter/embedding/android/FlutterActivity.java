// Stand-in for Flutter's Android embedding, the host program: no Dart VM runs; the Dart side's calls
// come in through BinaryMessenger.send.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine engine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    engine = new FlutterEngine();
    configureFlutterEngine(engine);
  }

  @Override
  protected void onStart() {
    super.onStart();
    engine.getRenderer().setSurfacesAvailable(true);
  }

  @Override
  protected void onStop() {
    engine.getRenderer().setSurfacesAvailable(false);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    cleanUpFlutterEngine(engine);
    super.onDestroy();
  }

  /**
   * This getter is public here so tests can reach the engine; Flutter's FlutterActivity declares
   * it protected.
   */
  public FlutterEngine getFlutterEngine() {
    return engine;
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}
}
