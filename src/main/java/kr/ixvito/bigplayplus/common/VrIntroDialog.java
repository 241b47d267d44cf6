/*
 * Shows a full-screen, transparent-backed VR intro dialog built from the popup_vr_intro layout.
 * The constructor inflates the view and builds the dialog in that order, because initDlg sets the
 * inflated layout as its content. Callers attach click handlers to the two exposed buttons and
 * decide when to show or dismiss.
 */
package kr.ixvito.bigplayplus.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import kr.ixvito.bigplayplus.R;

public class VrIntroDialog {

	private Dialog mDlg;
	private LinearLayout mLayout;
	private Button btn_vr, btn_close;

	public VrIntroDialog(Activity act) {
		initView(act);
		initDlg(act);
	}

	private void initView(Activity act) {
		// The throwaway LinearLayout parent lets the root's layout params be resolved without
		// attaching the view to anything.
		mLayout = (LinearLayout) LayoutInflater.from(act).inflate(R.layout.popup_vr_intro, new LinearLayout(act), false);

		// 컴포넌트
		btn_vr = (Button) mLayout.findViewById(R.id.btn_vr);
		btn_close = (Button) mLayout.findViewById(R.id.btn_close);
	}

	private void initDlg(Activity act) {
		mDlg = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar);
		mDlg.setContentView(mLayout);
		mDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Back press and outside taps can close the dialog without either button being tapped.
		mDlg.setCancelable(true);
	}

	public void show() {

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// The current window attributes are copied and only width and height are set to
		// MATCH_PARENT. They are applied after show so that the dialog's window fills the screen.
		params.copyFrom(mDlg.getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		mDlg.show();
		mDlg.getWindow().setAttributes(params);

	}

	public void dismiss() {
		mDlg.dismiss();
	}

	public Button getBtnVr() {
		return btn_vr;
	}

	public Button getBtnClose() {
		return btn_close;
	}

	public Dialog getDlg() {
		return mDlg;
	}

}
