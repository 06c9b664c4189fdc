/*
 * Wraps a pager adapter so its pages repeat with no end; each position is reduced modulo the
 * wrapped count, e.g. with 3 pages position 7 shows page 1.
 */
package com.dramerio.tmelib.internal.advertising.tme.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

/**
 * Repeats the pages of the wrapped adapter without end: position p shows page p % count.
 */
public class InfinitePagerAdapter extends PagerAdapter {
    private final PagerAdapter mAdapter;

    public InfinitePagerAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getCount() {
        // Reports MAX_VALUE positions when the wrapped adapter has pages and 0 when it has none,
        // so an empty source shows no pages.
        return mAdapter.getCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return mAdapter.instantiateItem(container, position % mAdapter.getCount());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mAdapter.destroyItem(container, position % mAdapter.getCount(), object);
    }

    @Override
    public boolean isViewFromObject(android.view.View view, Object object) {
        return mAdapter.isViewFromObject(view, object);
    }
}
