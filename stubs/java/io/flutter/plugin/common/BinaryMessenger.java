// Stand-in for Flutter's messenger (the host program). No codec: values arrive as Flutter's standard
// codec hands them to Java (byte[], double[], int[], List, Map, Integer, Double, String).
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  /** The Dart side's entry: sends a call to the named channel; the reply comes through result. */
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      // Handler exceptions propagate here; Flutter's MethodChannel instead replies with an error.
      handler.onMethodCall(call, result);
    }
  }
}
