/*
 * Drives the six-step customize wizard: it registers one PageInfo per step and two step orders,
 * one used when the promoted launcher is installed and one when it is missing. Next and previous
 * move an index through the chosen order, show an interstitial at the target page's location and
 * switch page only once the ad is closed. setFragment places each page either into a newly created
 * PreviewFragment or, for item pages, inside the existing preview, and onResume honors a one-shot
 * page request stored in shared preferences.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.dramerio.tmelib.TmeInterstitialCallback;
import com.pelderen.livewallpaper.LWPUtils;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.base.BasePagerFragment;

import java.util.ArrayList;
import java.util.List;

public class PagerFragment extends BasePagerFragment
{
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The numbers passed to the step methods below are read back as mButtonInfo positions,
        // through mButtonInfo.get(order.get(index)) in the page methods.
        mButtonInfo = new ArrayList<>();
        initPage(new PageInfo (CustomizeWallpaper.class, R.id.items_container, "customize-page-1", R.string.txt_step_bkg, Analytics.Event.REACHED_STEP_1));
        initPage(new PageInfo (CustomizeHue.class, R.id.items_container, "customize-page-2", R.string.txt_step_hue, Analytics.Event.REACHED_STEP_2));
        initPage(new PageInfo (CustomizeAutoParticle.class, R.id.items_container, "customize-page-3", R.string.txt_step_shape, Analytics.Event.REACHED_STEP_3));
        initPage(new PageInfo (CustomizeInteraction.class, R.id.items_container, "customize-page-4", R.string.txt_step_touch, Analytics.Event.REACHED_STEP_4));
        initPage(new PageInfo (DownloadLauncher.class, R.id.items_container, "customize-page-5", R.string.txt_step_preview_wallpaper, Analytics.Event.PROMO_LAUNCHER_SCREEN));
        initPage(new PageInfo (OtherApps.class, R.id.fragment_customize_container, "customize-page-6", R.string.txt_step_ad, Analytics.Event.REACHED_STEP_5));

        addExternalAppMissingStep(0);
        addExternalAppMissingStep(1);
        addExternalAppMissingStep(2);
        addExternalAppMissingStep(3);
        addExternalAppMissingStep(4);
        addExternalAppMissingStep(5);

        // The installed order leaves out position 4, so with the launcher present the next press
        // after position 3 lands on position 5.
        addExternalAppInstalledStep(0);
        addExternalAppInstalledStep(1);
        addExternalAppInstalledStep(2);
        addExternalAppInstalledStep(3);
        addExternalAppInstalledStep(5);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        SharedPreferences sp = Utils.getSharedPrefs(getContext());

        final String keySelectPageTxtId = getString(R.string.key_select_page_txt_id);
        // A footer string id saved under this key asks for a specific page; -1 means no request.
        final int pageToSelectTxtId = sp.getInt(keySelectPageTxtId, -1);
        int pageToSelect = -1;
        if (pageToSelectTxtId != -1)
        {
            for (int i=0; i<mButtonInfo.size(); ++i)
            {
                PageInfo info = mButtonInfo.get(i);
                if (info.getFooterTextId() == pageToSelectTxtId)
                {
                    pageToSelect = i;
                    break;
                }
            }
            // The request is cleared even when no page matched, so it applies to one resume only.
            sp.edit().putInt(keySelectPageTxtId, -1).apply();
        }
        if (pageToSelect != -1)
        {
            PageInfo info = mButtonInfo.get(pageToSelect);
            selectPage(info);
        }
        else if (mLastIndex != getOrder().get(mCurrentPageIdx))
        {
            // The page already shown is kept as it is when the activity comes back.
            selectPage(getOrder().get(mCurrentPageIdx));
        }
    }

    @Override
    protected void setFragment(Class<?> fragmentClass, String heading, int destination, boolean fromRunnable)
    {
        // Without direct placement, a fresh PreviewFragment wrapping the page class replaces the
        // outer container, tagged so that later item pages can find it.
        if (!canSetDirectly(destination))
        {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.scale_in, R.anim.stay);
            PreviewFragment fragment = PreviewFragment.newInstance(fragmentClass);
            fragment.refresh(heading);
            ft.replace(R.id.fragment_customize_container, fragment, "FRAGMENT_TAG_PREVIEW");
            ft.commit();
            mLastDestination = destination;
        }
        else
        {
            Fragment fragment = null;
            try
            {
                // Pages are created reflectively and need a public no-argument constructor; on
                // failure the error is logged and the current page stays.
                fragment = (Fragment)fragmentClass.getConstructor().newInstance();
            } catch (Exception e)
            {
                Log.e("Customize", "create fragment from fragmentClass", e);
            }
            if (fragment != null)
            {
                FragmentTransaction ft;
                // Item pages go inside the preview fragment found by tag and are committed through
                // that fragment's manager; any other fragment under the tag is a broken state and
                // throws.
                if (destination == R.id.items_container)
                {

                    Fragment prevFragment = getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_PREVIEW");
                    if (prevFragment instanceof PreviewFragment)
                    {
                        PreviewFragment previewFragment = (PreviewFragment)prevFragment;
                        previewFragment.refresh(heading);
                        ft = previewFragment.getFragmentManager().beginTransaction();
                    }
                    else
                    {
                        throw new IllegalStateException("Found wrong fragment with tag");
                    }
                }
                else
                {
                    ft = getChildFragmentManager().beginTransaction();
                }
                ft.setCustomAnimations(R.anim.scale_in, R.anim.stay);
                if (fragment instanceof NavigablePageFragment)
                {
                    NavigablePageFragment npf = (NavigablePageFragment)fragment;
                    npf.refresh(heading);
                }
                ft.replace(destination, fragment);
                ft.commit();
                mLastDestination = destination;
            }
        }
    }

    @Override
    public void selectNextPage()
    {
        mCurrentPageIdx++;
        // the launcher promo step decides which page order is used from here on
        if (4 == mCurrentPageIdx)
        {
            // No configured launcher package counts as installed, so the order without the
            // launcher promo page is used.
            mIsExternalAppInstalled = (Utils.getLauncherPackage() == null
                    || LWPUtils.isPackageInstalled(getContext(), Utils.getLauncherPackage()));
        }

        List<Integer> order = mIsExternalAppInstalled? mOrderExternalAppInstalled : mOrderExternalAppMissing;
        // Example: with the five installed-order entries added above, pressing next at index 4
        // makes 5, which this clamp returns to 4, and the last page is shown again.
        mCurrentPageIdx = Math.min(mCurrentPageIdx, order.size()-1);
        final PageInfo info = mButtonInfo.get(order.get(mCurrentPageIdx));
        // The page changes only after the interstitial closes, and only if the activity is still
        // alive; isDestroyed exists only from API 17, so older devices check isFinishing alone.
        mActivity.showInterstitial(info.getInterstitialLocation(), new TmeInterstitialCallback() {
            @Override
            public void onClosed() {
                Activity activity = getActivity();
                if (activity != null && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) && !activity.isFinishing()) {
                    // mCurrentPageIdx is read at close time, so another move made while the ad was
                    // open decides which page is shown.
                    selectPage(order.get(mCurrentPageIdx));
                }
            }
        });
    }

    @Override
    public void selectPrevPage()
    {
        // At the first page nothing happens and no interstitial is shown; the installed flag is
        // not re-evaluated when going back.
        if (mCurrentPageIdx > 0)
        {
            mCurrentPageIdx--;
            List<Integer> order = mIsExternalAppInstalled? mOrderExternalAppInstalled : mOrderExternalAppMissing;
            final PageInfo info = mButtonInfo.get(order.get(mCurrentPageIdx));
            mActivity.showInterstitial(info.getInterstitialLocation(), new TmeInterstitialCallback() {
                @Override
                public void onClosed() {
                    Activity activity = getActivity();
                    if (activity != null && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) && !activity.isFinishing()) {
                        selectPage(order.get(mCurrentPageIdx));
                    }
                }
            });
        }
    }
}
