/*
 * Loading screen that counts down and then tells its hosting activity to continue, while it shows
 * a banner and animated surfer images. onViewCreated starts a five-second StartTimer and the
 * animation, and onActivityCreated takes the activity as Listener and requests a banner. If the
 * banner is ready with under two seconds left, the timer restarts at two seconds, so the banner
 * stays on screen at least that long. When the timer finishes, onFinish calls
 * Listener.onContinueFromStartPage. The timer is held in a static field, so onViewCreated,
 * onDestroyView and onDestroy each cancel it and clear it.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.refactor.smileyloadingview.lib.SmileyLoadingView;

import com.dramerio.tmelib.TmeAppCompatActivity;
import com.dramerio.tmelib.TmeBannerCallback;
import com.dramerio.tmelib.TmeBannerConfig;
import com.pelderen.livewallpaper.tb_wallpaper.views.Surfer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Loading page shown at start, with a banner
 */
public class StartPageFragment extends Fragment {

    /**
     * Static, so it is shared by every instance: starting a new view cancels a timer begun by any
     * earlier view.
     */
    private static @Nullable CountDownTimer mCountDownTimer = null;
    /**
     * -1 means no tick has happened yet. Each tick stores the time left.
     */
    private long                    mMillisUntilFinished = -1;
    /**
     * Starts at 100 and drops by one on each tick. onViewCreated starts the timer and animation
     * only while it is still 100, that is, before this instance has ticked.
     */
    private int progress = 100;


    public static final int SECONDS_WAIT_AFTER_BANNER_LOAD = 2;
    public static final int SECONDS_LOADING_TIME = 5;

    public StartPageFragment() {
        // Required empty public constructor
    }

