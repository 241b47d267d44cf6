/*
 * Shows a six-page tutorial in a ViewPager, with a row of six dot indicators lit by page index.
 * The "mIntro" intent extra picks the mode. Intro mode locks the drawer closed, hides the title
 * bar and keeps the skip button, which finishes the activity. Normal mode hides the skip button
 * and is the only mode in which onDestroy calls serviceFinishCheck.
 */
package kr.ixvito.bigplayplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.adapter.InfoPageAdapter;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Const;
import kr.ixvito.bigplayplus.common.MLog;

public class InformationActivity extends BaseActivity{

    private ViewPager vp_info;
    private RelativeLayout layout_title;

    /**
     * Read from the intent in initData and false when the extra is absent; init needs it set
     * before it branches.
     */
    private boolean mIntro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        init();
        initActivityFinishReceiver();
        MLog.d(TAG, "onCreate");
    }

    @Override
    protected void onResume() {
        App.mMenuIndex = Const.INFORMATION_USE;
        super.onResume();
        MLog.d(TAG, "onResume");
        setMenuCheck(Const.INFORMATION_USE);
        setLoginStateLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0,0);
    }

    /**
     * initData must run first so mIntro is known. drawer_layout is only touched after
     * initDrawerLayout has run.
     */
    private void init() {
        initData();
        initView();
        initDrawerLayout();

        if (mIntro) {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            layout_title.setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_skip).setVisibility(View.GONE);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        mIntro = intent.getBooleanExtra("mIntro", false);
    }

    private void initView() {
        layout_title = (RelativeLayout) findViewById(R.id.layout_title);
        initViewPager();
    }

    private void initViewPager() {
        // Dots match pages by index: onPageSelected lights the dot at the selected position and
        // dims the rest, so page 2 lights ivList[2].
        final ImageView ivList[] = new ImageView[6];

        ivList[0] = (ImageView) findViewById(R.id.iv_nav_1);
        ivList[1] = (ImageView) findViewById(R.id.iv_nav_2);
        ivList[2] = (ImageView) findViewById(R.id.iv_nav_3);
        ivList[3] = (ImageView) findViewById(R.id.iv_nav_4);
        ivList[4] = (ImageView) findViewById(R.id.iv_nav_5);
        ivList[5] = (ImageView) findViewById(R.id.iv_nav_6);

        vp_info = (ViewPager) findViewById(R.id.vp_info);
        vp_info.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                for (int i = 0; i < ivList.length; i++) {
                    ivList[i].setBackgroundResource(position == i ? R.drawable.icon_nav_on : R.drawable.icon_nav_off);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Pages are shown in this array's order, one page per entry.
        int[] resInfoList = new int[]{
                R.drawable.bg_tutorial_01,
                R.drawable.bg_tutorial_02,
                R.drawable.bg_tutorial_03,
                R.drawable.bg_tutorial_05,
                R.drawable.bg_tutorial_06,
                R.drawable.bg_tutorial_07,
        };

        InfoPageAdapter infoPageAdapter = new InfoPageAdapter(this, resInfoList);
        vp_info.setAdapter(infoPageAdapter);
    }

    @Override
    public void onBackPressed() {
        startMyStorageActivity();

        super.onBackPressed();
    }

    /**
     * Only btn_skip reacts, by finishing the activity; clicks on other views are ignored.
     */
    public void onClickInfo(View view) {
        switch (view.getId()) {
            case R.id.btn_skip:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {

        // In intro mode the service check is skipped; the activity-finish receiver is always
        // released.
        if (mIntro == false) {
            serviceFinishCheck();
        }

        destroyActivityFinishReceiver();

        super.onDestroy();
    }
}
