/*
 * Tests the QQ sign-in on the login channel: signIn starts Tencent's login, and answerQq plays
 * QQ's reply back through MainActivity. Each outcome must end in exactly one reply, either the map
 * of client id, token and openid or an error whose code names the case. Waiting out the timeout
 * after a success checks that no second reply comes.
 */
package space.evtatix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static space.evtatix.Example.LOGIN;
import static space.evtatix.Example.answerQq;
import static space.evtatix.Example.qqResponse;
import static space.evtatix.Example.send;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tencent.tauth.Tencent;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import login.LoginPlugin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import qq.auth.QqAuthListener;

@RunWith(RobolectricTestRunner.class)
public class QqAuthTest {
    private static final String TOKEN = "A1b2C3d4E5f6G7h8_-";
    /**
     * It has 32 hex characters, while an openid such as xyz is answered invalid.
     */
    private static final String OPEN_ID = "0123456789abcdef0123456789ABCDEF";
    private static final String VALID = "{\"access_token\":\"" + TOKEN + "\",\"openid\":\"" + OPEN_ID + "\"}";
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private List<Object> signIn() {
        return send(activity, LOGIN, "qq", null);
    }

    private void waitOutTheTimeout() {
        // Moves the main looper's clock forward by the full timeout, so a timeout posted when
        // signing in comes due and runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LoginPlugin.QQ_TIMEOUT_MS));
    }

    // The code of the one error that a sign-in answered so gets.
    private String errorCode(int resultCode, Intent data) {
        List<Object> replies = signIn();
        answerQq(activity, resultCode, data);
        assertEquals(1, replies.size());
        // Replies read "code: message", so the text before the first colon is the code.
        return ((String) replies.get(0)).split(":")[0];
    }

    @Test
    public void signInAnswersClientIdTokenAndOpenIdOnce() {
        List<Object> replies = signIn();
        answerQq(activity, Activity.RESULT_OK, qqResponse(VALID));
        waitOutTheTimeout();
        assertEquals(List.of(Map.of("clientId", "YOUR_QQ_APP_ID", "accessToken", TOKEN, "openId", OPEN_ID)), replies);
    }

    @Test
    public void failedOrMissingAnswersGetTheirCodes() {
        List<Object> timedOut = signIn();
        waitOutTheTimeout();
        assertEquals(List.of("timeout: QQ 授权超时，请重试"), timedOut);
        assertEquals("invalid", errorCode(Activity.RESULT_OK, qqResponse("{\"access_token\":\"short\",\"openid\":\"" + OPEN_ID + "\"}")));
        assertEquals("invalid", errorCode(Activity.RESULT_OK, qqResponse("{\"access_token\":\"" + TOKEN + "\",\"openid\":\"xyz\"}")));
        // Tencent passes text that is not JSON on to the listener as a String.
        assertEquals("invalid", errorCode(Activity.RESULT_OK, qqResponse("not json")));
        assertEquals("provider", errorCode(Activity.RESULT_OK, new Intent().putExtra(Tencent.EXTRA_ERROR_CODE, -6)));
        assertEquals("cancelled", errorCode(Activity.RESULT_CANCELED, null));
        assertEquals(List.of("notImplemented"), send(activity, LOGIN, "wechat", null));
    }

    @Test
    public void aNewSignInSupersedesThePendingOne() throws Exception {
        List<Object> first = signIn();
        QqAuthListener firstListener = activity.login.pendingRequest;
        List<Object> second = signIn();
        // The second call cancelled the first through its listener before replacing it.
        assertEquals(List.of("cancelled: QQ 授权已取消"), first);
        // A superseded listener's late callbacks must not answer again, so first keeps one reply
        // and second has none.
        firstListener.onComplete(new JSONObject(VALID));
        firstListener.onCancel();
        assertEquals(1, first.size());
        assertEquals(List.of(), second);
        // Drops the first login's intent from the queue so that answerQq answers the second one.
        shadowOf(activity).getNextStartedActivityForResult();
        answerQq(activity, Activity.RESULT_OK, qqResponse(VALID));
        assertEquals(OPEN_ID, ((Map<?, ?>) second.get(0)).get("openId"));
    }
}
