package kr.ixvito.bigplayplus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calveren.videoplugin.VideoPluginManager;
import com.calveren.videoplugin.dto.VideoInfoDto;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import kr.ixvito.bigplayplus.activity.MyStorageActivity;
import kr.ixvito.bigplayplus.adapter.MyStorageAdapter;
import kr.ixvito.bigplayplus.common.App;
import stubs.media.MediaProviderStub;

/**
 * Shared setup of the My Storage tests: the server and media provider stand-ins, a logged-out user
 * who has seen today's event, an empty video list, and videos put on the device.
 */
public abstract class StorageTestBase {
    protected AppHost host;
    protected MediaProviderStub media;

    @Before
    public void setUpStorage() {
        TestServer.start();
        media = MediaProviderStub.install();
        host = new AppHost();
        // These values are static and outlive a test in the same JVM, so each one is reset here.
        VideoPluginManager.getInstance(host.app).close();
        App.mMenuIndex = -1;
        UnityPlayer.currentActivity = null;
        App.setNotice("");
        // An empty vm_idx and saveIdValue mean logged out; login() sets both.
        App.getPref().setString("vm_idx", "");
        App.getPref().setString("saveIdValue", "");
        // Today's day of month, so today's event counts as seen.
        App.getPref().setInt("event_day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    /** Ends what the test started, so no scan thread of it runs on into the next test. */
    @After
    public void tearDownStorage() {
        host.close();
    }

    /** A plain video file of that size, modification time (seconds) and duration on the device. */
    protected File video(String name, int bytes, long modifiedSeconds, long durationMs) throws IOException {
        return put(name, new byte[bytes], modifiedSeconds, durationMs);
    }

    /**
     * A DRM file (XSYNCDRM header) on the device: the media framework reads no duration from the
     * file itself, only durationMs through the DRM session's URL (file:// and its path; none when
     * 0).
     */
    protected File drmVideo(String name, int bytes, long modifiedSeconds, long durationMs) throws IOException {
        byte[] content = new byte[bytes];
        // The first 8 bytes hold the XSYNCDRM header; bytes below 8 make arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy("XSYNCDRM".getBytes(StandardCharsets.US_ASCII), 0, content, 0, 8);
        // Duration 0 for the media provider: the duration is reached only through the URL
        // registered below.
        File file = put(name, content, modifiedSeconds, 0);
        // With 0 or less, no duration is registered at all.
        if (durationMs > 0)
            ShadowMediaMetadataRetriever.addMetadata("file://" + file.getPath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return file;
    }

    private File put(String name, byte[] content, long modifiedSeconds, long durationMs) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
        // The Movies folder may not exist yet on the test device.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // Seconds to milliseconds in long arithmetic: 1,700,000,000 s becomes 1,700,000,000,000
        // ms, with no int overflow.
        file.setLastModified(modifiedSeconds * 1000);
        media.addVideo(file, durationMs);
        return file;
    }

    /** Opens My Storage and runs it until its list shows rows rows. */
    protected MyStorageActivity openStorage(int rows) {
        MyStorageActivity storage = host.start(MyStorageActivity.class, new Intent());
        // Counts adapter items, but rows() reads the laid-out children, so a short settle follows.
        host.until(rows + " rows", 10000, () -> list(storage).getAdapter().getItemCount() == rows);
        host.settle(100);
        return storage;
    }

    /** Logs in as tester (10001), as the login page leaves the preferences. */
    protected static void login() {
        App.getPref().setString("vm_idx", "10001");
        App.getPref().setString("saveIdValue", "tester");
    }

    protected static VideoInfoDto item(Activity storage, int position) {
        return ((MyStorageAdapter) list(storage).getAdapter()).getMyStorageDataArray().get(position);
    }

    /** Opens My Storage with its one video and clicks the view of that id in its row. */
    protected MyStorageActivity openAndClick(int id) {
        MyStorageActivity storage = openStorage(1);
        list(storage).getChildAt(0).findViewById(id).performClick();
        host.step();
        return storage;
    }

    /** Runs until the app opens a player, and returns what it was asked to play. */
    protected Uri played() {
        host.until("the player", 10000, () -> !host.external.isEmpty());
        // Only the first external intent is checked; it must be a view intent.
        assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
        return host.external.get(0).getData();
    }

    /** The URI a player gets for the file, shared by the app's FileProvider. */
    protected Uri shared(File file) {
        // The authority must match the provider the app declares, and the file must lie under its
        // paths, or getUriForFile fails.
        return FileProvider.getUriForFile(host.app, "kr.ixvito.bigplayplus.provider", file);
    }

    protected static RecyclerView list(Activity storage) {
        return storage.findViewById(R.id.rv_my_storage);
    }

    /** Title, duration and size text of each shown row. */
    protected static List<List<String>> rows(Activity storage) {
        List<List<String>> rows = new ArrayList<>();
        RecyclerView list = list(storage);
        // Only the rows laid out as children, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(Arrays.asList(text(row, R.id.tv_title), text(row, R.id.tv_time), text(row, R.id.tv_size)));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
