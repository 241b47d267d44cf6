package kr.ixvito.bigplayplus;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calveren.videoplugin.VideoPluginManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import kr.ixvito.bigplayplus.activity.DownloadActivity;
import kr.ixvito.bigplayplus.activity.MediaFileActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.download.DownloadData;
import kr.ixvito.bigplayplus.download.DownloadDB;
import kr.ixvito.bigplayplus.download.DownloadService;
import kr.ixvito.bigplayplus.download.MediaFileDB;
import stubs.media.MediaProviderStub;
import stubs.server.StubServer;

/** Downloads from Received data through DownloadService into the app's folder, over a slow link to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends LoggedInTestBase {
    private String server;
    private SlowLink link;
    private DownloadActivity downloads;
    private RecyclerView rows;

    /**
     * The network between the app and the server stand-in: it passes every byte on, the answers
     * 4 KB at a time, slowly enough to see a download in progress, and keeps what the app sent.
     */
    static class SlowLink {
        /**
         * Port 0 takes any free port, and binding to loopback keeps the link local; 50 is the
         * accept backlog.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * A StringBuffer, because request pumps on several threads append to it while the test
         * thread reads it.
         */
        final StringBuffer sent = new StringBuffer();
        /** An answer's connection is dropped once this many bytes of it have passed. */
        volatile int cut = Integer.MAX_VALUE;

        SlowLink(URL server) throws java.io.IOException {
            new Thread(() -> {
                try {
                    while (true) {
                        // Each app connection gets its own connection to the server, so a cut
                        // drops one answer and later requests still get through.
                        Socket app = socket.accept(), stub = new Socket(server.getHost(), server.getPort());
                        // Requests pass at once, are recorded, and are never cut. Answers are
                        // paced at 100 ms per read and counted against cut.
                        pump(app, stub, 0);
                        pump(stub, app, 100);
                    }
                } catch (java.io.IOException closed) {
                }
            }).start();
        }

        private void pump(Socket from, Socket to, int pause) {
            new Thread(() -> {
                byte[] buffer = new byte[4096];
                try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                    // For answers, the read that takes passed over cut is not written. With full
                    // 4096-byte reads and cut 40000, 9 reads (36864 bytes) pass and the 10th ends
                    // the answer. A pause of 0 makes the sleep a no-op.
                    for (int n, passed = 0; (n = in.read(buffer)) > 0 && (pause == 0 || (passed += n) <= cut); Thread.sleep(pause)) {
                        if (pause == 0) sent.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                        out.write(buffer, 0, n);
                    }
                } catch (Exception ended) {
                } finally {
                    // Closing both sockets also fails the read of the opposite pump, so either
                    // side ending tears down the whole connection.
                    try { from.close(); to.close(); } catch (java.io.IOException e) { }
                }
            }).start();
        }

        String origin() {
            // Given to the app as the server origin, so all its traffic goes through this link.
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Before
    public void connect() throws Exception {
        // The link needs the server's URL, and the property is set before the service starts.
        server = TestServer.start();
        link = new SlowLink(new URL(server));
        System.setProperty(StubServer.PROPERTY, link.origin());
        // 100000 blocks of 4 KB is about 400 MB, enough for every file, so queued files start
        // downloading at once.
        storage(100000);
        MediaProviderStub.install();
        VideoPluginManager.getInstance(host.app).close();
        host.app.startService(new Intent(host.app, DownloadService.class));
    }

    @After
    public void disconnect() throws Exception {
        // Only the accept thread stops here; open connections end when their sockets close.
        link.socket.close();
    }

    /** Free blocks of 4 KB on external storage. */
    private static void storage(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    private DownloadService service() {
        return host.service(DownloadService.class);
    }

    private List<DownloadData> queue() {
        return service().getDlDataList();
    }

    /** Queues every file of a content from Received data. */
    private void queue(String title, int files) {
        open();
        click(title, R.id.ib_download);
        until("the queue", () -> queue().size() == files);
    }

    /** Goes to the download screen through the menu. */
    private void openDownloads() {
        screen.findViewById(R.id.layout_download).performClick();
        until("the download list", () -> (downloads = host.find(DownloadActivity.class)) != null
                && (rows = downloads.findViewById(R.id.rv_download)).getAdapter() != null);
    }

    /** Queues a content's files while storage is too small for any to start, and opens the download screen. */
    private void queuedWhileStorageIsFull(String title, int files) {
        // 10 blocks is 40960 bytes, less than the 56000 bytes of Forest_Path_1, so nothing starts
        // until a test raises storage.
        storage(10);
        queue(title, files);
        openDownloads();
        until("the rows", () -> rows.getAdapter().getItemCount() == files);
    }

    /** Taps the download (start, pause or resume) button of a row. */
    private void press(int position) {
        item(position).findViewById(R.id.ib_download).performClick();
    }

    private View item(int position) {
        return row(rows, position);
    }

    private static File file(String name) {
        // Finished files land under BigPlay. Partial ones carry the extra ".dl_big_play" suffix
        // until complete.
        return new File(Environment.getExternalStorageDirectory(), "BigPlay/" + name);
    }

    /** The file as the server stand-in holds it. */
    private byte[] served(String path) throws Exception {
        // Read straight from the server, not through the link, so it is neither recorded, slowed
        // nor cut.
        try (InputStream in = new URL(server + "/vr/native/files/" + path).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aQueuedFileIsShownInTheDownloadScreen() {
        storage(10);
        // With this preference on, tapping download first asks about network use.
        App.getPref().setBoolean("network_use_noti", true);
        open();
        click("Forest Path", R.id.ib_download);
        assertEquals(screen.getString(R.string.data_network_use), dialogMessage());
        confirm();
        until("the queue", () -> queue().size() == 2);
        assertEquals(Arrays.asList("5107", "5108"), DownloadDB.getInstance(host.app).select_vf_idx_list("106"));
        openDownloads();
        until("the rows", () -> rows.getAdapter().getItemCount() == 2);
        View first = item(0);
        assertEquals("Forest_Path_1.mp4", text(first, R.id.tv_title));
        // 56000 bytes / 1024 = 54.69, shown as 54.7 KB.
        assertEquals("54.7 KB", text(first, R.id.tv_size));
        assertEquals("Drama", text(first, R.id.tv_category));
        assertEquals("0.0 MB/54.7 KB", text(first, R.id.tv_dl_size));
        // The thumbnail counts as loaded once the drawable has become a TransitionDrawable.
        until("the thumbnail", () -> ((ImageView) item(0).findViewById(R.id.iv_vr_img)).getDrawable() instanceof TransitionDrawable);
        assertEquals("Forest_Path_2.mp4", text(item(1), R.id.tv_title));
    }

    @Test
    public void tooLittleStorageShowsMemoryFull() {
        queuedWhileStorageIsFull("Forest Path", 2);
        press(0);
        until("the popup", () -> downloads.getString(R.string.memory_full).equals(dialogMessage()));
        // Refused for lack of space, the file stays idle rather than paused.
        assertEquals("dl_idle", queue().get(0).dl_state);
    }

    @Test
    public void startingDownloadsTheFileWithItsProgressThenTheNext() throws Exception {
        queuedWhileStorageIsFull("Forest Path", 2);
        storage(100000);
        press(0);
        until("progress", () -> {
            View row = item(0);
            int percent = ((ProgressBar) row.findViewById(R.id.pb_download)).getProgress();
            // Strictly between 0 and 100 catches the download mid-way. At 4 KB per 100 ms, 56000
            // bytes take about 1.4 s.
            return percent > 0 && percent < 100 && text(row, R.id.tv_dl_size).matches("[0-9.]+ KB/54.7 KB");
        });
        until("the end of the first file", () -> rows.getAdapter().getItemCount() == 1);
        assertArrayEquals(served("5107/Forest_Path_1.mp4"), Files.readAllBytes(file("Forest_Path_1.mp4").toPath()));
        // The second file starts without a press once the first ends.
        until("the second file", () -> file("Forest_Path_2.mp4").exists());
        assertArrayEquals(served("5108/Forest_Path_2.mp4"), Files.readAllBytes(file("Forest_Path_2.mp4").toPath()));
        until("the empty list", () -> rows.getAdapter().getItemCount() == 0 && queue().isEmpty());
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.layout_no_list).getVisibility());
    }

    @Test
    public void pauseKeepsTheBytesAndResumeAsksForTheRest() throws Exception {
        queuedWhileStorageIsFull("Blue Horizon", 1);
        storage(100000);
        press(0);
        File part = file("Blue_Horizon.mp4.dl_big_play");
        until("the first bytes", () -> part.length() > 0);
        press(0);
        until("the pause", () -> "dl_pause".equals(queue().get(0).dl_state));
        // The size is read only after the pause is recorded, then must not change for 500 ms.
        long kept = part.length();
        host.settle(500);
        assertEquals(kept, part.length());
        // The pause must have stopped the transfer short of 96000 bytes.
        assertTrue(kept < 96000);
        Cursor saved = DownloadDB.getInstance(host.app).select();
        assertTrue(saved.moveToFirst());
        assertEquals("dl_pause", saved.getString(saved.getColumnIndex("dl_state")));
        // The stored size equals the bytes on disk, which is the offset the resume asks from.
        assertEquals(String.valueOf(kept), saved.getString(saved.getColumnIndex("dl_file_size")));
        saved.close();
        assertTrue(item(0).findViewById(R.id.ib_download).isClickable());
        press(0);
        until("the whole file", () -> file("Blue_Horizon.mp4").exists());
        // An open-ended range from the kept size proves the resume did not restart from zero.
        assertTrue(link.sent.toString().contains("Range: bytes=" + kept + "-"));
        assertArrayEquals(served("5101/Blue_Horizon.mp4"), Files.readAllBytes(file("Blue_Horizon.mp4").toPath()));
    }

    @Test
    public void aDroppedAnswerLeavesTheFilePausedToResume() throws Exception {
        queuedWhileStorageIsFull("Blue Horizon", 1);
        storage(100000);
        // About 36864 bytes reach the app before the answer is dropped.
        link.cut = 40000;
        press(0);
        // Waiting for either outcome lets a wrongly finished file fail the assert below instead of
        // timing out.
        until("the end of the answer", () -> file("Blue_Horizon.mp4").exists() || "dl_pause".equals(queue().get(0).dl_state));
        assertFalse(file("Blue_Horizon.mp4").exists());
        assertTrue(file("Blue_Horizon.mp4.dl_big_play").length() < 96000);
        // Reset before resuming, or the second answer would be cut too.
        link.cut = Integer.MAX_VALUE;
        press(0);
        until("the whole file", () -> file("Blue_Horizon.mp4").exists());
        assertArrayEquals(served("5101/Blue_Horizon.mp4"), Files.readAllBytes(file("Blue_Horizon.mp4").toPath()));
    }

    @Test
    public void aPartialFileAtFullSizeIsFinishedOnStart() throws Exception {
        queuedWhileStorageIsFull("Blue Horizon", 1);
        // The BigPlay folder may not exist before any download.
        file("Blue_Horizon.mp4.dl_big_play").getParentFile().mkdirs();
        // A partial file already at full size must be renamed on start, not downloaded again.
        Files.write(file("Blue_Horizon.mp4.dl_big_play").toPath(), served("5101/Blue_Horizon.mp4"));
        storage(100000);
        press(0);
        until("the file", () -> file("Blue_Horizon.mp4").exists() && queue().isEmpty());
        assertArrayEquals(served("5101/Blue_Horizon.mp4"), Files.readAllBytes(file("Blue_Horizon.mp4").toPath()));
    }

    /** The download screen's word to the service that a file has ended. */
    private void ended(String vfIdx) {
        // setPackage limits delivery to this app's receivers.
        Intent intent = new Intent("kr.ixvito.bigplayplus.DownloadService").setPackage(host.app.getPackageName());
        host.app.sendBroadcast(intent.putExtra("next_download", true).putExtra("vf_idx", vfIdx));
        host.step();
    }

    @Test
    public void anEndedFileNoLongerQueuedLeavesTheOthers() {
        storage(10);
        queue("Forest Path", 2);
        ended("5107");
        // The same vf_idx ended twice must not remove any other file.
        ended("5107");
        assertEquals(Arrays.asList("5108"), DownloadDB.getInstance(host.app).select_vf_idx_list("106"));
        assertEquals(1, queue().size());
        ended("5108");
        ended("5108");
        assertTrue(queue().isEmpty());
    }

    @Test
    public void deleteRemovesTheFileEverywhereAndTheNextStarts() {
        // With storage already large, the first file starts as soon as it is queued.
        queue("Forest Path", 2);
        openDownloads();
        File part = file("Forest_Path_1.mp4.dl_big_play");
        until("the first download", () -> part.length() > 0 && rows.getAdapter().getItemCount() == 2);
        item(0).findViewById(R.id.btn_delete).performClick();
        assertEquals(downloads.getString(R.string.file_delete), dialogMessage());
        confirm();
        until("the row to go", () -> rows.getAdapter().getItemCount() == 1);
        assertEquals("Forest_Path_2.mp4", text(item(0), R.id.tv_title));
        assertEquals(1, queue().size());
        assertEquals(Arrays.asList("5108"), DownloadDB.getInstance(host.app).select_vf_idx_list("106"));
        assertFalse(part.exists());
        until("the next file", () -> file("Forest_Path_2.mp4").exists());
    }

    @Test
    public void theQueueOutlivesTheService() {
        queue("Forest Path", 2);
        // Stopping after at least 1 KB leaves a partial file for the restarted service to resume.
        until("the first kilobytes", () -> file("Forest_Path_1.mp4.dl_big_play").length() >= 1024);
        host.app.stopService(new Intent(host.app, DownloadService.class));
        until("the service to stop", () -> service() == null);
        host.app.startService(new Intent(host.app, DownloadService.class));
        until("the service", () -> service() != null && queue().size() == 2);
        // The interrupted file comes back paused and the untouched one idle.
        assertEquals("dl_pause", queue().get(0).dl_state);
        assertEquals("dl_idle", queue().get(1).dl_state);
        openDownloads();
        until("the rows", () -> rows.getAdapter().getItemCount() == 2);
        // The row's text is the failure message.
        assertTrue(text(item(0), R.id.tv_dl_size), text(item(0), R.id.tv_dl_size).matches("[0-9.]+ KB/54.7 KB"));
        press(0);
        until("both files", () -> file("Forest_Path_2.mp4").exists());
        // 56000 is the whole of Forest_Path_1, so the resume after the restart neither lost nor
        // repeated bytes.
        assertEquals(56000, file("Forest_Path_1.mp4").length());
    }

    /** The locker's database row of a file, as column name to value. */
    private Map<String, String> lockerRow(String vvIdx, String vfIdx) {
        try (Cursor c = MediaFileDB.getInstance(host.app).select_file_list(vvIdx)) {
            while (c.moveToNext()) {
                // A content has a row per file, so rows are matched by vf_idx.
                if (!c.getString(c.getColumnIndex("vf_idx")).equals(vfIdx)) continue;
                Map<String, String> row = new HashMap<>();
                for (String column : c.getColumnNames()) row.put(column, c.getString(c.getColumnIndex(column)));
                return row;
            }
        }
        // Null while the file is not yet scanned, which the callers' until loops poll on.
        return null;
    }

    /** The media framework reads the file, once downloaded, as a video of 1:36. */
    private void video(String name) {
        // Keyed by the finished file's path, not the partial one. 96000 ms is 1:36, stored as
        // "00:01:36".
        ShadowMediaMetadataRetriever.addMetadata(file(name).getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "96000");
    }

    @Test
    public void finishedFilesAreScannedIntoTheLocker() {
        // Registered before queueing, because with ample storage the download starts at once.
        video("Forest_Path_1.mp4");
        video("Forest_Path_2.mp4");
        queue("Forest Path", 2);
        until("both files in the locker's database", () -> lockerRow("106", "5108") != null && lockerRow("106", "5107") != null);
        assertTrue(queue().isEmpty());
        assertFalse(file("Forest_Path_1.mp4.dl_big_play").exists());
        Map<String, String> row = lockerRow("106", "5108");
        assertEquals(file("Forest_Path_2.mp4").getPath(), row.get("file_path"));
        assertEquals("00:01:36", row.get("duration"));
        assertEquals("0", row.get("isDRM"));
        assertEquals("60000", row.get("vf_size"));
        assertTrue(new File(row.get("vv_thumb")).isFile());
        assertEquals(file("Forest_Path_2.mp4").getPath(), VideoPluginManager.getInstance(host.app).getList().get(0).path);
        screen.findViewById(R.id.layout_locker).performClick();
        // 56000 + 60000 = 116000 bytes, and 116000 / 1024 = 113.28, shown as 113.3 KB.
        until("the locker's card", () -> host.find(MediaFileActivity.class) != null
                && AppHost.texts(host.find(MediaFileActivity.class)).containsAll(Arrays.asList("Forest Path", "113.3 KB")));
    }

    @Test
    public void aProtectedFileWithoutDurationIsScannedIntoTheLocker() {
        // No metadata is registered for this file, so its duration reads as zero.
        queue("Glass Harp", 1);
        until("the file in the locker's database", () -> lockerRow("107", "5109") != null);
        assertEquals("1", lockerRow("107", "5109").get("isDRM"));
        assertEquals("00:00:00", lockerRow("107", "5109").get("duration"));
    }

    @Test
    public void aResumedFileKeepsItsThumbnailInTheLocker() {
        video("Blue_Horizon.mp4");
        queue("Blue Horizon", 1);
        until("the first bytes", () -> file("Blue_Horizon.mp4.dl_big_play").length() > 0);
        openDownloads();
        until("the row", () -> rows.getAdapter().getItemCount() == 1);
        press(0);
        until("the pause", () -> "dl_pause".equals(queue().get(0).dl_state));
        // Resuming after a pause must still produce a thumbnail file.
        press(0);
        until("the file in the locker's database", () -> lockerRow("101", "5101") != null);
        assertTrue(lockerRow("101", "5101").get("vv_thumb"), new File(lockerRow("101", "5101").get("vv_thumb")).isFile());
    }
}
