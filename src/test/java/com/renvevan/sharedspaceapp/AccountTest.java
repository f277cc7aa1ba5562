/*
 * Robolectric tests that drive the account screens against the stub backend that AppTest starts.
 * They check what the user sees, what the app stores in the config preferences through SpUtils,
 * and what the server state records. Robolectric only records an activity start, so each test
 * builds the next screen itself from the intent the previous screen started. Tests that need a
 * session get one from signIn, and press idles the main looper so a dialog button's work is done
 * before the next assertion.
 */
package com.renvevan.sharedspaceapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.renvevan.sharedspaceapp.activity.AboutActivity;
import com.renvevan.sharedspaceapp.activity.AgreenmentActivity;
import com.renvevan.sharedspaceapp.activity.ForgetPsdActivity;
import com.renvevan.sharedspaceapp.activity.Login2Activity;
import com.renvevan.sharedspaceapp.activity.MainActivity;
import com.renvevan.sharedspaceapp.utils.SpUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The agreement, sign in, forgotten password, About, the main screen's tabs and sign out. */
public class AccountTest extends AppTest {

    /**
     * The Robolectric application; the test sets and reads preference flags through it, so it sees
     * the same stored values as the activities under test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void firstLaunchAgreementIsShownUntilAccepted() throws Exception {
        // In a new test isUserAdmit has not been stored, so setup ends with the agreement dialog
        // showing.
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The neutral button opens the agreement text, and the dialog must still be showing behind
        // it.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent intent = waitForStart(login);
        assertEquals(AgreenmentActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(dialog.isShowing());
        AgreenmentActivity agreement = Robolectric.buildActivity(AgreenmentActivity.class, intent).setup().get();
        JSONArray legal;
        // The expected headers and bodies are read from the legal.json asset rather than written
        // out here.
        try (InputStream in = app.getAssets().open("legal.json")) {
            legal = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        LinearLayout rows = agreement.findViewById(R.id.ll_agreen);
        // The rows may appear only after the text has loaded, so the test waits for one row per
        // JSON entry before comparing.
        waitUntil(() -> rows.getChildCount() == legal.length());
        for (int i = 0; i < legal.length(); i++) {
            assertEquals(legal.getJSONObject(i).getString("header"),
                    ((TextView) rows.getChildAt(i).findViewById(R.id.law_title)).getText().toString());
            String body = ((TextView) rows.getChildAt(i).findViewById(R.id.law_content)).getText().toString();
            // The regex drops a leading <p> and everything from the first </p> on:
            // "<p>A</p><p>B</p>" becomes "A". Only that first paragraph is compared, as a prefix
            // of the shown text.
            String firstParagraph = legal.getJSONObject(i).getString("body").replaceAll("^<p>|</p>.*$", "");
            assertTrue(body, body.startsWith(firstParagraph));
        }
        // The agreement screen's back button must finish it.
        click(agreement, R.id.add_group_back);
        assertTrue(agreement.isFinishing());

        // Accepting closes the dialog and stores isUserAdmit as true.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertTrue(SpUtils.getBoolean(app, "isUserAdmit", false));
        Robolectric.buildActivity(Login2Activity.class).setup();
        // A second launch with the flag stored shows no new dialog: the latest dialog is still the
        // one accepted above.
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // refusing closes the login screen
        SpUtils.setBoolean(app, "isUserAdmit", false);
        Login2Activity refused = Robolectric.buildActivity(Login2Activity.class).setup().get();
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());
        // After a refusal the flag stays false, so the agreement is asked for again on the next
        // launch.
        assertFalse(SpUtils.getBoolean(app, "isUserAdmit", false));
    }

    @Test
    public void signInStoresSessionAndOpensMainOfTheCommunity() {
        // The agreement is marked as accepted, so no dialog stands in front of the login form.
        SpUtils.setBoolean(app, "isUserAdmit", true);
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
        type(login, R.id.edit_account, "alice");
        type(login, R.id.edit_password, "alice123");
        click(login, R.id.login_btn);
        Intent main = waitForStart(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The stub's seed puts alice in community c1; the intent carries its id and name to the
        // main screen.
        assertEquals("海南新天地", main.getStringExtra("communityName"));
        assertEquals("c1", main.getStringExtra("ID"));
        assertTrue(login.isFinishing());
        // userId may be written after the start is recorded, so the test waits for it before
        // reading the other keys.
        waitUntil(() -> !SpUtils.getString(app, "userId", "").isEmpty());
        assertEquals("u2", SpUtils.getString(app, "userId", ""));
        assertEquals("alice", SpUtils.getString(app, "username", ""));
        assertEquals("f4", SpUtils.getString(app, "userAvatar", ""));
        assertEquals("alice", SpUtils.getString(app, "account", ""));
        // psd stays empty after a successful sign-in, so the password is not kept on the device.
        assertEquals("", SpUtils.getString(app, "psd", ""));
        // The stub's state is read under its own lock, as the AppTest helpers do.
        synchronized (server.state()) {
            // Both stored tokens must be ones the server handed out, and both must map to alice's
            // id u2.
            assertEquals("u2", server.state().tokens.get(SpUtils.getString(app, "access_token", "")));
            assertEquals("u2", server.state().idsTokens.get(SpUtils.getString(app, "ids_token", "")));
        }

        Robolectric.buildActivity(MainActivity.class, main).setup();
        // Starting MainActivity with these extras copies the community's name and id into
        // preferences.
        assertEquals("海南新天地", SpUtils.getString(app, "communityName", ""));
        assertEquals("c1", SpUtils.getString(app, "id", ""));

        // with a stored token the launcher goes straight to the main screen
        Login2Activity again = Robolectric.buildActivity(Login2Activity.class).setup().get();
        // Read without waiting, so the jump to the main screen must happen during setup itself.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void signInRejectsEmptyFieldsAndWrongPassword() {
        SpUtils.setBoolean(app, "isUserAdmit", true);
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
        type(login, R.id.edit_account, "test");
        click(login, R.id.login_btn);
        // With the password empty the toast is there right after the click, so this check is made
        // before any request.
        assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());

        type(login, R.id.edit_password, "wrong");
        click(login, R.id.login_btn);
        // A wrong password is judged by the backend, so the test waits for the reply's toast.
        waitForToast("账号或密码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // A failed sign-in stores no token on the device, and the server must not have handed one
        // out.
        assertEquals("", SpUtils.getString(app, "access_token", ""));
        assertEquals("", SpUtils.getString(app, "psd", ""));
        synchronized (server.state()) {
            assertTrue(server.state().tokens.isEmpty());
        }
    }

    @Test
    public void forgottenPasswordSendsTheEmail() {
        SpUtils.setBoolean(app, "isUserAdmit", true);
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
        click(login, R.id.login_forget);
        Intent intent = waitForStart(login);
        assertEquals(ForgetPsdActivity.class.getName(), intent.getComponent().getClassName());
        ForgetPsdActivity forget = Robolectric.buildActivity(ForgetPsdActivity.class, intent).setup().get();

        click(forget, R.id.forget_submit);
        // Submitting with no email must do nothing for 300 ms: no toast appears and the screen
        // stays open.
        idleFor(300);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(forget.isFinishing());

        type(forget, R.id.forget_email, "test@example.com");
        click(forget, R.id.forget_submit);
        // The confirmation quotes the typed address, and after it the screen finishes.
        waitForToast("重置密码邮件已发送至 test@example.com");
        assertTrue(forget.isFinishing());
    }

    @Test
    public void aboutOpensFromBothDrawersAndCloses() {
        SpUtils.setBoolean(app, "isUserAdmit", true);
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
        ((NavigationView) login.findViewById(R.id.login2_nav_view)).getMenu().performIdentifierAction(R.id.login_nav_about, 0);
        // The login drawer's About item must start AboutActivity; the main drawer is checked the
        // same way below.
        openAndCloseAbout(login);

        // signIn leaves its login activity behind; the main screen is built from the intent it
        // returns.
        Activity main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        openAndCloseAbout(main);
    }

    @Test
    public void mainScreenTabsSwapPagesAndIcons() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        // Once signed in as the seed's first user, the toolbar shows this title and the drawer's
        // first item reads as sign-out.
        assertEquals("Hello Ostar会员", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("登出", ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(0).getTitle().toString());

        TabLayout tabs = main.findViewById(R.id.home_tab);
        ViewPager pager = main.findViewById(R.id.home_vp);
        String[] titles = {"社区", "预约", "支付", "消息", "我的"};
        int[] plain = {R.drawable.community128, R.drawable.reserve128, R.drawable.payment128, R.drawable.information128, R.drawable.mine128};
        int[] selected = {R.drawable.communitys128, R.drawable.reserves128, R.drawable.payments128, R.drawable.informations128, R.drawable.mines128};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_tv_text)).getText().toString());
            // At first every tab, even the selected first one, shows its plain icon.
            assertEquals(plain[i], tabIcon(tabs, i));
        }
        int previous = 0;
        // This order visits every tab and ends back on 0. Each step checks that the tapped tab
        // turns to its selected icon and the one left behind turns plain again. previous starts at
        // 0, whose icon was plain from the start.
        for (int i : new int[] {4, 1, 3, 2, 0}) {
            ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).performClick();
            // The pager may follow the tab only later, so the test waits for it.
            waitUntil(() -> pager.getCurrentItem() == i);
            assertEquals(selected[i], tabIcon(tabs, i));
            assertEquals(plain[previous], tabIcon(tabs, previous));
            previous = i;
        }
    }

    @Test
    public void signOutAsksThenBlanksTheSession() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);

        nav.getMenu().performIdentifierAction(R.id.nav_login_in, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否要退出登录?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Declining leaves everything as it was: the dialog closes, the screen stays and the token
        // is kept.
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ask.isShowing());
        assertFalse(main.isFinishing());
        assertFalse(SpUtils.getString(app, "access_token", "").isEmpty());

        nav.getMenu().performIdentifierAction(R.id.nav_login_in, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        Intent next = waitForStart(main);
        assertEquals(Login2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Each key must hold the empty string, not be missing: a removed key would return the
        // default "x" here.
        for (String key : new String[] {"access_token", "userId", "username", "userAvatar", "ids_token", "ids_refresh_token"}) {
            assertEquals(key, "", SpUtils.getString(app, key, "x"));
        }

        // the login screen stays and has the account filled in; the password is not kept
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class, next).setup().get();
        // The token is now blank, so the login screen does not move on to the main screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        // test is the account signIn used; it comes back filled in, while the password field is
        // empty.
        assertEquals("test", ((EditText) login.findViewById(R.id.edit_account)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.edit_password)).getText().toString());
        assertEquals("Welcome!!", ((Toolbar) login.findViewById(R.id.login_toolbar)).getTitle().toString());
    }

    /**
     * The check both drawers share: the start must name AboutActivity, and that screen's back
     * button must finish it.
     */
    private static void openAndCloseAbout(Activity from) {
        Intent intent = waitForStart(from);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        click(about, R.id.about_back);
        assertTrue(about.isFinishing());
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted, such as dismissing the dialog or starting an
        // activity, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int tabIcon(TabLayout tabs, int i) {
        // The resource id behind the icon in the tab's custom view, for comparing with the plain
        // and selected drawables.
        return drawableResourceId(tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_iv_image));
    }
}
