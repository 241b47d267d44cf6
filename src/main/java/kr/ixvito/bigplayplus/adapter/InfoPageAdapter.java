/*
 * A ViewPager adapter that shows one page per drawable resource id passed to the constructor. Each
 * page inflates info_item and sets that resource as the image view's background. instantiateItem
 * creates each page view when the pager asks for it and returns the view itself as the page key,
 * which isViewFromObject compares by identity.
 */
package kr.ixvito.bigplayplus.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import kr.ixvito.bigplayplus.R;
import kr.ixvito.bigplayplus.activity.InformationActivity;

public class InfoPageAdapter extends PagerAdapter {
    private LayoutInflater mInflater;
    private ViewPagerItem [] mItemArray;
    private int mMax;
    private InformationActivity mAct;

    public InfoPageAdapter(InformationActivity act, int [] resources) {
        mAct = act;
        // The page count is fixed at construction to the number of resource ids.
        mMax = resources.length;
        mInflater = LayoutInflater.from(mAct);
        mItemArray = new ViewPagerItem[mMax];
        for (int i = 0; i < mMax; i++) {
            mItemArray[i] = new ViewPagerItem(resources[i]);
        }
    }

    @Override
    public int getCount() {
        return mMax;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // getView inflates a new view on each call, so it normally has no parent; the detach step
        // keeps addView from failing if it does.
        View view = mItemArray[position].getView();
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent!=null)  {
            parent.removeView(view);
        }
        container.addView(view, 0);
        return view;
    }

    /**
     * Removes the page's view, since instantiateItem inflates a new one when the page comes back.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // Each page's key object is its view, so identity comparison is enough.
        return view == obj;
    }

    public class ViewPagerItem {
        private int mId = 0;

        public ViewPagerItem(int id) {
            mId = id;
        }

        public View getView() {
            // The throwaway ViewPager only supplies layout params for inflation; with attachToRoot
            // false the view is not added to it.
            View view = mInflater.inflate(R.layout.info_item, new ViewPager(mAct), false);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_info_img);
            imageView.setBackgroundResource(mId);
            return view;
        }
    }
}
