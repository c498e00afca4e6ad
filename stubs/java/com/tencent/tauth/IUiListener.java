// Stand-in for the QQ SDK's listener (Tencent's sign-in SDK, not served by any registry here).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int status);
}
