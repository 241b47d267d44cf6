/*
 * Base for a reusable view. The constructor inflates the layout without attaching it and then
 * calls initView, which therefore runs before any subclass field initializers.
 */
package kr.ixvito.bigplayplus.network;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import kr.ixvito.bigplayplus.activity.BaseActivity;

public abstract class BaseItem {
	
	protected BaseActivity mAct;
	protected View mView;

	public BaseItem(BaseActivity act, int resId) {
		mAct = act;
		
		mView = LayoutInflater.from(mAct).inflate(resId, new ViewPager(mAct), false);
		initView();
	}
	
	protected abstract void initView();
	public abstract void stopApi();
	public View getView() {
		return mView;
	}
}
