package androidx.lifecycle;

import login.LoginPlugin;

/** Fails a QQ sign-in that got no answer in time. */
public final class a0_2 implements Runnable {
    private final LoginPlugin plugin;

    public a0_2(LoginPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        plugin.fail("timeout", "QQ 授权超时，请重试");
    }
}
