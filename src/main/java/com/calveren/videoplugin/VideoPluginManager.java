package com.calveren.videoplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.calveren.videoplugin.dto.VideoInfoDto;
import com.talsara.drm.xsync.DRMServer;
import com.talsara.drm.xsync.DRMSession;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The video plug-in: one shared list of the device's videos (filled by the app's scans) with the
 * total the last scan counted, and the DRM lookups. A DRM file is served by the local DRM server
 * through a session; its URL is what players and thumbnail readers open. A file that opens no DRM
 * session (no DRM library, no session, or not a DRM file) is a plain file.
 */
public class VideoPluginManager {
    private static final String TAG = "VideoPluginManager";

    /**
     * MediaStore columns the video scans read.
     */
    public static final String[] videoProjection = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED
    };

    /**
     * Id the local DRM server is created with.
     */
    private static final String DRM_SERVER_ID = "videoplugin";

    private static VideoPluginManager sInstance;

    private static DRMServer sDrmServer;
    /** Set once the DRM library proves missing; from then on every file is plain. */
    private static boolean sNoDrm = false;
    /** Session behind the URL getPath last handed out; closed by the next getPath. */
    private static DRMSession sPlaySession;
    /** Session behind getThumbPath's URL, one per thread, closed by drmThumbClose on that thread. */
    private static final ThreadLocal<DRMSession> sThumbSession = new ThreadLocal<DRMSession>();

    /**
     * getList hands out this list itself, unsynchronized; every caller shares and mutates the one
     * list.
     */
    private final ArrayList<VideoInfoDto> mList = new ArrayList<VideoInfoDto>();
    /**
     * Volatile so a total written on a scan thread is seen by readers on other threads.
     */
    private volatile int mTotalSize = 0;
    private int mActivityType = -1;

    private VideoPluginManager() {
    }

    /**
     * Synchronized so two first callers get the same instance. The context argument is not used or
     * kept.
     */
    public static synchronized VideoPluginManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new VideoPluginManager();
        return sInstance;
    }

    public ArrayList<VideoInfoDto> getList() {
        return mList;
    }

    public int getTotalSize() {
        return mTotalSize;
    }

    public void setTotalSize(int totalSize) {
        mTotalSize = totalSize;
    }

    /**
     * Records which screen the VR player was opened from.
     */
    public void setActivityType(int activityType) {
        mActivityType = activityType;
    }

    /**
     * Forgets the list and its total, so the next scan starts from an empty list.
     */
    public void close() {
        mList.clear();
        mTotalSize = 0;
    }

    /**
     * Path to play: the DRM server's URL for a DRM file (its session stays open for the player
     * until the next call), otherwise the path itself.
     */
    public static synchronized String getPath(String path) {
        // Only one play session is kept. The one from the previous call is closed before the next
        // opens, even when the new path is plain.
        closeSession(sPlaySession);
        sPlaySession = openDrmSession(path);
        if (sPlaySession == null)
            return path;
        return sPlaySession.GetUrl();
    }

    /**
     * For a DRM file, the URL thumbnail and duration readers open until drmThumbClose; for a plain
     * file, "" (callers then use MediaStore's thumbnail).
     */
    public static String getThumbPath(String path) {
        // A thread's earlier thumbnail session is closed first, so each thread holds at most one.
        drmThumbClose();
        DRMSession session = openDrmSession(path);
        // "" rather than null marks a plain file for callers.
        if (session == null)
            return "";
        sThumbSession.set(session);
        return session.GetUrl();
    }

    /**
     * Closes the session getThumbPath opened on this thread, if any.
     */
    public static void drmThumbClose() {
        DRMSession session = sThumbSession.get();
        sThumbSession.remove();
        closeSession(session);
    }

    /**
     * A frame at 30 seconds (or the first one) scaled to 320x185, or null when none can be read.
     */
    public static Bitmap getStreamingThumbnail(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bm = null;
        try {
            // The string-and-headers overload opens a URL such as the DRM server's; the map is
            // empty, so no headers are sent.
            retriever.setDataSource(uri.toString(), new HashMap<String, String>());
            // The time is in microseconds: 30000000 is 30 s. A shorter clip can give null, hence
            // the retry with no time.
            bm = retriever.getFrameAtTime(30000000);
            if (bm == null)
                bm = retriever.getFrameAtTime();
        } catch (Exception e) {
            PLog.w(TAG, "getStreamingThumbnail", e);
        } finally {
            // A failing release is only logged, so a frame already read is still returned.
            try {
                retriever.release();
            } catch (Exception e) {
                PLog.w(TAG, "getStreamingThumbnail release", e);
            }
        }
        // The scale ignores the source aspect ratio, and false turns off filtering.
        return bm == null ? null : Bitmap.createScaledBitmap(bm, 320, 185, false);
    }

    /**
     * Opens path on the local DRM server (started on first use) and returns the session if it is
     * a DRM file with a URL to serve; otherwise closes it and returns null.
     */
    private static synchronized DRMSession openDrmSession(String path) {
        // Once sNoDrm is set, no native call is tried again.
        if (path == null || path.equals("") || sNoDrm)
            return null;
        try {
            // The server is created and started once. A server that fails to start is deleted and
            // not kept, so the next call tries again.
            if (sDrmServer == null) {
                DRMServer server = new DRMServer(DRM_SERVER_ID);
                if (!server.Start()) {
                    PLog.w(TAG, "DRM server did not start");
                    server.delete();
                    return null;
                }
                sDrmServer = server;
            }
            DRMSession session = sDrmServer.OpenSession(path, "");
            if (session == null)
                return null;
            // GetUrl is only asked of a DRM file.
            String url = session.IsDRMFile() ? session.GetUrl() : null;
            if (url != null && !url.equals(""))
                return session;
            // A session that opened but is not DRM, or has no URL, is closed here, since no caller
            // would ever close it.
            sDrmServer.CloseSession(session);
        } catch (UnsatisfiedLinkError e) {
            // The library or one of its entry points is missing; it cannot appear later.
            PLog.w(TAG, "no DRM library", e);
            // Only a link error sets the flag. After a RuntimeException the next call tries the
            // server again.
            sNoDrm = true;
        } catch (RuntimeException e) {
            PLog.w(TAG, "openDrmSession " + path, e);
        }
        return null;
    }

    /**
     * Synchronized on the class lock, like openDrmSession, so closes from thumbnail threads never
     * interleave with an open.
     */
    private static synchronized void closeSession(DRMSession session) {
        // Sessions only come from sDrmServer, so with no server there is none to close.
        if (session == null || sDrmServer == null)
            return;
        try {
            sDrmServer.CloseSession(session);
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            PLog.w(TAG, "closeSession", e);
        }
    }
}
