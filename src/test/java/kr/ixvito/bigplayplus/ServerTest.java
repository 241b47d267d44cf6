/*
 * Checks LoadingActivity's update prompt. The test copies the stub server's default data with
 * "version 1.0.0" raised to "version 1.0.1" and serves it on a free port. It then expects the
 * update_check alert, whose positive button finishes the loading screen and opens the store page.
 */
package kr.ixvito.bigplayplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.ixvito.bigplayplus.activity.LoadingActivity;
import stubs.server.StubServer;

/** The app's API classes against the server stand-in, as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @Test
    public void aNewerVersionOffersTheUpdate() throws Exception {
        Path data = Files.createTempFile("stub-data", ".txt");
        Files.writeString(data, Files.readString(Paths.get(StubServer.DEFAULT_DATA)).replace("version 1.0.0", "version 1.0.1"));
        StubServer server = StubServer.start(0, data);
        try {
            AppHost host = new AppHost();
            LoadingActivity loading = host.start(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
            host.until("the update prompt", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(loading.getString(R.string.update_check), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.step();
            assertTrue(loading.isFinishing());
            assertEquals("market://details?id=kr.ixvito.bigplayplus", host.external.get(0).getDataString());
        } finally {
            server.stop();
            // Sets bigplay.server back to the shared server's origin, which later tests expect,
            // even when the test fails.
            TestServer.start();
        }
    }
}
