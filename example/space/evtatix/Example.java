/*
 * Plays the Dart side against MainActivity under Robolectric and prints every reply, on the live2d
 * GPU channel and the login channel. send pushes one MethodCall through the engine's messenger and
 * gathers whatever reaches the Result made by into. It then runs idle, so replies posted to either
 * looper are in the list when send returns. run takes one scene from create through frames, a
 * snapshot, a stop and restart, a forced surface recreation and dispose. It then answers two QQ
 * sign-ins and sends a last frame after the activity is destroyed.
 */
package space.evtatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.tencent.tauth.Tencent;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import space.evtatix.live2d.Live2DGpu;

/** Starts MainActivity under Robolectric and plays the Dart side on both channels. */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /**
   * These must equal the names the handlers register under, because the messenger answers a call
   * to any other name with notImplemented.
   */
  static final String GPU = "space.evtatix/live2d_gpu";
  static final String LOGIN = "space.evtatix/login";

  /** Sends one call as the Dart side and returns every reply it got once the threads are idle. */
  static List<Object> send(MainActivity activity, String channel, String method, Map<String, ?> args) {
    List<Object> replies = new ArrayList<>();
    activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, new MethodCall(method, args), into(replies));
    // Without this, a reply posted to a looper would not have arrived yet and the list could come
    // back empty.
    idle();
    return replies;
  }

  // An error is added as "code: message".
  static MethodChannel.Result into(List<Object> replies) {
    return new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        replies.add(result);
      }

      @Override
      public void error(String code, String message, Object details) {
        replies.add(code + ": " + message);
      }

      @Override
      public void notImplemented() {
        replies.add("notImplemented");
      }
    };
  }

  static void idle() {
    // The worker goes first, so anything it posts on to the main looper is drained by the second
    // call.
    shadowOf(Live2DGpu.worker.getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static byte[] atlas(int width, int height) {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    return png.toByteArray();
  }

  static Map<String, Object> model(byte[] atlas) {
    return Map.of("moc", "MOC3 model".getBytes(), "physics", "{}".getBytes(), "textures", List.of(atlas));
  }

  static Map<String, Object> frame(Object id, int width, int height) {
    // Each value pairs with the id at the same index, and delta is one sixtieth of a second, about
    // 0.0167.
    return Map.of("id", id, "width", width, "height", height, "ids", List.of("ParamAngleX", "ParamEyeLOpen", "ParamMouthOpenY"),
        "values", new double[] {0.2, 1.0, 0.5}, "blends", new int[] {0, 0, 0}, "delta", 1 / 60.0);
  }

  static void answerQq(Activity activity, int resultCode, Intent data) {
    // Takes the intent that Tencent.login started; if no sign-in was started first there is no
    // such intent and this throws.
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(request, resultCode, data);
    idle();
  }

  static Intent qqResponse(String json) {
    return new Intent().putExtra(Tencent.EXTRA_RESPONSE, json);
  }

  private MainActivity activity;

  private List<Object> call(String channel, String method, Map<String, ?> args) {
    List<Object> replies = send(activity, channel, method, args);
    // A single reply is printed bare, while none or several are printed as the list.
    Object reply = replies.size() == 1 ? replies.get(0) : replies;
    System.out.println(method + " -> " + (reply instanceof byte[] ? "byte[" + ((byte[]) reply).length + "]" : reply));
    return replies;
  }

  @Test
  public void run() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    Object id = ((Map<?, ?>) call(GPU, "create", model(atlas(3000, 1000))).get(0)).get("textureId");
    call(GPU, "frame", frame(id, 640, 480));
    call(GPU, "frame", frame(id, 640, 480));
    call(GPU, "snapshot", Map.of("id", id));
    System.out.println("(to the background)");
    // Stopping hides the host's surfaces, so this frame is expected to answer paused.
    controller.pause().stop();
    call(GPU, "frame", frame(id, 640, 480));
    System.out.println("(back)");
    controller.restart().resume();
    call(GPU, "frame", frame(id, 640, 480));
    call(GPU, "recreateSurfaceForTesting", Map.of("id", id));
    call(GPU, "frame", frame(id, 320, 240));
    call(GPU, "dispose", Map.of("id", id));
    // The second openid is not 32 hex characters, so that sign-in is expected to print an invalid
    // error.
    for (String openId : List.of("0123456789abcdef0123456789ABCDEF", "not-an-openid")) {
      List<Object> signIn = send(activity, LOGIN, "qq", null);
      answerQq(activity, Activity.RESULT_OK, qqResponse("{\"access_token\":\"A1f7C8v4E5h8X5n1\",\"openid\":\"" + openId + "\"}"));
      System.out.println("qq answered with openid " + openId + " -> " + signIn.get(0));
    }
    System.out.println("(activity destroyed)");
    // Destroying cleans up the engine and disposes the renderer, so the last frame is expected to
    // get notImplemented.
    controller.pause().stop().destroy();
    call(GPU, "frame", frame(id, 640, 480));
  }
}
