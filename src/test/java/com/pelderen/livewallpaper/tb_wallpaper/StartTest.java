/*
 * Launches MainActivity from the launcher intent and follows start-up: the loading screen with its
 * playground and banner, the interstitial when the countdown ends, the designer choice, and the
 * pager with its preview and first page. It also checks that Native starts with both particle
 * systems and that a fragment receives the result of a screen it started.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.dramerio.tmelib.internal.advertising.tme.activity.TmeAdsInterstitialActivity;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    @Test
    public void startShowsTheLoadingScreenThenTheFirstPage() throws Exception {
        launch(launcherIntent());

        // loading screen: surfers on their playground, the banner filled, the countdown running
        Fragment start = top();
        assertTrue(start instanceof StartPageFragment);
        // The playground holds four child views and the banner container holds one.
        assertEquals(4, ((ViewGroup) start.getView().findViewById(R.id.playground)).getChildCount());
        ViewGroup banner = (ViewGroup) start.getView().findViewById(R.id.banner_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());
        assertEquals("org.example.launcher5173", Utils.getLauncherPackage());

        // after the countdown the open interstitial, then the ad choice the settings ask for
        idleFor(StartPageFragment.SECONDS_LOADING_TIME * 1000 + 100);
        assertEquals(TmeAdsInterstitialActivity.class.getName(),
                shadowOf(mActivity).peekNextStartedActivity().getComponent().getClassName());
        // The start screen stays on top until the interstitial is closed, and only then does the
        // designer appear.
        assertTrue(top() instanceof StartPageFragment);
        assertEquals(1, closeInterstitials());
        waitFor(() -> top() instanceof DesignerFragment);

        // Choosing the with-ads design opens the pager, whose preview has a GL preview and whose
        // first page is the background page.
        top().getView().findViewById(R.id.designer_with_ads).performClick();
        waitFor(() -> top() instanceof PagerFragment);
        PreviewFragment preview = (PreviewFragment) top().getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_PREVIEW");
        assertNotNull(preview.glGetPreview());
        Fragment page = top().getChildFragmentManager().findFragmentById(R.id.items_container);
        System.out.println("Screen reached: " + top().getClass().getSimpleName() + " page 1 "
                + (page == null ? null : page.getClass().getSimpleName()));
        assertTrue(page instanceof CustomizeWallpaper);
    }

    @Test
    public void nativeIsInitialisedWithBothParticleSystems() throws Exception {
        launch(launcherIntent());
        assertEquals(1, Native.getParticleImagesCount("StarsParticleSystem"));
        assertEquals(1, Native.getParticleImagesCount("AutoStarsParticleSystem"));
    }

    /** A fragment of the activity that starts a screen for its result. */
    public static class ResultFragment extends Fragment {
        /**
         * Holds the result code that onActivityResult receives, so the test can read it.
         */
        int mResult;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            mResult = resultCode;
        }
    }

    @Test
    public void aFragmentGetsTheResultOfTheScreenItStarted() throws Exception {
        launch(launcherIntent());
        ResultFragment fragment = new ResultFragment();
        mActivity.getSupportFragmentManager().beginTransaction().add(fragment, "result").commitNow();
        Intent pick = new Intent(Intent.ACTION_PICK);
        // Starting through the fragment with request code 7 lets the activity route the result
        // back to this fragment.
        fragment.startActivityForResult(pick, 7);
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, fragment.mResult);
    }
}
