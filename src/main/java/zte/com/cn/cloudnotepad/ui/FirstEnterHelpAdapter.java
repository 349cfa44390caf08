/*
 * Pager adapter over a fixed list of prebuilt page views. Each page's view is also its key object,
 * so isViewFromObject compares by identity. A page's view is added to the pager when instantiated
 * and removed when destroyed.
 */
package zte.com.cn.cloudnotepad.ui;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 首次进入的帮助页适配器
 */
public class FirstEnterHelpAdapter extends PagerAdapter {

    private ArrayList<View> mListViews;

    public FirstEnterHelpAdapter(ArrayList<View> listViews) {
        mListViews = listViews;
    }

    public void destroyItem(View container, int position, Object object) {
        ((ViewGroup) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        return mListViews.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(mListViews.get(position), 0);
        return mListViews.get(position);
    }
}
