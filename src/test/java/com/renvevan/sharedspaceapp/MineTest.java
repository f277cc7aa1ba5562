/*
 * Drives the signed-in home screen's Messages page (tab 3) and Mine page (tab 4) and the screens
 * Mine opens, comparing what the views show with the stub server's state. Every read or write of
 * server.state() holds that object's monitor. Results arrive asynchronously, so checks poll with
 * waitUntil, waitForImage and waitForToast instead of asserting at once. Helpers find the
 * MineFragment among MainActivity's fragments, wait for an avatar that is a loaded bitmap rather
 * than the user100 placeholder, and search a view tree for text that is both shown and equal.
 */
package com.renvevan.sharedspaceapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.renvevan.sharedspaceapp.activity.AboutActivity;
import com.renvevan.sharedspaceapp.activity.BillDetailActivity;
import com.renvevan.sharedspaceapp.activity.ChangePsdActivity;
import com.renvevan.sharedspaceapp.activity.ContactActivity;
import com.renvevan.sharedspaceapp.activity.Login2Activity;
import com.renvevan.sharedspaceapp.activity.MainActivity;
import com.renvevan.sharedspaceapp.activity.PersonalCardActivity;
import com.renvevan.sharedspaceapp.fragment.MineFragment;
import com.renvevan.sharedspaceapp.fragment.ProgressDialogFragment;
import com.renvevan.sharedspaceapp.utils.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.State;

/** The Messages and Mine tabs, avatar upload, personal card, change password, contact, progress dialog. */
public class MineTest extends AppTest {

