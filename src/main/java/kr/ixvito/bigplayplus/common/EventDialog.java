/*
 * Builds a popup from the popup_event layout. The constructor inflates the views and wraps them in
 * a translucent, title-less cancelable Dialog. Getters expose the WebView, close button and
 * no-show area so callers can fill and wire them.
 */
package kr.ixvito.bigplayplus.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import kr.ixvito.bigplayplus.R;

public class EventDialog {

	private Button 				btn_close;
	private Dialog 				mDlg;
	private RelativeLayout 		mLayout;
	private LinearLayout        layout_no_show;
	private WebView 			wv_event;
	
	public EventDialog(Activity act) {
		// initView must run first, because initDlg sets mLayout as the dialog content.
		initView(act);
		initDlg(act);
	}

	private void initView(Activity act) {
		// Inflating against a throwaway RelativeLayout with attachToRoot false resolves the root's
		// layout params without attaching it anywhere.
		mLayout = (RelativeLayout) LayoutInflater.from(act).inflate(R.layout.popup_event, new RelativeLayout(act), false);

		layout_no_show	= (LinearLayout) mLayout.findViewById(R.id.layout_no_show);
		wv_event		= (WebView) mLayout.findViewById(R.id.wv_event);
		btn_close		= (Button) mLayout.findViewById(R.id.btn_close);
	}
	private void initDlg(Activity act) {
		mDlg = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar);
		mDlg.setContentView(mLayout);
		mDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDlg.setCancelable(true);
	}
	public void show() {
		// The window attributes are copied, set to wrap content, and applied after show(), so the
		// dialog is sized to its content.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(mDlg.getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;

		mDlg.show();
		mDlg.getWindow().setAttributes(params);
	}
	public void dismiss() 									        { mDlg.dismiss(); }
	public WebView getWvEvent()									    { return wv_event; }
	public LinearLayout getLayoutNoShow()							{ return layout_no_show; }
	public Button getBtnClose()									    { return btn_close; }
	public Dialog getDlg()											{ return mDlg; }
}
