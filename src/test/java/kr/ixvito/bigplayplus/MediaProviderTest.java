/*
 * Checks how My Storage lists videos found through the media provider and that its scan leaves no
 * thumbnail cursor open. Files are added with StorageTestBase.video and the screen is opened with
 * the number of videos it should list.
 */
package kr.ixvito.bigplayplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Log;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import kr.ixvito.bigplayplus.activity.MyStorageActivity;
import kr.ixvito.bigplayplus.common.Util;

@RunWith(RobolectricTestRunner.class)
public class MediaProviderTest extends StorageTestBase {
    @Test
    public void storageScanListsProviderVideosNewestFirst() throws Exception {
        // The expected rows show the third argument setting the order, newest first (3000, 2000,
        // 1000), and the fourth read as milliseconds: 253000 gives 00:04:13 and 3725000 gives
        // 01:02:05.
        video("Old Harbor.mp4", 2048, 1000, 253000);
        video("New Forest.mp4", 3 * 1024 * 1024, 3000, 3725000);
        video("Mid River.mp4", 500, 2000, 59000);
        MyStorageActivity storage = openStorage(3);
        assertEquals(Arrays.asList(
                Arrays.asList("New Forest", "01:02:05", Util.getTotalSize(3 * 1024 * 1024)),
                Arrays.asList("Mid River", "00:00:59", Util.getTotalSize(500)),
                Arrays.asList("Old Harbor", "00:04:13", Util.getTotalSize(2048))), rows(storage));
    }

    @Test
    public void storageScanClosesEachVideosThumbnailCursor() throws Exception {
        video("Old Harbor.mp4", 2048, 1000, 253000);
        video("New Forest.mp4", 2048, 3000, 253000);
        openStorage(2);
        // Each error holds the stack where a close guard was opened on something left unclosed; a
        // stack naming getThumbnailPathForLocalFile means the scan leaked a thumbnail cursor.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            String opened = Log.getStackTraceString(open);
            assertFalse(opened, opened.contains("StorageService.getThumbnailPathForLocalFile"));
        }
    }
}