    /**
     * Called through BannerCallback.onReady. It does nothing when the view or the banner container
     * is gone.
     */
    public void onBannerReady() {
        ViewGroup banner = (ViewGroup) (getView() != null ? getView().findViewById(R.id.banner_container) : null);

        if (banner != null) {
            banner.setVisibility(View.VISIBLE);

            // let us take some frames to layout the views (we want the counter to start after the actual remaining time).
            banner.invalidate();
            banner.requestLayout();

            // toSeconds truncates. Example: with 1999 ms left it gives 1, which is under 2, so the
            // timer is replaced by a 2000 ms one. With 3200 ms left it gives 3, and the timer is
            // left alone. Before the first tick (-1) nothing changes.
            if ((mMillisUntilFinished != -1) && (TimeUnit.MILLISECONDS.toSeconds(mMillisUntilFinished) < SECONDS_WAIT_AFTER_BANNER_LOAD)) {
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                }

                mCountDownTimer = new StartTimer(TimeUnit.SECONDS.toMillis(SECONDS_WAIT_AFTER_BANNER_LOAD));
                mCountDownTimer.start();
            }
        }
    }

    /**
     * INVISIBLE hides the banner but keeps its space in the layout.
     */
    public void onBannerError() {
        ViewGroup banner = (ViewGroup) (getView() != null ? getView().findViewById(R.id.banner_container) : null);

        if (banner != null) {
            banner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the fragment only weakly, so a pending banner callback does not keep it in memory. If
     * the fragment has been collected, both callbacks do nothing.
     */
    static class BannerCallback extends TmeBannerCallback {
        final WeakReference<StartPageFragment> mFragment;

        BannerCallback(StartPageFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onReady() {
            StartPageFragment fragment = mFragment.get();
            if (fragment != null)
                fragment.onBannerReady();
        }

        @Override
        public void onError() {
            StartPageFragment fragment = mFragment.get();
            if (fragment != null)
                fragment.onBannerError();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener is optional. Without it, the finished timer continues nowhere.
        if (getActivity() instanceof Listener) {
            mListener = (Listener) getActivity();
        }

        // banner loading & error callback
        ViewGroup banner = (ViewGroup) (getView() != null ? getView().findViewById(R.id.banner_container) : null);

        // A banner is requested only when the layout has a container. The cast requires the host
        // activity to be a TmeAppCompatActivity.
        if (banner != null) {
            ((TmeAppCompatActivity) getActivity())
                            .loadBanner(new TmeBannerConfig()
                            .setLocation("Loader")
                            .setContainer(banner)
                            .setCallback(new StartPageFragment.BannerCallback(this)));
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_start_page, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clears a timer left by an earlier view or instance before any new one starts.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        if(progress == 100) {

            // 5000 ms with a tick every 50 ms (see StartTimer), so about 100 ticks.
            mCountDownTimer = new StartTimer(TimeUnit.SECONDS.toMillis(SECONDS_LOADING_TIME));
            mCountDownTimer.start();

            // Initialize the SmileyLoadingView widget
            SmileyLoadingView smileyLoadingView = (SmileyLoadingView) view.findViewById(R.id.smiley_loading);
            smileyLoadingView.start();


            //Setup a container layout that the Surfs are added to
            RelativeLayout surferPlayground = (RelativeLayout) view.findViewById(R.id.playground);
            // Surfer's static setup (playground, peaks, loop duration) is done before any surfer
            // is added.
            Surfer.setPlayground(surferPlayground);

            //How many peaks in the surf pattern
            Surfer.setNumPeaks(3f);

            //How many seconds a surf takes to return to center line
            Surfer.setLoopDuration(8f);

            //Add some images!
            addSurfers(surferPlayground);
        }
    }

    /**
     * brand is fixed, so only the first branch runs: four copies of one star drawable at scale
     * 2.3. Images are looked up by name at runtime, and names that are not found are skipped. The
     * ratio for each image is i divided by the list size, giving 0, 0.25, 0.5 and 0.75.
     */
    protected void addSurfers(RelativeLayout surferPlayground) {
        float scale = 1f;
        String brand = "tme_livewallpapers";
        ArrayList<String> images = new ArrayList<>();

        if("tme_livewallpapers".equals(brand)) {

            images.add("auto_res_star_1_file_128");
            images.add("auto_res_star_1_file_128");
            images.add("auto_res_star_1_file_128");
            images.add("auto_res_star_1_file_128");

            scale = 2.3f;
        }

        if("tme_keyboards".equals(brand)) {
            images.add("btn_keyboard_key_normal");
            images.add("btn_keyboard_key_func_normal");
            images.add("btn_keyboard_key_normal");
            images.add("btn_keyboard_key_func_normal");

            scale = 2f;
        }

        if("tme_redrawlocker".equals(brand)) {
            images.add("unlocker_button");
            images.add("unlocker_button_sel");
            images.add("unlocker_button");
            images.add("unlocker_button_sel");
        }

        Context context = getContext();

        for(int i=0;i<images.size();i++) {
            final String image = images.get(i);

            // getIdentifier returns 0 when no drawable has that name, so the check below skips it.
            int resId=context.getResources().getIdentifier(image, "drawable", context.getPackageName());
            if(resId>0){
                float ratio = (float)i/images.size();

                Surfer surfer = new Surfer(context);
                surfer.setImageResource(resId);
                surfer.setRatio(ratio);
                surfer.setScaleX(scale);
                surfer.setScaleY(scale);
                surferPlayground.addView(surfer);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps onFinish from calling the listener after the view is gone.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        // Cleared so a timer finishing late cannot reach the destroyed host activity.
        mListener = null;
        super.onDestroy();
    }

    private Listener mListener;

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private class StartTimer extends CountDownTimer {

        public StartTimer(long millisInFuture) {
            // The tick interval is 1% of the duration: 5000 ms gives 50 ms ticks, and 2000 ms
            // gives 20 ms ticks.
            super(millisInFuture, millisInFuture / 100);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            --progress;

            mMillisUntilFinished = millisUntilFinished;
        }

        @Override
        public void onFinish() {
            // Fires once, when the countdown reaches zero, and only if onActivityCreated found a
            // Listener.
            if (mListener != null) {
                mListener.onContinueFromStartPage();
            }
        }
    }

    public interface Listener {
        void onContinueFromStartPage();
    }
}
