/*
 * Runs after QQ_TIMEOUT_MS unless it is cancelled first, and fails the pending sign-in with the
 * code timeout.
 */
package login;

/** Fails a QQ sign-in that got no answer in time. */
public final class LoginTimeout implements Runnable {
    private final LoginPlugin plugin;

    public LoginTimeout(LoginPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        plugin.fail("timeout", "QQ 授权超时，请重试");
    }
}
