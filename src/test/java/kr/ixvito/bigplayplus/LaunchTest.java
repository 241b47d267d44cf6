package kr.ixvito.bigplayplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.ixvito.bigplayplus.activity.LoadingActivity;
import kr.ixvito.bigplayplus.activity.MyStorageActivity;
import kr.ixvito.bigplayplus.common.Util;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherReachesMyStorage() {
        TestServer.start();
        AppHost host = new AppHost();
        host.start(LoadingActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.until("My Storage", 10000, () -> host.find(MyStorageActivity.class) != null);
        MyStorageActivity storage = host.find(MyStorageActivity.class);
        assertTrue(host.find(LoadingActivity.class) == null);
        assertNotNull(storage.findViewById(R.id.drawer_layout));
        assertEquals(Util.getVersionName(storage), ((TextView) storage.findViewById(R.id.tv_version)).getText().toString());
    }
}
