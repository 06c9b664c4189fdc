/*
 * A base for a step-by-step customize wizard. Subclasses register PageInfo pages in mButtonInfo
 * and build two step orders, one for when the external app is installed and one for when it is
 * missing. Each order lists indices into mButtonInfo, and a value's position in the list is its
 * pager position. Selecting a page maps between these two indices, formats the footer with the
 * 1-based step number, and tags analytics when a new furthest step is reached. It then hands the
 * page to the subclass's setFragment and saves the current and max steps to shared preferences.
 * The current and max step indices are static, so every instance shares them.
 */
package com.pelderen.livewallpaper.tb_wallpaper.base;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.PageInfo;
import com.pelderen.livewallpaper.tb_wallpaper.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePagerFragment extends Fragment  {
    public static final String TAG                        = "Customize";

    public static final String PREFERENCE_KEY_CURRENT_STEP = "current_step";
    public static final String PREFERENCE_KEY_MAX_STEP     = "max_step";

    /**
     * These container ids are the destinations PageInfo can name, and canSetDirectly compares
     * against them.
     */
    public static final int FRAGMENT_DESTINATION_ELEMENTS = R.id.items_container;
    public static final int FRAGMENT_DESTINATION_PAGE     = R.id.fragment_customize_container;

    protected static int mCurrentPageIdx                  = 0;
    /**
     * A value of -1 means no step has been reached, so selecting pager position 0 counts as new
     * and fires its analytics event.
     */
    protected static int mMaxPageIdx                      = -1;

    protected BaseMainActivity mActivity;

    /**
     * This list is not created here; a subclass must assign it before initPage or any selectPage
     * call.
     */
    protected List<PageInfo> mButtonInfo;

    protected boolean mIsExternalAppInstalled;
    protected List<Integer> mOrderExternalAppMissing      = new ArrayList<>();
    protected List<Integer> mOrderExternalAppInstalled    = new ArrayList<>();

    /**
     * Both start at -1, meaning nothing has been shown yet, so the first selectPage always
     * animates as forward.
     */
    protected int mLastDestination                        = -1;
    protected int mLastIndex                              = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the max step is restored from preferences. The current step always restarts at 0,
        // even though selectPage saves it.
        mMaxPageIdx = Utils.getSharedPrefs(getContext()).getInt(PREFERENCE_KEY_MAX_STEP, -1);
        mCurrentPageIdx = 0;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customize, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = (BaseMainActivity) getActivity();
    }

    protected void initPage(PageInfo info) {
        mButtonInfo.add(info);
    }

    protected void addExternalAppMissingStep(final Integer i) {
        mOrderExternalAppMissing.add(i);
    }

    protected void addExternalAppInstalledStep(final Integer i) {
        mOrderExternalAppInstalled.add(i);
    }

    /**
     * Returns the live list for the current install state, not a copy.
     */
    public List<Integer> getOrder() {
        return mIsExternalAppInstalled ? mOrderExternalAppInstalled : mOrderExternalAppMissing;
    }

    /**
     * This decides which order every selectPage overload uses, so it must be set before selecting
     * pages.
     */
    public void setIsExternalAppInstalled(final boolean isExternalAppInstalled) {
        mIsExternalAppInstalled = isExternalAppInstalled;
    }

    /**
     * For example, with order [2, 0, 1] and a page stored at mButtonInfo index 0, the pager
     * position becomes 1. A page missing from the order gives position -1. A page missing from
     * mButtonInfo gives index -1, and mButtonInfo.get(-1) then throws IndexOutOfBoundsException.
     */
    public void selectPage(final PageInfo page) {
        List<Integer> order = mIsExternalAppInstalled ? mOrderExternalAppInstalled : mOrderExternalAppMissing;

        // Get the buttons info index
        int btnIndex = mButtonInfo.indexOf(page);

        // Get the pager index for the button
        mCurrentPageIdx = order.indexOf(btnIndex);

        // The int overload takes the index into mButtonInfo, not the pager position.
        selectPage(btnIndex);
    }

    /**
     * Walks the active order in pager sequence and selects the first page whose fragment class
     * equals the argument. If nothing matches, no state changes. Class equality is identity, so a
     * subclass of the given class does not match.
     */
    public void selectPage(final Class<?> pageFragment) {
        // Find the right page to go to by looping through pages to find the fragment name
        List<Integer> order = mIsExternalAppInstalled ? mOrderExternalAppInstalled : mOrderExternalAppMissing;
        for(int i = 0;i < order.size(); i++) {
            int btnIndex = order.get(i);
            PageInfo btnPage = mButtonInfo.get(btnIndex);

            if(btnPage.getFragmentClass().equals(pageFragment)) {
                mCurrentPageIdx = i;
                selectPage(btnPage);
                break;
            }
        }
    }

    protected void selectPage(final int btnIndex) {
        // Callers must set mCurrentPageIdx before calling this, because it uses that value for the
        // footer, the analytics check and the saved step.
        PageInfo pageInfo = mButtonInfo.get(btnIndex);
        // The footer string gets the 1-based step number of the pager position, e.g. position 2
        // shows "3".
        String htmlFormatTitle = getResources().getString(pageInfo.getFooterTextId(), mCurrentPageIdx + 1);

        // Track the furthest step reached
        if(mCurrentPageIdx > mMaxPageIdx) {
            // Because the max is persisted, a step fires its analytics event only the first time
            // it is passed, even across launches. Revisiting earlier steps never re-fires it.
            mMaxPageIdx = mCurrentPageIdx;
            if(pageInfo.getAnalyticsEvent() != null) {
                Analytics.tagEvent(pageInfo.getAnalyticsEvent());
            }
        }

        // This compares mButtonInfo indices, not pager positions. For example, with mLastIndex 3
        // and btnIndex 1 the result is false, so the page slides in as going back.
        boolean shouldAnimateNext = btnIndex > mLastIndex;
        mLastIndex = btnIndex;

        // Set the appropriate fragment for the page
        setFragment(pageInfo.getFragmentClass(), htmlFormatTitle, pageInfo.getDestination(), shouldAnimateNext);

        // Save the current and max steps
        SharedPreferences sp = Utils.getSharedPrefs(getContext());
        // apply() writes asynchronously.
        sp.edit().putInt(PREFERENCE_KEY_CURRENT_STEP, mCurrentPageIdx)
            .putInt(PREFERENCE_KEY_MAX_STEP, mMaxPageIdx).apply();
    }

    public abstract void selectPrevPage();
    public abstract void selectNextPage();

    /**
     * The last argument receives shouldAnimateNext from selectPage.
     */
    protected abstract void setFragment(Class<?> clazz, String pageTitle, final int fragmentDestination, boolean shouldLeftSlide);

    /**
     * Before any destination is recorded (-1), only the page container qualifies. After that, the
     * page container or a repeat of the last destination qualifies; for example, last
     * items_container with items_container requested gives true.
     */
    protected boolean canSetDirectly(int fragmentDestination) {
        boolean canSetDirectly = false;
        if(mLastDestination == -1) {
            if (fragmentDestination == FRAGMENT_DESTINATION_PAGE) {
                canSetDirectly = true;
            }
        } else {
            if(fragmentDestination == FRAGMENT_DESTINATION_PAGE || mLastDestination == fragmentDestination) {
                canSetDirectly = true;
            }
        }

        return canSetDirectly;
    }

    /**
     * Returns true, so the caller can run default back handling, only when the pager position is 0
     * or less, including -1. Otherwise it steps back and consumes the press.
     */
    public boolean customOnBackPressed() {
        boolean isBackEnabled = false;

        if(mCurrentPageIdx > 0) {
            selectPrevPage();
        } else {
            isBackEnabled = true;
        }

        return isBackEnabled;
    }

    public int getCurrentPageIdx() {
        return mCurrentPageIdx;
    }

    /**
     * This counts all registered pages, which may differ from the number of steps in the active
     * order.
     */
    public int getNumPages() {
        return mButtonInfo.size();
    }

    /**
     * Returns null before the view is created or after it is destroyed.
     */
    protected View findViewById(@IdRes int id) {
        return getView() != null ? getView().findViewById(id) : null;
    }
}
