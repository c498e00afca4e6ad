// Stand-in for the QQ SDK (Tencent's sign-in SDK, not served by any registry here): login asks the
// QQ app for authorisation through startActivityForResult, and QQ's answer comes back through
// onActivityResultData. It keeps no session of its own.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 0x5151;
    public static final String EXTRA_RESPONSE = "response";
    public static final String EXTRA_ERROR_CODE = "error_code";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        activity.startActivityForResult(new Intent("com.tencent.tauth.LOGIN").putExtra("app_id", appId).putExtra("scope", scope), REQUEST_LOGIN);
        return 0;
    }

    public void logout(Context context) {}

    /** Hands QQ's answer to listener; false when the result is not QQ's. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) return false;
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            listener.onCancel();
        } else if (data.hasExtra(EXTRA_ERROR_CODE)) {
            listener.onError(new UiError(data.getIntExtra(EXTRA_ERROR_CODE, -1), data.getStringExtra("error_message"), data.getStringExtra("error_detail")));
        } else {
            String text = data.getStringExtra(EXTRA_RESPONSE);
            Object response = text;
            try {
                response = new JSONObject(text);
            } catch (JSONException | NullPointerException e) {
                // Not JSON: the text itself is the response.
            }
            listener.onComplete(response);
        }
        return true;
    }
}
