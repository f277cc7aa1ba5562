/*
 * A stateless singleton whose getUserAdmitDialog builds, shows and returns the agreement dialog.
 * Agreeing records consent through SpUtils under the key isUserAdmit using activity as the
 * context, while refusing ends the activity; the neutral button gets its listener only after
 * show(), which lets viewing the agreement leave the dialog open.
 */
package com.renvevan.sharedspaceapp.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.renvevan.sharedspaceapp.activity.AgreenmentActivity;

public class DialogUtil {

    /**
     * Created eagerly; it holds no fields, so sharing it across activities keeps none of them
     * alive.
     */
    private static final DialogUtil singleton = new DialogUtil();

    private DialogUtil() {
    }

    public static DialogUtil getSingleton() {
        return singleton;
    }

    /**
     * Shows the user agreement dialog on activity. "查看协议" opens the agreement text and keeps the
     * dialog up; "同意" stores isUserAdmit = true and closes it; "不同意" closes the activity. The
     * dialog cannot be cancelled with back or an outside tap.
     */
    public AlertDialog getUserAdmitDialog(final Activity activity) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("用户协议")
                .setMessage("欢迎使用！请您在使用前仔细阅读《用户协议》，点击“同意”即表示您已阅读并同意其中的全部条款。")
                .setCancelable(false)
                .setNeutralButton("查看协议", null)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Consent is written before the dialog closes; the dialog itself keeps no
                        // record of it.
                        SpUtils.setBoolean(activity, "isUserAdmit", true);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        // Dismissing first keeps the dialog window from outliving the finishing
                        // activity.
                        activity.finish();
                    }
                })
                .create();
        dialog.show();
        // Set after show(), when the button exists: this listener replaces the builder's one, which
        // would dismiss the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts another AgreenmentActivity on top; the dialog stays shown
                // beneath it.
                activity.startActivity(new Intent(activity, AgreenmentActivity.class));
            }
        });
        return dialog;
    }
}
