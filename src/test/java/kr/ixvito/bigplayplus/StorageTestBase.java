package kr.ixvito.bigplayplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calveren.videoplugin.VideoPluginManager;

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
import org.robolectric.android.controller.ActivityController;

import kr.ixvito.bigplayplus.activity.MyStorageActivity;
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
        VideoPluginManager.getInstance(host.app).close();
        App.mMenuIndex = -1;
        App.setNotice("");
        App.getPref().setString("vm_idx", "");
        App.getPref().setString("saveIdValue", "");
        App.getPref().setInt("event_day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    /** Ends what the test started, so no scan thread of it runs on into the next test. */
    @After
    public void tearDownStorage() {
        for (ActivityController<? extends Activity> c : host.activities) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        for (Class<?> cls : new ArrayList<>(host.services.keySet())) host.services.remove(cls).destroy();
    }

    /**
     * A video file of that size and modification time (seconds) put on the device; durationMs 0
     * makes it a DRM file (XSYNCDRM header), whose duration the media framework cannot read.
     */
    protected File video(String name, int bytes, long modifiedSeconds, long durationMs) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
        file.getParentFile().mkdirs();
        byte[] content = new byte[bytes];
        if (durationMs == 0) System.arraycopy("XSYNCDRM".getBytes(StandardCharsets.US_ASCII), 0, content, 0, 8);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        file.setLastModified(modifiedSeconds * 1000);
        media.addVideo(file, durationMs);
        return file;
    }

    /** Opens My Storage and runs it until its list shows rows rows. */
    protected MyStorageActivity openStorage(int rows) {
        MyStorageActivity storage = host.start(MyStorageActivity.class, new Intent());
        host.until(rows + " rows", 10000, () -> list(storage).getAdapter().getItemCount() == rows);
        host.settle(100);
        return storage;
    }

    protected static RecyclerView list(Activity storage) {
        return storage.findViewById(R.id.rv_my_storage);
    }

    /** Title, duration and size text of each shown row. */
    protected static List<List<String>> rows(Activity storage) {
        List<List<String>> rows = new ArrayList<>();
        RecyclerView list = list(storage);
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
