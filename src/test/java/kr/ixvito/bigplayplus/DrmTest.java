/*
 * Checks how My Storage handles DRM-marked videos. The scan flags them, gives them a thumbnail and
 * a duration, and shows the DRM badge. A missing duration neither drops the file nor stops the
 * scan. Playing one goes through the server's DRM check, which ends in a player intent or a
 * refusal dialog. StorageTestBase helpers supply the files, the storage screen, the login and the
 * captured player intents, and each test puts its files down before opening the screen.
 */
package kr.ixvito.bigplayplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;

import com.calveren.videoplugin.dto.VideoInfoDto;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import kr.ixvito.bigplayplus.activity.MyStorageActivity;

/** DRM files (the native DRM library's stand-in) in My Storage's scan and play. */
@RunWith(RobolectricTestRunner.class)
public class DrmTest extends StorageTestBase {
    @Test
    public void scanMarksDrmVideoWithThumbnailAndDurationThroughSession() throws Exception {
        // The last argument is the duration in milliseconds: 95000 ms is 95 s, which the list must
        // show as 00:01:35.
        File drm = drmVideo("Canyon_Flight_1.mp4", 120000, 2000, 95000);
        ShadowMediaMetadataRetriever.addFrame("file://" + drm.getPath(), new HashMap<>(), 30000000,
                Bitmap.createBitmap(640, 370, Bitmap.Config.ARGB_8888));
        // The count given matches the number of files put down before opening.
        MyStorageActivity storage = openStorage(1);
        VideoInfoDto dto = item(storage, 0);
        assertEquals(1, dto.isDRM);
        // thumbPath must name a file actually written to disk, not merely a non-empty string.
        assertTrue(new File(dto.thumbPath).isFile());
        assertEquals("00:01:35", dto.stringDuration);
        assertEquals(View.VISIBLE, list(storage).getChildAt(0).findViewById(R.id.iv_drm_icon).getVisibility());
    }

    @Test
    public void drmVideoWithoutDurationIsListedAndTheScanGoesOn() throws Exception {
        // A DRM file whose duration reads as zero must not end the scan, because the plain file
        // after it still has to be read.
        drmVideo("Canyon_Flight_1.mp4", 120000, 2000, 0);
        video("Home Clip.mp4", 4096, 1000, 65000);
        MyStorageActivity storage = openStorage(2);
        assertEquals(1, item(storage, 0).isDRM);
        // Zero milliseconds formats as 00:00:00, while the second row's 65000 ms becomes 00:01:05.
        assertEquals("00:00:00", item(storage, 0).stringDuration);
        assertEquals("00:01:05", item(storage, 1).stringDuration);
    }

    @Test
    public void plainVideoWithoutDurationIsNotDrm() throws Exception {
        // Without the DRM marking, a zero-duration file stays plain, with an empty thumbPath and a
        // hidden badge.
        video("Home Clip.mp4", 4096, 1000, 0);
        MyStorageActivity storage = openStorage(1);
        assertEquals(0, item(storage, 0).isDRM);
        assertEquals("", item(storage, 0).thumbPath);
        assertEquals(View.GONE, list(storage).getChildAt(0).findViewById(R.id.iv_drm_icon).getVisibility());
    }

    @Test
    public void drmFilePlaysThroughSessionAfterDrmCheck() throws Exception {
        // Logged in, so the play tap goes on to the server's DRM check.
        login();
        File drm = drmVideo("Canyon_Flight_1.mp4", 120000, 2000, 95000);
        openAndClick(R.id.btn_play);
        // The player intent must carry the shared form of the file built by shared(), not its raw
        // path.
        assertEquals(shared(drm), played());
    }

    @Test
    public void drmFileOfEndedPurchaseDoesNotPlay() throws Exception {
        login();
        // The test server refuses this title, so its message has to reach the user as an alert
        // within 10 s.
        drmVideo("Yesterday_s_Letter.mp4", 100000, 2000, 95000);
        openAndClick(R.id.btn_play);
        host.until("the refusal", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The viewing period of this content has ended.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No external player intent may be sent after the refusal.
        assertTrue(host.external.isEmpty());
    }
}
