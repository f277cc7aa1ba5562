/*
 * Shared base for the Robolectric tests. It starts one StubServer the first time and publishes its
 * url in the sharedspace.host system property; later tests only reset that server. The helpers
 * fall into four groups: waits that run the main looper until the app's replies show up, input
 * that imitates taps, typing and pulls, readers for list rows, images and QR codes, and wrappers
 * that make the backend refuse sessions for a single step. Most helpers idle the looper before
 * they return, so callers can assert straight away.
 */
package com.renvevan.sharedspaceapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.renvevan.sharedspaceapp.activity.Login2Activity;
import com.renvevan.sharedspaceapp.activity.MainActivity;
import com.renvevan.sharedspaceapp.utils.SpUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Base of the job tests: the stub backend on this machine, fresh for each test, and waits for the app's replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so the first test starts the server and later ones reuse it after a reset.
     */
    protected static StubServer server;

    @Before
    public void startServer() {
        if (server == null) {
            // Port 0 lets the system choose a free port, and url() then reports the address in
            // use.
            server = StubServer.start(0);
            System.setProperty("sharedspace.host", server.url());
        } else {
            server.reset();
        }
    }

    /**
     * Runs the step while the backend refuses every session it gave out (code 401, or success false from idsys),
     * as when sessions expire, then takes them back.
     */
    public static void whileSessionsRefused(Runnable step) {
        Map<String, String> tokens;
        Map<String, String> idsTokens;
        synchronized (server.state()) {
            // The maps are copied before they are cleared, so the same tokens can be put back
            // after the step.
            tokens = new HashMap<>(server.state().tokens);
            idsTokens = new HashMap<>(server.state().idsTokens);
            server.state().tokens.clear();
            server.state().idsTokens.clear();
        }
        step.run();
        synchronized (server.state()) {
            // putAll restores the old entries on top of the current ones, so a token handed out
            // during the step is kept as well.
            server.state().tokens.putAll(tokens);
            server.state().idsTokens.putAll(idsTokens);
        }
    }

    /** Runs the main looper until the condition holds (the app's HTTP replies arrive there), at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is in wall-clock time, because the replies being waited for arrive from
        // outside the looper and do not follow its clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling comes first, so a condition already met once the queued work has run returns
            // without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws and so ends the loop; the latest toast is added to show what the app
                // last reported.
                fail("timed out; latest toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                // The short sleep gives the replies time to be posted between rounds of idling.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for ms of real time, for a reply that must not come. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Reuses the same loop with a time condition: 300 ms comes to roughly 15 rounds of idling
        // and 20 ms sleeps.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    public static void waitForToast(String text) {
        // Only the latest toast counts: an earlier toast with the text does not end the wait once
        // another toast has followed it.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next activity the given one started, waiting for it. */
    public static Intent waitForStart(Activity from) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the start it returns, so the array holds on to it;
        // another call would return the start after it.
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
        // The agreement is marked as accepted first, so its dialog does not stand in front of the
        // login form.
        SpUtils.setBoolean(RuntimeEnvironment.getApplication(), "isUserAdmit", true);
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
        type(login, R.id.edit_account, account);
        type(login, R.id.edit_password, password);
        click(login, R.id.login_btn);
        Intent main = waitForStart(login);
        if (!MainActivity.class.getName().equals(main.getComponent().getClassName())) {
            // Any other started screen fails the test, with its intent in the message.
            fail("login opened " + main);
        }
        // userId may be written after the start is recorded, so the wait makes sure the session is
        // stored before the caller uses it.
        waitUntil(() -> !SpUtils.getString(login, "userId", "").isEmpty());
        return main;
    }

    /** Signs in as the seed's first user. */
    public static Intent signIn() {
        // The stub's seed gives its first user these credentials.
        return signIn("test", "123456");
    }

    /** Taps the main screen's bottom tab at position, as the user does. */
    public static void selectHomeTab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.home_tab)).getTabAt(position).view.performClick();
        // Idling lets the tab's listeners run and the pager switch before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with the clock moved on by 100 ms (layout passes, posted clicks). */
    public static void settle() {
        // idleFor moves the looper's clock on and runs what is posted for up to 100 ms ahead; a
        // plain idle would run only work already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** How many rows the list's adapter holds; -1 while the list has no adapter. */
    public static int itemCount(RecyclerView rv) {
        // The count comes from the adapter, not from the rows laid out, so rows that are off
        // screen are counted too.
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /** The row at position, scrolled into view and laid out. */
    public static View row(RecyclerView rv, int position) {
        // Scrolling comes first, because only a bound row has a view holder and a row far off
        // screen has none.
        rv.scrollToPosition(position);
        settle();
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        // Fails with the position when the row still has no holder after the layout pass.
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the view id in the row at position. */
    public static String text(RecyclerView rv, int position, int id) {
        return text(row(rv, position), id);
    }

    /** The drawable resource the image view shows (-1 for a picture not made from a resource). */
    public static int drawableResourceId(ImageView view) {
        // Robolectric's shadow remembers the resource each drawable was made from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * The text of the QR code the image view shows, read as the pure upright symbol the app draws (PURE_BARCODE):
     * ZXing's general detector, which QRCodeDecoder uses, misses about 1 in 200 such symbols of a random token.
     */
    public static String qrText(ImageView view) {
        // The cast requires a BitmapDrawable, which is what a drawn QR code is.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, row after row with a stride of width, as RGBLuminanceSource
        // expects.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // HybridBinarizer turns the pixels into black and white, and the PURE_BARCODE hint has
            // the reader take the symbol as filling the image instead of searching for it.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                    Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            throw new AssertionError("no QR code in the image", e);
        }
    }

    /** A finger tap on the view, which a disabled view ignores. */
    public static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up at (1, 1) in the view's own coordinates, 50 ms apart: short enough to count
        // as a tap, not a long press. Going through dispatchTouchEvent applies the view's enabled
        // state and touch handling as a finger would.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    /** A finger tap on a view inside a list row, delivered to the RecyclerView at the view's place as the screen would. */
    public static void tapChild(RecyclerView rv, View child) {
        // The child's bounds are mapped into the list's coordinates, so the events go down from
        // the list to the child's centre the way a real touch would.
        Rect r = new Rect(0, 0, child.getWidth(), child.getHeight());
        rv.offsetDescendantRectToMyCoords(child, r);
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        settle();
    }

    /** Taps the view id in the row at position. */
    public static void tapChild(RecyclerView rv, int position, int id) {
        tapChild(rv, row(rv, position).findViewById(id));
    }

    /** Scrolls the refresh layout's list (if it has rows) to its top (down) or end and drags the layout by 160 dp that way. */
    public static void pull(View refreshLayout, boolean down) {
        // The list is expected to be the refresh layout's first child.
        RecyclerView rv = (RecyclerView) ((ViewGroup) refreshLayout).getChildAt(0);
        if (itemCount(rv) > 0) {
            // Moving to the first or last row leaves the list unable to scroll further that way,
            // so the drag goes to the refresh layout.
            row(rv, down ? 0 : itemCount(rv) - 1);
        }
        float x = refreshLayout.getWidth() / 2f;
        // A pull down starts a quarter of the way down and a pull up three quarters down, leaving
        // room for the whole drag.
        float y = down ? refreshLayout.getHeight() / 4f : refreshLayout.getHeight() * 3 / 4f;
        // Four moves of 40 dp make the 160 dp: at density 2 each step is 80 px and the whole drag
        // 320 px.
        float step = (down ? 40 : -40) * refreshLayout.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            // The moves are 10 ms apart, and the up comes at the last move's position.
            refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        }
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + 4 * step, 0));
        settle();
    }

    /** Runs the step while the backend refuses the app's sessions (see whileSessionsRefused), until the app toasts a refusal. */
    public static void refused(Runnable step) {
        // Clearing the toasts first keeps an older refusal toast from ending the wait at once.
        ShadowToast.reset();
        whileSessionsRefused(() -> {
            step.run();
            // Either of the app's two refusal toasts ends the wait.
            waitUntil(() -> Arrays.asList("未登录或登录已过期", "token 无效或已过期").contains(ShadowToast.getTextOfLatestToast()));
        });
    }

    /** A pull whose request the backend refuses. */
    public static void refusedPull(View refreshLayout, boolean down) {
        refused(() -> pull(refreshLayout, down));
    }

    /** Sets up the activity while the backend refuses the session, so its first load fails. */
    public static <T extends Activity> T setUpRefused(Class<T> type, Intent intent) {
        // A list, because the lambda cannot assign a local; the activity is built inside the
        // refused step.
        List<T> activity = new ArrayList<>();
        refused(() -> activity.add(Robolectric.buildActivity(type, intent).setup().get()));
        return activity.get(0);
    }

    /** Types the text one key at a time at the cursor, as a keyboard does. */
    public static void typeKeys(EditText edit, String text) {
        edit.requestFocus();
        for (char c : text.toCharArray()) {
            // Each character is a separate insert at the cursor, so text watchers see one change
            // per key.
            edit.getText().insert(edit.getSelectionStart(), String.valueOf(c));
        }
    }

    /** The result PictureSelector's screen gives back when the one file of the mime type is picked. */
    public static Intent picked(File file, String mime) {
        LocalMedia media = new LocalMedia();
        media.setPath(file.getPath());
        media.setRealPath(file.getPath());
        media.setMimeType(mime);
        // Video mime types get the video choose model and every other type the image model.
        media.setChooseModel(mime.startsWith("video") ? PictureMimeType.ofVideo() : PictureMimeType.ofImage());
        List<LocalMedia> picked = new ArrayList<>();
        picked.add(media);
        // The result is packed as PictureSelector packs its own, so the screen under test reads it
        // as a real pick.
        return PictureSelector.putIntentResult(picked);
    }
}
