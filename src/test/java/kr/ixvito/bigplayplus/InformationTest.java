/*
 * Drives the tutorial screen, InformationActivity, along three routes: opened from My Storage's
 * menu, shown as the first-run intro from the launcher, and swiped through its pages. Each test
 * starts logged out through setUp, and AppHost starts activities, pumps the main looper and waits
 * on conditions. The intro test also depends on the info_start preference, which is false before
 * the intro and true after Skip.
 */
package kr.ixvito.bigplayplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.ixvito.bigplayplus.activity.InformationActivity;
import kr.ixvito.bigplayplus.activity.LoadingActivity;
import kr.ixvito.bigplayplus.activity.MyStorageActivity;
import kr.ixvito.bigplayplus.common.PreferenceManager;

/** Issue 12: the tutorial pages, from the menu and as the first-run intro. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {
    /**
     * The six page-indicator dots in page order, so index i belongs to page i.
     */
    private static final int[] DOTS = {R.id.iv_nav_1, R.id.iv_nav_2, R.id.iv_nav_3, R.id.iv_nav_4, R.id.iv_nav_5, R.id.iv_nav_6};
    private final AppHost host = new AppHost();
    private PreferenceManager pref;

    @Before
    public void setUp() {
        // The returned preferences let a test set and read flags such as info_start.
        pref = LoginBrowser.loggedOut(host);
    }

    private InformationActivity awaitInformation() {
        // Polls for up to 10 s, because the tutorial is started by another activity rather than
        // created here.
        host.until("the tutorial", 10000, () -> host.find(InformationActivity.class) != null);
        return host.find(InformationActivity.class);
    }

    @Test
    public void menuShowsSixPagesWithDotsFollowing() {
        MyStorageActivity storage = host.start(MyStorageActivity.class, new Intent(host.app, MyStorageActivity.class));
        storage.findViewById(R.id.layout_information_use).performClick();
        InformationActivity info = awaitInformation();
        // Opening the tutorial from the menu finishes My Storage, so Back has to start My Storage
        // again instead of returning to it.
        assertTrue(storage.isFinishing());
        // Skip is shown only in the first-run intro, not when the tutorial is opened from the
        // menu.
        assertEquals(View.GONE, info.findViewById(R.id.btn_skip).getVisibility());
        ViewPager pager = info.findViewById(R.id.vp_info);
        assertEquals(6, pager.getAdapter().getCount());

        pager.setCurrentItem(3);
        // One looper step lets the page-change callback update the dots.
        host.step();
        for (int i = 0; i < DOTS.length; i++) {
            // Only the fourth dot, index 3, may show icon_nav_on; the other five must show
            // icon_nav_off.
            assertEquals(i == 3 ? R.drawable.icon_nav_on : R.drawable.icon_nav_off,
                    LoginBrowser.resourceOf(info.findViewById(DOTS[i]).getBackground()));
        }

        info.onBackPressed();
        // Waits for a new My Storage, since the one that opened the tutorial has already finished.
        host.until("My Storage", 5000, () -> host.find(MyStorageActivity.class) != null);
        assertTrue(info.isFinishing());
    }

    @Test
    public void firstRunIntroLocksDrawerAndSkipCloses() {
        // With info_start false, the launcher routes through the tutorial before reaching My
        // Storage.
        pref.setBoolean("info_start", false);
        host.start(LoadingActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        InformationActivity info = awaitInformation();
        DrawerLayout drawer = info.findViewById(R.id.drawer_layout);
        // The intro locks the side drawer shut and hides the title bar.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        assertEquals(View.GONE, info.findViewById(R.id.layout_title).getVisibility());

        info.findViewById(R.id.btn_skip).performClick();
        assertTrue(info.isFinishing());
        // One looper step lets the start of My Storage take effect after Skip finishes the
        // tutorial.
        host.step();
        assertNotNull(host.find(MyStorageActivity.class));
        // Skip must record that the intro was seen.
        assertTrue(pref.getBoolean("info_start"));
    }

    @Test
    public void swipingThroughThePagesAndBackKeepsOnlyTheLivePages() {
        // Started directly, with neither a menu nor a launcher in front of it.
        InformationActivity info = host.start(InformationActivity.class, new Intent(host.app, InformationActivity.class));
        ViewPager pager = info.findViewById(R.id.vp_info);
        // Walks forward to the last page and back to the first, giving each scroll 300 ms to
        // settle.
        for (int page : new int[] {1, 2, 3, 4, 5, 4, 3, 2, 1, 0}) {
            pager.setCurrentItem(page);
            host.settle(300);
        }
        // Back on page 0, the pager must hold only page 0 and page 1 as child views, so pages made
        // along the way must have been removed.
        assertEquals("page 0 and its neighbour", 2, pager.getChildCount());
    }
}
