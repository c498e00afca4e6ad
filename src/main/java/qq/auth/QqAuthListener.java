/*
 * Settles the pending channel call for one QQ login attempt. Each callback first checks that the
 * plugin's pending result is still this listener's callback. A valid response cancels the plugin's
 * timeout, clears its pending state, logs the SDK session out and returns the credentials; errors,
 * cancels and invalid data go through the plugin's fail method.
 */
package qq.auth;

import login.LoginPlugin;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import common.KeyValue;

import collections.Maps;

import java.util.regex.Pattern;

import org.json.JSONObject;

import channel.MethodResult;

public final class QqAuthListener implements IUiListener {
    public final LoginPlugin host;
    public final MethodResult callback;

    public QqAuthListener(LoginPlugin host, MethodResult callback) {
        this.host = host;
        this.callback = callback;
    }

    @Override
    public final void onComplete(Object response) {
        // Ignore callbacks that belong to a superseded login attempt.
        if (host.pendingResult != callback) return;

        // A response that is not a JSONObject leaves both values empty, so it fails the checks
        // below.
        JSONObject payload = response instanceof JSONObject ? (JSONObject) response : null;
        String accessToken = payload == null ? null : payload.optString("access_token");
        if (accessToken == null) {
            accessToken = "";
        }
        String openId = payload == null ? null : payload.optString("openid");
        if (openId == null) {
            openId = "";
        }
        // The token must be 16 to 256 letters, digits, underscores or hyphens, and the openid
        // exactly 32 hex characters.
        if (!Pattern.compile("[A-Za-z0-9_-]{16,256}").matcher(accessToken).matches() ||
            !Pattern.compile("[a-fA-F0-9]{32}").matcher(openId).matches()) {
            host.fail("invalid", "QQ 返回的授权信息无效，请重试");
            return;
        }

        host.timeoutHandler.removeCallbacks(host.timeoutTask);
        // Clearing the pending result makes any later callback from this attempt fail the guard
        // above.
        host.pendingResult = null;
        host.pendingRequest = null;
        if (host.tencent != null) {
            host.tencent.logout(host.activity);
        }
        callback.success(Maps.mapOf(
            new KeyValue("clientId", LoginPlugin.QQ_APP_ID),
            new KeyValue("accessToken", accessToken),
            new KeyValue("openId", openId)
        ));
    }

    @Override
    public final void onError(UiError error) {
        if (host.pendingResult != callback) return;
        host.fail("provider", "QQ 授权失败，请检查应用审核状态及调试账号后重试");
    }

    @Override
    public final void onCancel() {
        if (host.pendingResult != callback) return;
        host.fail("cancelled", "QQ 授权已取消");
    }

    /**
     * Warnings leave the pending call open until a completion, error, cancel or timeout.
     */
    @Override
    public final void onWarning(int status) {}
}
