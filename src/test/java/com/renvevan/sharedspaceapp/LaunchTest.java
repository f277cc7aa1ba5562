/*
 * Resolves the activity the package manager reports as the app's launcher, builds it through its
 * full lifecycle with that launch intent, and prints the visible text of its window and of any
 * dialog still showing over it. The printer walks the view tree depth first, so lines come out in
 * layout order. The assertions then require the sign-in form's account field, password field and
 * login button on that first screen.
 */
package com.renvevan.sharedspaceapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app the way Android does (the manifest's launcher activity) and prints what its first screen shows. */
public class LaunchTest extends AppTest {

    @Test
    public void launcherShowsLoginForm() throws Exception {
        // getLaunchIntentForPackage reads the manifest's launcher entry, so the test follows
        // whatever activity the manifest names instead of a fixed class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<?> cls = Class.forName(launch.getComponent().getClassName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity; setup()
        // drives create, start, resume and makes the window visible.
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + cls.getSimpleName() + " (backend " + server.url() + "); the screen shows:");
        print(activity.getWindow().getDecorView(), "  ");
        // The latest dialog may already be dismissed, so it is printed only while it still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("and over it a dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }

        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_account).getVisibility());
        assertTrue(activity.findViewById(R.id.edit_password) instanceof EditText);
        assertTrue(activity.findViewById(R.id.login_btn).isShown());
    }

    private static void print(View view, String indent) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole and none of its children print.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // EditText and Button both extend TextView, so the narrower checks must come before
            // the fallback "text".
            String kind = view instanceof EditText ? "field" : view instanceof Button ? "button" : "text";
            System.out.println(indent + kind + ": " + tv.getText() + (tv.getHint() != null ? " [" + tv.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
