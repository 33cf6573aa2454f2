package com.hx.faceai;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import app.api.ApiRequest;
import app.api.Callback;
import app.api.UserApi;
import app.util.AppUtils;
import model.UserInfo;
import stub.server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that drive the app against the stand-in server, started once in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static StubServer server;

    @Before
    public void pointAtServer() {
        if (server == null) {
            server = StubServer.start(0);
        }
        ApiRequest.BASE = server.base();
    }

    /** Runs the main looper until the condition holds, 20 s at most (replies arrive from background threads). */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 2000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(10);
            }
            assertTrue("condition not met in 20 s", condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs an app request and waits for what its callback gets. */
    public static Object call(Consumer<Callback> request) {
        Object[] result = new Object[1];
        request.accept(new Callback() {
            @Override
            public void onResult(Object obj) {
                result[0] = obj;
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** Taps a view past AppUtils.isFastClick's one-second guard, then runs what the tap posted. */
    public static void tap(View view) {
        ReflectionHelpers.setStaticField(AppUtils.class, "lastClickTime", 0L);
        view.performClick();
        waitFor(() -> true);
    }

    /** Logs in (creating the account on first use) and saves "uid" and "user" as LoginDialog does. */
    public static UserInfo login(Activity activity, String account) {
        UserInfo user = (UserInfo) call(c -> new UserApi(activity).loginByAccount(account, "secret", c));
        AppUtils.putPref(activity, "uid", user.getUserId());
        AppUtils.saveObject(activity, user, "user");
        return user;
    }

    public static String lastToast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tv)).getText().toString();
    }
}
