/*
 * Checks end to end that PushReceiver binds a push client id to this device. It starts AppServer
 * over a temporary folder on the port of ConstantUtil.URL_O2O_INT, sets ANDROID_ID to device-1 and
 * watches the server's bindings.properties. A broadcast with another action must leave that file
 * absent for a whole second. An action-10002 broadcast must make the file map device-1 to cid-42
 * within ten seconds, while the main looper is idled so posted callbacks run.
 */
package com.dorreto.wjj;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import appserver.AppServer;
import com.dorreto.wjj.utils.ConstantUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void clientIdIsBoundToThisDevice() throws Exception {
        HttpServer server = AppServer.start(folder.getRoot(), URI.create(ConstantUtil.URL_O2O_INT).getPort());
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Throws NameNotFoundException unless the manifest declares PushReceiver, so the test
            // also fails when the receiver is not registered.
            context.getPackageManager().getReceiverInfo(new ComponentName(context, PushReceiver.class), 0);
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
            File bindings = new File(folder.getRoot(), "bindings.properties");
            Properties bound = new Properties();

            new PushReceiver().onReceive(context, new Intent().putExtra("action", 10001).putExtra("clientid", "x"));
            assertFalse(UpdateTest.idleUntil(bindings::exists, 1000));

            new PushReceiver().onReceive(context, new Intent().putExtra("action", 10002).putExtra("clientid", "cid-42"));
            assertTrue(UpdateTest.idleUntil(() -> {
                try (FileInputStream in = new FileInputStream(bindings)) {
                    bound.load(in);
                } catch (IOException e) {
                    // The file may be missing or half written while the server stores it, so a
                    // read error counts as not yet done and the loop tries again.
                    return false;
                }
                return "cid-42".equals(bound.getProperty("device-1"));
            }, 10_000));
        } finally {
            server.stop(0);
        }
    }
}
