/*
 * Checks the GPU channel end to end under Robolectric: each test builds a fresh MainActivity,
 * sends calls through Example.send and compares the replies, in which an error reads as "code:
 * message". The tests cover atlases fitted to the texture limit, failed creation, frame sizes and
 * snapshots, pausing in the background, and closing scenes and the renderer.
 */
package space.evtatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static space.evtatix.Example.GPU;
import static space.evtatix.Example.atlas;
import static space.evtatix.Example.frame;
import static space.evtatix.Example.model;
import static space.evtatix.Example.send;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Live2DGpuTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  private List<Object> gpu(String method, Map<String, ?> args) {
    return send(activity, GPU, method, args);
  }

  private Object create() {
    return ((Map<?, ?>) gpu("create", model(atlas(4, 4))).get(0)).get("textureId");
  }

  private Map<?, ?> frameOf(Object id, int width, int height) {
    return (Map<?, ?>) gpu("frame", frame(id, width, height)).get(0);
  }

  @Test
  public void createFitsAtlasesToTheTextureLimit() {
    Map<?, ?> scene = (Map<?, ?>) gpu("create", model(atlas(3000, 1000))).get(0);
    assertEquals(List.of(-1.0, -1.0, 2.0, 2.0), scene.get("bounds"));
    // 2048x512 and its mipmaps
    assertEquals(5592412L, scene.get("atlasBytes"));
    Map<String, Object> limited = new HashMap<>(model(atlas(3000, 1000)));
    limited.put("maxTextureSize", 1024);
    // decoded at 1500x500, scaled to 1024x341, rounded to 1024x256
    assertEquals(1398108L, ((Map<?, ?>) gpu("create", limited).get(0)).get("atlasBytes"));
  }

  @Test
  public void failedCreateAnswersGpuAndRemovesTheScene() {
    assertEquals(List.of("gpu: Invalid atlas"), gpu("create", model(new byte[] {1, 2, 3})));
    // 0 is the first producer id a fresh renderer hands out, and the failed create must leave
    // nothing answering under it.
    assertEquals(List.of("disposed: Unknown renderer"), gpu("snapshot", Map.of("id", 0)));
    Map<String, Object> badMoc = new HashMap<>(model(atlas(4, 4)));
    badMoc.put("moc", new byte[] {'M', 'O', 'C'});
    assertEquals(List.of("gpu: Invalid moc"), gpu("create", badMoc));
  }

  @Test
  public void frameRendersAtItsSizeAndSnapshotsIt() {
    Object id = create();
    Map<?, ?> rendered = frameOf(id, 64, 32);
    assertEquals(List.of(64, 32), List.of(rendered.get("width"), rendered.get("height")));
    byte[] snapshot = (byte[]) gpu("snapshot", Map.of("id", id)).get(0);
    // At four bytes a pixel this is 8,192 bytes; in the next check, -1 is 255 as a signed byte.
    assertEquals(64 * 32 * 4, snapshot.length);
    assertArrayEquals(new byte[] {51, -1, 127, -1}, Arrays.copyOf(snapshot, 4));
    // Both 4096x4096 and a width of 0 fall outside the allowed output size.
    assertEquals(List.of("size: Invalid output size"), gpu("frame", frame(id, 4096, 4096)));
    assertEquals(List.of("size: Invalid output size"), gpu("frame", frame(id, 0, 32)));
    assertEquals(List.of("disposed: Unknown renderer"), gpu("frame", frame(99, 64, 32)));
    assertEquals(List.of("notImplemented"), gpu("resize", Map.of("id", id)));
    // Arrays.asList is used because List.of rejects a null element, and the call answers success
    // with null.
    assertEquals(Arrays.asList((Object) null), gpu("recreateSurfaceForTesting", Map.of("id", id)));
    assertEquals(64, frameOf(id, 64, 32).get("width"));
  }

  @Test
  public void backgroundPausesFramesUntilSurfacesAreBack() {
    Object id = create();
    frameOf(id, 64, 32);
    controller.pause().stop();
    // Stopping the activity makes the host clean up its surfaces, so frames answer paused instead
    // of rendering.
    assertEquals(Map.of("paused", true), frameOf(id, 64, 32));
    controller.restart().resume();
    assertEquals(32, frameOf(id, 64, 32).get("height"));
  }

  @Test
  public void disposeAndShutdownCloseScenesAndTheRenderer() {
    Object id = create();
    assertEquals(Arrays.asList((Object) null), gpu("dispose", Map.of("id", id)));
    assertEquals(List.of("disposed: Unknown renderer"), gpu("frame", frame(id, 64, 32)));
    Object other = create();
    controller.pause().stop().destroy();
    // After destroy the messenger answers notImplemented, as it does for a channel with no
    // handler; the direct call below reaches the disposed renderer itself.
    assertEquals(List.of("notImplemented"), gpu("frame", frame(other, 64, 32)));
    List<Object> replies = new ArrayList<>();
    activity.live2d.onMethodCall(new MethodCall("frame", frame(other, 64, 32)), Example.into(replies));
    assertEquals(List.of("disposed: Renderer closed"), replies);
  }
}
