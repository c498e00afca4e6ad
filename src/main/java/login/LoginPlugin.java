/*
 * Answers the login channel's "qq" call by starting Tencent's login, keeping the call's reply in
 * pendingResult and the listener in pendingRequest, and posting a timeout on the main looper.
 * MainActivity forwards activity results here, and Tencent routes them to the pending listener.
 * fail cancels the timeout, clears both pending fields and answers the kept reply with an error,
 * so through fail a sign-in gets at most one answer.
 */
package login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import channel.MethodResult;

import com.tencent.tauth.Tencent;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import qq.auth.QqAuthListener;

/** The app's login channel; one QQ sign-in is under way at a time. */
public final class LoginPlugin implements MethodCallHandler {
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final long QQ_TIMEOUT_MS = 60_000L;

    public final Activity activity;
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    public final LoginTimeout timeoutTask = new LoginTimeout(this);
    public final Tencent tencent;
    public MethodResult pendingResult;
    public QqAuthListener pendingRequest;

    public LoginPlugin(Activity activity, FlutterEngine engine) {
        this.activity = activity;
        tencent = Tencent.createInstance(QQ_APP_ID, activity.getApplicationContext());
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "space.evtatix/login").setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if (!"qq".equals(call.method)) {
            result.notImplemented();
            return;
        }
        // Cancels the earlier sign-in before its fields are replaced, so in QqAuthTest the first
        // caller gets a cancelled error while the new call stays pending.
        if (pendingRequest != null) {
            pendingRequest.onCancel();
        }
        pendingResult = new MethodResult(result);
        pendingRequest = new QqAuthListener(this, pendingResult);
        timeoutHandler.postDelayed(timeoutTask, QQ_TIMEOUT_MS);
        tencent.login(activity, "get_simple_userinfo", pendingRequest);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingRequest != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, pendingRequest);
        }
    }

    public void fail(String code, String message) {
        // The fields are cleared before answering, so a second fail, such as a late timeout, finds
        // no pending reply and sends nothing.
        timeoutHandler.removeCallbacks(timeoutTask);
        MethodResult result = pendingResult;
        pendingResult = null;
        pendingRequest = null;
        if (result != null) {
            result.error(code, message, null);
        }
    }
}
