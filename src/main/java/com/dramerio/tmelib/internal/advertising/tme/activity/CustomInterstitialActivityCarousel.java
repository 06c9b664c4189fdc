package com.dramerio.tmelib.internal.advertising.tme.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.dramerio.tmelib.R;
import com.dramerio.tmelib.internal.advertising.tme.adapter.InfinitePagerAdapter;
import com.dramerio.tmelib.internal.advertising.tme.carousel.CarouselViewPager;
import com.dramerio.tmelib.internal.advertising.tme.model.CustomAd;
import com.dramerio.tmelib.internal.advertising.tme.model.MainApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the loaded native ads in an auto-scrolling, infinitely wrapping carousel. The text fields
 * and the click target follow the selected page.
 */
public class CustomInterstitialActivityCarousel extends CustomInterstitialActivity {

    //used for basic layout
    private RelativeLayout rootView;
    private Button dismissButton;
    private Button callToActionButton;
    //click listeners
    private View.OnClickListener dismissListener;
    private View.OnClickListener callToActionGlow;
    //used for when more than one ad object is created
    private CarouselViewPager carouselViewPager;
    private List<NativeAd> nativeAds = new ArrayList<>();
    private ViewPager.OnPageChangeListener changeListener;
    private PagerAdapter wrappedAdapter;
    private boolean disableFullClick;
    /**
     * This counter is incremented per page selection but never read. onStop stores
     * nativeAds.size() instead.
     */
    private int seenAds = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initListeners();
        initViews();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_custom_interstitial_carousel;
    }

    private void initListeners() {
        dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };
        callToActionGlow = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateClickableItem(callToActionButton);
            }
        };

        changeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The infinite adapter reports positions beyond the list size, so they are wrapped
                // back onto the ads. For example, position 7 with 3 ads maps to ad 1. An empty
                // list would divide by zero, but onResume finishes before any page exists in that
                // case.
                int pos = position % nativeAds.size();
                mapRemaining(nativeAds.get(pos));
                seenAds++;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    private void initViews() {
        rootView = (RelativeLayout) findViewById(R.id.main);

        callToActionButton = (Button) findViewById(R.id.button);
        dismissButton = (Button) findViewById(R.id.dismissAd);
        carouselViewPager = (CarouselViewPager) findViewById(R.id.carousel_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication myApplication = MainApplication.getInstance();
        // If there are no ads, or any ad has no NativeAd, the screen closes. An ad missing partway
        // through leaves the earlier ads already added to the list.
        if (myApplication.getCustomAds().size() != 0) {
            // Cleared first, so a resume after a pause without a stop does not append the ads again.
            nativeAds.clear();
            for (CustomAd c : myApplication.getCustomAds()) {
                if (c.getNativeAd() == null) {
                    finish();
                    return;
                }
                nativeAds.add(c.getNativeAd());
                // The list is rotated after each add, so the newest ad is always at index 0. For
                // example, ads A, B, C end up as [C, B, A].
                Collections.rotate(nativeAds, 1);
            }

            disableFullClick = getIntent().getBooleanExtra(FULL_CLICK_AD, false);
            boolean isDismissAdButton = getIntent().getBooleanExtra(DISMISS_AD_BUTTON, false);
            if (isDismissAdButton) {
                dismissButton.setVisibility(View.VISIBLE);
            }

            // With more than one ad, the last list entry fills the text fields first.
            if (nativeAds.size() > 1) {
                mapRemaining(nativeAds.get(nativeAds.size() - 1));
            } else {
                mapRemaining(nativeAds.get(0));
            }
            NativeAdsAdapter adapter = new NativeAdsAdapter(this, nativeAds);
            wrappedAdapter = new InfinitePagerAdapter(adapter);

            setCarouselView();
        } else {
            finish();
        }
    }

    private void setCarouselView(){
        carouselViewPager.setPageMargin((int) getResources().getDimension(R.dimen.carousel_margin));
        // The carousel auto-advances every 1000 ms. The factor of 15 slows each scroll animation.
        carouselViewPager.setInterval(1000);
        carouselViewPager.setAutoScrollDurationFactor(15d);
        carouselViewPager.setAdapter(wrappedAdapter);
        // The first page shown is the last list entry, whose texts were mapped in onResume.
        carouselViewPager.setCurrentItem(nativeAds.size() - 1);
        carouselViewPager.startAutoScroll();
        // Set rather than added, so a second resume does not handle each page change twice.
        carouselViewPager.setOnPageChangeListener(changeListener);
    }

    /**
     * This method should be used when more ads were received from facebook
     *
     * @param nativeAd mapRemaining methods should contain : an ad icon, a title, a description and registerForInteraction call
     */
    public void mapRemaining(final NativeAd nativeAd) {
        ImageView icon = (ImageView) findViewById(R.id.adicon);
        TextView title = (TextView) findViewById(R.id.title);
        TextView subtitle = (TextView) findViewById(R.id.subtitle);

        callToActionButton.setText(nativeAd.getAdCallToAction());
        title.setText(nativeAd.getAdTitle());
        subtitle.setText(nativeAd.getAdBody());
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), icon);

        registerForInteraction(nativeAd, rootView);
    }

    private void registerForInteraction(NativeAd nativeAd, View view) {
        // With full click disabled, only the call-to-action button is registered with Facebook.
        // Taps on the given view just play the glow animation. Otherwise the whole root view is
        // clickable. Only the ad mapped on the root view takes the click target; a page the pager
        // builds leaves it to the ad on show.
        if(disableFullClick){
            if(view == rootView){
                nativeAd.registerViewForInteraction(callToActionButton);
            }
            view.setOnClickListener(callToActionGlow);
        }else if(view == rootView){
            nativeAd.registerViewForInteraction(rootView);
        }

        // The close listeners are re-bound on every call. This is harmless because the listener is
        // always the same one.
        Button dismissButton = (Button) findViewById(R.id.dismissAd);
        dismissButton.setOnClickListener(dismissListener);
        ImageView closeBtn = (ImageView) findViewById(R.id.iv_close);
        closeBtn.setOnClickListener(dismissListener);
    }

    @Override
    protected void onStop() {
        /*Broadcast that the activity closed*/
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit is synchronous, so the count is saved before the broadcast is sent. The value
        // written is the list size, not seenAds.
        sharedPreferences.edit().putInt("seenAds", nativeAds.size()).commit();
        Intent msg = new Intent("TmeAdsInterstitialActivityFinish");
        sendBroadcast(msg);
        super.onStop();
        // The screen is finished on every stop, so leaving the app always ends the carousel.
        finish();
    }

    private class NativeAdsAdapter extends PagerAdapter {
        Context mContext;
        List<NativeAd> nativeAds;

        NativeAdsAdapter(Context context, List<NativeAd> nativeAds) {
            this.mContext = context;
            this.nativeAds = nativeAds;
        }

        @Override
        public int getCount() {
            return nativeAds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(mContext);

            View itemView = inflater.inflate(R.layout.carousel_item, container, false);
            // The adapter indexes directly with the position, so InfinitePagerAdapter must map
            // positions into range before this call.
            final NativeAd nativeAd = nativeAds.get(position);
            ImageView coverImage = (ImageView) itemView.findViewById(R.id.cover_image);
            NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), coverImage);

            // The page's cover image only plays the glow when full click is disabled; the click
            // target stays with the ad mapped on the root view.
            registerForInteraction(nativeAd, coverImage);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
