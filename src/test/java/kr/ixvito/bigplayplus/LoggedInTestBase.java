package kr.ixvito.bigplayplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import kr.ixvito.bigplayplus.activity.BuyingListActivity;
import kr.ixvito.bigplayplus.adapter.BuyingListAdapter;
import kr.ixvito.bigplayplus.adapter.BuyingListData;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.download.DownloadDB;
import kr.ixvito.bigplayplus.download.MediaFileDB;

/**
 * Shared setup of the Received data and download tests: user 10001 (tester) logged in as
 * JsConnect.loginCommon leaves the preferences, fresh databases, and the Received data screen.
 */
public abstract class LoggedInTestBase {
    protected AppHost host;
    protected BuyingListActivity screen;
    protected RecyclerView list;

    @Before
    public void logIn() {
        TestServer.start();
        host = new AppHost();
        App.getPref().setString("vm_idx", "10001");
        App.getPref().setString("saveIdValue", "tester");
        App.getPref().setString("saveIdYN", "Y");
        App.getPref().setString("autoLoginYN", "Y");
        // The password is not stored as typed; it is the 32-character value the server gives.
        App.getPref().setString("login_pw", "8b287abc9f41c537950a0bf4dc74bf1e"); // StubServer.token: md5("test1234:10001")
        App.getPref().setBoolean("login_maintain", true);
        App.getPref().setBoolean("network_use_noti", false);
        App.getPref().setString("category_list", "");
        // Closing the shared handles makes the test open fresh databases.
        DownloadDB.getInstance(host.app).close();
        MediaFileDB.getInstance(host.app).close();
        // Covers both the service's and the download screen's broadcasts.
        IntentFilter actions = new IntentFilter("kr.ixvito.bigplayplus.DownloadService");
        actions.addAction("kr.ixvito.bigplayplus.DownloadActivity");
        host.app.registerReceiver(new IpcCopy(), actions, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * On a device a broadcast reaches its receivers through the system, as a parcelled copy;
     * Robolectric hands them the sender's objects. Registered before the app's receivers, this
     * gives the ones after it their own copy of the extras, as the device would.
     */
    private static class IpcCopy extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A broadcast without extras has nothing to copy.
            if (extras == null) return;
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(extras);
            // The parcel is rewound before reading, or readBundle starts at the end.
            parcel.setDataPosition(0);
            // Every receiver after this one sees the new Bundle, not the sender's.
            intent.replaceExtras(parcel.readBundle(context.getClassLoader()));
            parcel.recycle();
        }
    }

    @After
    public void tearDownScreens() {
        host.close();
    }

    /** Opens Received data and waits for its first page. */
    protected void open() {
        screen = host.start(BuyingListActivity.class, new Intent());
        list = screen.findViewById(R.id.rv_buying_list);
        until("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    protected List<BuyingListData> rows() {
        return ((BuyingListAdapter) list.getAdapter()).getBuyingListDataArray();
    }

    protected int position(String title) {
        // A missing title gives -1, and click() then fails on a row that does not exist.
        for (int i = 0; i < rows().size(); i++) if (rows().get(i).vv_title.equals(title)) return i;
        return -1;
    }

    /** The row's view, scrolled into sight. */
    protected View row(RecyclerView view, int position) {
        // The step lets the list lay the row out; without it findViewHolderForAdapterPosition can
        // return null.
        view.scrollToPosition(position);
        host.step();
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    protected View row(int position) {
        return row(list, position);
    }

    protected void click(String title, int button) {
        row(position(title)).findViewById(button).performClick();
        host.step();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected void until(String what, BooleanSupplier condition) {
        host.until(what, 10000, condition);
    }

    /** The message of the alert on top, or null. */
    protected String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown, when the latest is not an alert or when it was dismissed.
        return d instanceof AlertDialog && d.isShowing() ? shadowOf((AlertDialog) d).getMessage().toString() : null;
    }

    protected void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    /** Draws frames as the display would, which runs the drawer and refresh animations. */
    protected void frames(Activity activity) {
        // Forty frames, each followed by a step so posted work runs too.
        for (int i = 0; i < 40; i++) {
            AppHost.drawFrame(activity);
            host.step();
        }
    }
}
