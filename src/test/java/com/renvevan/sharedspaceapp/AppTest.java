package com.renvevan.sharedspaceapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.renvevan.sharedspaceapp.activity.Login2Activity;
import com.renvevan.sharedspaceapp.activity.MainActivity;
import com.renvevan.sharedspaceapp.utils.SpUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Base of the job tests: the stub backend on this machine, fresh for each test, and waits for the app's replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StubServer server;

    @Before
    public void startServer() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("sharedspace.host", server.url());
        } else {
            server.reset();
        }
    }

    /** Runs the main looper until the condition holds (the app's HTTP replies arrive there), at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; latest toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next activity the given one started, waiting for it. */
    public static Intent waitForStart(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** Signs in through the login screen as the given user; returns the intent that opens the main screen. */
    public static Intent signIn(String account, String password) {
        SpUtils.setBoolean(RuntimeEnvironment.getApplication(), "isUserAdmit", true);
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
        type(login, R.id.edit_account, account);
        type(login, R.id.edit_password, password);
        click(login, R.id.login_btn);
        Intent main = waitForStart(login);
        if (!MainActivity.class.getName().equals(main.getComponent().getClassName())) {
            fail("login opened " + main);
        }
        waitUntil(() -> !SpUtils.getString(login, "userId", "").isEmpty());
        return main;
    }

    /** Signs in as the seed's first user. */
    public static Intent signIn() {
        return signIn("test", "123456");
    }
}