    /**
     * Bytes written to me.png and uploaded as image/png; the upload test requires the server's
     * stored file to equal them byte for byte.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR4nGO4Y2NDEmIY1TCqYfhqAABhl1QQ50OvrwAAAABJRU5ErkJggg==", 0);

    /**
     * Application context used for SpUtils preferences and for files in the cache directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void messagesTabListsMessagesAndHidesTheBadge() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        TabLayout tabs = main.findViewById(R.id.home_tab);
        // Tab 3's custom view holds txtCount, the unread badge checked throughout this test.
        TextView badge = tabs.getTabAt(3).getCustomView().findViewById(R.id.txtCount);
        // setMsgCount is static; setting 2 must make the badge visible with the text "2".
        MainActivity.setMsgCount(2);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        selectHomeTab(main, 3);
        List<State.CustomerMsg> expected;
        synchronized (server.state()) {
            // Expected order is newest first by createtime, the order the list must show.
            expected = server.state().customerMessages.stream().filter(m -> m.userid.equals("u1"))
                    .sorted(Comparator.comparingLong((State.CustomerMsg m) -> m.createtime).reversed()).collect(Collectors.toList());
        }
        RecyclerView list = main.findViewById(R.id.msg_frag_rl);
        // The list loads asynchronously, so a matching item count is what marks it loaded; only
        // then is the badge checked as gone.
        waitUntil(() -> list.getAdapter().getItemCount() == expected.size());
        assertEquals(View.GONE, badge.getVisibility());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Only the first two rows are compared, since rows that are not laid out have no view
        // holder to read.
        for (int i = 0; i < 2; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(expected.get(i).messagetitle, text(row, R.id.item_share));
            assertEquals(expected.get(i).messagecontent, text(row, R.id.item_msg_msg));
            // createtime is passed to Date as milliseconds, unlike history rows elsewhere, which
            // are seconds.
            assertEquals(format.format(new Date(expected.get(i).createtime)), text(row, R.id.item_msg_date));
        }

        // every visit clears the badge again; the list is loaded once
        selectHomeTab(main, 0);
        // Raising the count while away checks that the badge is cleared on every return, not only
        // on the first load.
        MainActivity.setMsgCount(5);
        selectHomeTab(main, 3);
        assertEquals(View.GONE, badge.getVisibility());
        // The count is unchanged after the second visit, so returning neither reloads nor appends
        // duplicate rows.
        assertEquals(expected.size(), list.getAdapter().getItemCount());
    }

    @Test
    public void mineTabShowsTheUserAndOpensItsScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn("alice", "alice123")).setup().get();
        selectHomeTab(main, 4);
        View mine = mine(main).getView();
        assertEquals("alice", text(mine, R.id.user_name));
        // The avatar must be a bitmap fetched from the backend, not the placeholder drawable.
        waitForImage(mine.findViewById(R.id.user_avatar));

        // Each pair maps a Mine row id to the activity its click must start; the last,
        // ContactActivity, is reused below.
        Object[][] rows = {{R.id.personal_r1, PersonalCardActivity.class}, {R.id.personal_r3, BillDetailActivity.class},
                {R.id.personal_r6, ChangePsdActivity.class}, {R.id.personal_r4, ContactActivity.class}};
        Intent started = null;
        for (Object[] row : rows) {
            mine.findViewById((Integer) row[0]).performClick();
            started = waitForStart(main);
            assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
        }
        // The contact screen is built from the intent the click started, so any extras it set
        // reach the activity.
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, started).setup().get();
        click(contact, R.id.btn_cancel);
        // Cancel must finish the contact screen.
        assertTrue(contact.isFinishing());
    }

    @Test
    public void avatarIsFetchedWhenNotStoredAndUploadReplacesIt() throws Exception {
        Intent intent = signIn();
        // Sign-in leaves no stored avatar id (the default "x" is not returned), so the Mine page
        // has to fetch it; the first server user gets id f1 next.
        assertEquals("", SpUtils.getString(app, "userAvatar", "x"));
        synchronized (server.state()) {
            server.state().users.get(0).avatar = "f1";
        }
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = screen.get();
        selectHomeTab(main, 4);
        MineFragment mine = mine(main);
        ImageView avatar = mine.getView().findViewById(R.id.user_avatar);
        // The fetched id must be stored in preferences before the image check.
        waitUntil(() -> SpUtils.getString(app, "userAvatar", "").equals("f1"));
        waitForImage(avatar);

        avatar.performClick();
        // Clicking the avatar starts the picture selector for a result rather than a plain start.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.luck.picture.lib.PictureSelectorActivity", picker.getComponent().getClassName());

        // an empty file is refused before any upload
        File empty = new File(app.getCacheDir(), "empty.png");
        Files.write(empty.toPath(), new byte[0]);
        // onActivityResult is called directly with request code 188 and a result from picked(); a
        // zero-byte file must be refused with a toast and no upload.
        mine.onActivityResult(188, Activity.RESULT_OK, picked(empty, "image/png"));
        assertEquals("图片文件错误", ShadowToast.getTextOfLatestToast());

        File png = new File(app.getCacheDir(), "me.png");
        Files.write(png.toPath(), PNG);
        mine.onActivityResult(188, Activity.RESULT_OK, picked(png, "image/png"));
        // The current drawable is kept so the later wait can tell, by identity, that the upload
        // replaced it.
        Drawable before = avatar.getDrawable();
        waitForToast("头像上传成功");
        String id = SpUtils.getString(app, "userAvatar", "");
        // The upload stores a new id that differs from the fetched f1.
        assertNotEquals("f1", id);
        synchronized (server.state()) {
            assertEquals(id, server.state().users.get(0).avatar);
            // The server keeps exactly the sent bytes and the given MIME type under the new id.
            assertArrayEquals(PNG, server.state().files.get(id).bytes);
            assertEquals("image/png", server.state().files.get(id).mimetype);
        }
        waitUntil(() -> avatar.getDrawable() != before && avatar.getDrawable() instanceof BitmapDrawable);

        // an upload whose reply comes after the screen closed is still kept
        mine.onActivityResult(188, Activity.RESULT_OK, picked(png, "image/png"));
        // The activity is destroyed before the second upload's reply arrives.
        screen.pause().stop().destroy();
        // Passes only if the late reply still writes an id other than the first upload's to
        // preferences.
        waitUntil(() -> !SpUtils.getString(app, "userAvatar", "").equals(id));
    }

    @Test
    public void personalCardShowsUserEmailAndIdQr() {
        signIn("alice", "alice123");
        // Built without an intent: the card reads the signed-in user on its own.
        PersonalCardActivity card = Robolectric.buildActivity(PersonalCardActivity.class).setup().get();
        assertEquals("alice", text(card.getWindow().getDecorView(), R.id.pcard_user_name));
        // The email is filled in after a request, so the text is polled; the label uses a
        // full-width colon and must match exactly.
        waitUntil(() -> text(card.getWindow().getDecorView(), R.id.pcard_user_email).equals("E-mail：alice@example.com"));
        ImageView qr = card.findViewById(R.id.pcard_pqr);
        waitUntil(() -> qr.getDrawable() instanceof BitmapDrawable);
        // qrText decodes the QR bitmap; its content must be alice's user id u2.
        assertEquals("u2", qrText(qr));
        waitForImage(card.findViewById(R.id.pcard_user_avatar));
    }

    @Test
    public void changePasswordNeedsEqualEntriesAndTakesEffect() {
        signIn();
        Intent intent = new Intent(app, ChangePsdActivity.class).putExtra("type", "change");
        ChangePsdActivity change = Robolectric.buildActivity(ChangePsdActivity.class, intent).setup().get();
        type(change, R.id.change_psd_new, "secret99");
        type(change, R.id.change_psd_news, "secret98");
        // Unequal entries must stop at the mismatch toast before any request.
        click(change, R.id.change_psd_submit);
        assertEquals("密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());

        type(change, R.id.change_psd_news, "secret99");
        click(change, R.id.change_psd_submit);
        // Equal entries send the change; success shows a dialog once the reply arrives.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog done = ShadowDialog.getLatestDialog();
        synchronized (server.state()) {
            // The server now holds the new password for the first user.
            assertEquals("secret99", server.state().users.get(0).password);
        }
        done.findViewById(R.id.finish_btn).performClick();
        assertFalse(done.isShowing());
        // Confirming the dialog clears the stored "psd" value and finishes the screen.
        assertEquals("", SpUtils.getString(app, "psd", ""));
        assertTrue(change.isFinishing());

        SpUtils.setString(app, "access_token", "");
        // The old password is now refused and the new one accepted, so the change reached the
        // server's login check.
        signInFails("test", "123456");
        signIn("test", "secret99");
    }

    @Test
    public void progressDialogFragmentShowsItsMessage() {
        AboutActivity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // executePendingTransactions commits the show at once, so the dialog exists before the
        // next line reads it.
        ProgressDialogFragment.newInstance("正在上传…").show(host.getSupportFragmentManager(), "progress");
        host.getSupportFragmentManager().executePendingTransactions();
        // The fragment's dialog must be a ProgressDialog, else this cast throws.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.isIndeterminate());
        assertTrue(shows(dialog.getWindow().getDecorView(), "正在上传…"));
        assertTrue(shadowOf(dialog).isCancelable());
    }

    /**
     * Fails the sign-in from a fresh login screen and requires the error toast and that no
     * activity was started.
     */
    private static void signInFails(String account, String password) {
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
        type(login, R.id.edit_account, account);
        type(login, R.id.edit_password, password);
        click(login, R.id.login_btn);
        waitForToast("账号或密码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Finds the MineFragment by type; throws AssertionError if the Mine tab has not added it yet.
     */
    private static MineFragment mine(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                return (MineFragment) f;
            }
        }
        throw new AssertionError("no Mine page");
    }

    /** Waits until Glide has put the image fetched from the backend's oss/get into the view. */
    private static void waitForImage(ImageView view) {
        // getCreatedFromResId tells a bitmap decoded from the user100 resource apart from one the
        // loader produced.
        waitUntil(() -> view.getDrawable() instanceof BitmapDrawable
                && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.user100);
    }

    private static boolean shows(View view, String text) {
        // A match needs a shown TextView whose text equals the string exactly.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
