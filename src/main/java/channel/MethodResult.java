/*
 * Wraps one Flutter Result so the login code can hold it and answer later; it forwards only
 * success and error.
 */
package channel;

import io.flutter.plugin.common.MethodChannel;

/** The reply of one call. */
public final class MethodResult {
    private final MethodChannel.Result result;

    public MethodResult(MethodChannel.Result result) {
        this.result = result;
    }

    public void success(Object value) {
        result.success(value);
    }

    public void error(String code, String message, Object details) {
        result.error(code, message, details);
    }
}
