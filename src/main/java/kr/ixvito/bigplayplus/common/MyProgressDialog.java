/*
 * Builds and immediately shows a dialog, styled with the dialog theme from the constructor, whose
 * content is the inflated progress layout. The shorter show overloads fill in defaults (not
 * indeterminate, not cancelable, no cancel listener) and all lead into the six-argument version.
 * showServiceDlg does the same work but gets its inflater from the system service instead of an
 * activity. Both methods return a dialog that is already showing, so the caller must dismiss it.
 */
package kr.ixvito.bigplayplus.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.activity.BaseActivity;

public class MyProgressDialog extends Dialog{
	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message){
		return show(context, title, message, false);
	}
	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate){
		return show(context, title, message, indeterminate, false, null);
	}
	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable){
		return show(context, title, message, indeterminate, cancelable, null);
	}
	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener listener){
		MyProgressDialog dlg = new MyProgressDialog(context);
		// The cast requires the context to be a BaseActivity; any other Context throws
		// ClassCastException here, so non-activity callers need showServiceDlg.
		View view = ((BaseActivity) context).getLayoutInflater().inflate(R.layout.my_progress_dlg, null, false);		
		if(title != null)
			dlg.setTitle(title);
		// With the default false, the back key does not cancel the dialog, so the cancel listener
		// is not called that way.
		dlg.setCancelable(cancelable);
		dlg.setOnCancelListener(listener);
		
		dlg.setContentView(view);
		
		dlg.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		
		dlg.show();
		return dlg;
	}
	
	public MyProgressDialog(Context context) {
		super(context, R.style.MyDialog);
	}
	
	//서비스용 객체생성시
	public static MyProgressDialog showServiceDlg(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener listener) {
		MyProgressDialog dlg = new MyProgressDialog(context);
		// This inflater comes from the Context itself, so no activity is needed.
		LayoutInflater inflate = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflate.inflate(R.layout.my_progress_dlg, null);
		
		if(title != null)
			dlg.setTitle(title);
		dlg.setCancelable(cancelable);
		dlg.setOnCancelListener(listener);
		dlg.setContentView(view);
		dlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		
		dlg.show();
		return dlg;
	}
}
