/*
 * Shows a push message as a borderless popup dialog that can appear over the lock screen and wake
 * the device. The URL from the "p_url" extra is loaded into one of two web views, and page script
 * can call JsPush under the name "JsConnect". The popup closes after five seconds, when the user
 * cancels it, or through closeDialog, and any dismissal finishes the activity. A broadcast with
 * the finish action and a true "finish_state" extra also finishes it. That receiver is registered
 * in onCreate and unregistered in onDestroy.
 */
package kr.ixvito.bigplayplus.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.web.JsPush;

public class PushActivity extends Activity
{
    String TAG = "PushActivity";
    private WebView wv_push;
    private Dialog mDlg;
    private PushPopupFinishReceiver mPushPopupFinishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MLog.d(TAG, "onCreate");

        // These flags let the popup show on top of the keyguard and switch the screen on when it
        // starts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The receiver is registered here and must be unregistered in onDestroy, or the
        // registration leaks with the activity.
        initPushPopupFinishReceiver();

        Intent intent = getIntent();
        String _url = intent.getStringExtra("p_url");
        // The image extra is never loaded; it only decides which web view the URL goes into.
        String push_img = intent.getStringExtra("p_img");

        Activity activity = PushActivity.this;
        // 인플레이션 서비스
        LayoutInflater inflater = LayoutInflater.from(activity);
        // xml 파일 가져오기
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.push_popup, new RelativeLayout(activity), false);

        // 3. 웹뷰설정
        if(push_img == null || push_img.equals("")) {
            // A missing or empty image extra picks the text web view. Both views sit in the same
            // layout, and only the chosen one is made visible below.
            wv_push = (WebView) layout.findViewById(R.id.wv_push_text);
        }
        else {
            wv_push = (WebView) layout.findViewById(R.id.wv_push_image);
        }
        wv_push.setVisibility(View.VISIBLE);

        // 4. 다이얼로그 생성
        mDlg = new Dialog(activity);
        mDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDlg.setContentView(layout);
        mDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDlg.setCancelable(true);
        // Because the dialog is cancelable, back or outside taps also end up here, as do the
        // timer, closeDialog and onDestroy; closing the popup therefore always ends the activity.
        mDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        wv_push.setHorizontalScrollBarEnabled(false);//가로 스크롤 제거
        wv_push.setVerticalScrollBarEnabled(false);//세로 스크롤 제거

        wv_push.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for ACTION_MOVE keeps drag events from the WebView, so the page
                // cannot scroll, while down and up events still reach it as taps.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });//스크롤 버그를 막기위해 사용
        wv_push.getSettings().setJavaScriptEnabled(true);
        // The JsPush object is bound to this activity and is exposed to page script as
        // "JsConnect".
        wv_push.addJavascriptInterface(new JsPush(this), "JsConnect");
        wv_push.loadUrl(_url);

        mDlg.show();

        int delayMillis = 5000;
        // The Handler is created on the main thread, so the delayed runnable runs there. The
        // isShowing check skips popups already closed by the user within the five seconds.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 5. 다이얼로그 제거
                if (mDlg != null && mDlg.isShowing()) {
                    mDlg.dismiss();
                }
            }
        }, delayMillis);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MLog.d(TAG, "onResume");
    }

    /**
     * Dismissing here fires the dismiss listener, so callers also finish the activity.
     */
    public void closeDialog() {
        if (mDlg.isShowing()) {
            mDlg.dismiss();
        }
    }

    //--------------------------------------------------------------------------------
    ///////////////////////////////////////////////////////////
    // Notiti Acivity Finish Method
    ///////////////////////////////////////////////////////////
    //--------------------------------------------------------------------------------
    private void initPushPopupFinishReceiver()
    {
        mPushPopupFinishReceiver = new PushPopupFinishReceiver();
        // Only intents with this action reach the receiver, and it still requires the
        // "finish_state" extra.
        registerReceiver( mPushPopupFinishReceiver, new IntentFilter("kr.ixvito.bigplayplus.ActivityFinish") );
    }

    private void destroyPushPopupFinishReceiver()
    {
        if (mPushPopupFinishReceiver != null) {
            unregisterReceiver(mPushPopupFinishReceiver);
            mPushPopupFinishReceiver = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        destroyPushPopupFinishReceiver();
        // A popup still open when the activity is finished from outside is closed with it.
        if (mDlg != null && mDlg.isShowing()) {
            mDlg.dismiss();
        }
        MLog.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 removes the exit animation for every finish path, including the receiver
        // and the dismiss listener.
        overridePendingTransition(0, 0);
    }

    private class PushPopupFinishReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to false, so a broadcast without it leaves the popup open.
            boolean isFinish = intent.getBooleanExtra("finish_state", false);
            if(isFinish){
                finish();
            }
        }
    }
    //--------------------------------------------------------------------------------
}
