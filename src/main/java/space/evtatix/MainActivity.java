/*
 * Registers the Live2D and login handlers when the engine is configured, disposes the renderer at
 * cleanup, and passes activity results on to the login plugin.
 */
package space.evtatix;

import android.content.Intent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import login.LoginPlugin;

import space.evtatix.live2d.Live2DGpu;

public class MainActivity extends FlutterActivity {
  Live2DGpu live2d;
  LoginPlugin login;

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    live2d = new Live2DGpu(flutterEngine);
    login = new LoginPlugin(this, flutterEngine);
  }

  @Override
  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    live2d.dispose();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Without this, QQ's answer never reaches the listener and the sign-in ends only by timeout.
    login.onActivityResult(requestCode, resultCode, data);
  }
}
