package com.dorreto.wjj;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not part of the test run: starts MainActivity in Robolectric against the running server
 * stand-in and prints what the screen holds once the start-up check is done (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        if (!UpdateTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000)) {
            System.out.println("No update dialog: the screen shows the 检查更新 button.");
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.tv_version, R.id.tv_size, R.id.tv_desc, R.id.tv_l, R.id.tv_r}) {
            System.out.println(((TextView) dialog.findViewById(id)).getText());
        }
    }
}
