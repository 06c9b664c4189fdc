/*
 * Shows a batch of native ads as a vertical stack of flippable cards, one cover image per card,
 * under a shared header of icon, title, body and call-to-action that shows the ad of the current
 * card. onResume copies the ads from the MainApplication singleton into nativeAds, maps the front
 * ad onto the header and hands the same list to a pager adapter wrapped for endless paging. Each
 * page change remaps the header and adds one to seenAds. onStop stores seenAds in default shared
 * preferences before broadcasting the finish action that the interstitial controller listens for.
 */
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
import com.dramerio.tmelib.internal.advertising.tme.model.CustomAd;
import com.dramerio.tmelib.internal.advertising.tme.model.MainApplication;
import com.dramerio.tmelib.internal.advertising.tme.stack.FlippableStackView;
import com.dramerio.tmelib.internal.advertising.tme.stack.StackPageTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomInterstitialActivityStack extends CustomInterstitialActivity {

    /**
     * Filled anew on each resume; the inner adapter holds this same list, so its count and items
     * follow the reorder done there.
     */
    private List<NativeAd> nativeAds = new ArrayList<NativeAd>();

    private RelativeLayout rootView;
    private Button callToActionButton;
    private ViewPager.OnPageChangeListener changeListener;
    private View.OnClickListener dismissListener;
    private View.OnClickListener callToActionGlow;

    private FlippableStackView flippableStackView;
    private boolean disableFullClick;
    private Button dismissButton;
    /**
     * Starts at 1 because the front card counts as seen before any swipe; onPageSelected adds one
     * per page shown.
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
        return R.layout.activity_custom_interstitial_stack;
    }

    private void initListeners(){

        dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomInterstitialActivityStack.this.finish();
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

                // The wrapped adapter reports positions past the list size, so the modulo maps
                // them back; with three ads, position 7 gives index 1.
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
        flippableStackView = (FlippableStackView) findViewById(R.id.flip_stack_view);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final MainApplication myApplication = MainApplication.getInstance();

        // With no ads there is nothing to page through, and the nativeAds.get calls below would
        // throw on an empty list.
        if (myApplication.getCustomAds().size() == 0) {
            finish();
            return;
        }

        // Cleared first, so a resume after a pause without a stop does not append the ads again.
        nativeAds.clear();
        for (CustomAd c : myApplication.getCustomAds()) {

            if (c.getNativeAd() != null) {
                nativeAds.add(c.getNativeAd());
                // Each add is followed by a rotate left by one, which moves the front element to
                // the end. Ads A, B, C therefore end up as A, C, B.
                Collections.rotate(nativeAds, -1);
            } else {
                // One ad without a native ad ends the screen rather than showing a partial stack.
                finish();
                return;
            }
        }

        // disableFullClick is read here and checked by registerForInteraction for each ad mapped
        // after this point.
        disableFullClick = getIntent().getBooleanExtra(FULL_CLICK_AD, false);
        boolean isDismissAdButton = getIntent().getBooleanExtra(DISMISS_AD_BUTTON, false);

        if (isDismissAdButton) {
            dismissButton.setVisibility(View.VISIBLE);
        }

        // With a single ad the last index is 0, so both branches map the same ad.
        if (nativeAds.size() > 1) {
            mapRemaining(nativeAds.get(nativeAds.size() - 1));
        } else {
            mapRemaining(nativeAds.get(0));
        }

        NativeAdsAdapter adapter = new NativeAdsAdapter(this, nativeAds);
        PagerAdapter wrappedAdapter = new InfinitePagerAdapter(adapter);
        // The stack is sized to the ad count so it holds one card per ad.
        flippableStackView.initStack(nativeAds.size(), StackPageTransformer.Orientation.VERTICAL, 0.9f, 0.7f, 2, StackPageTransformer.Gravity.CENTER);
        flippableStackView.setAdapter(wrappedAdapter);
        // The front card is the last element, whose texts were mapped above.
        flippableStackView.setCurrentItem(nativeAds.size() - 1);
        flippableStackView.setOnPageChangeListener(changeListener);
    }

    /**
     * Fills the shared header views with one ad's texts and icon and ties that ad's clicks to
     * rootView; it runs once per resume and again on each page change, so the header follows the
     * latest card.
     */
    public void mapRemaining(NativeAd nativeAd) {

        ImageView icon = (ImageView)findViewById(R.id.adicon);
        TextView title = (TextView)findViewById(R.id.title);
        TextView subtitle = (TextView)findViewById(R.id.subtitle);

        callToActionButton.setText(nativeAd.getAdCallToAction());
        title.setText(nativeAd.getAdTitle());
        subtitle.setText(nativeAd.getAdBody());

        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), icon);
        registerForInteraction(nativeAd, rootView);

    }

    private void registerForInteraction(final NativeAd nativeAd, View view) {

        // When the full-click extra is true, only the button is registered with the ad. A tap
        // elsewhere on the given view just animates the button. Only the ad mapped on the root view
        // takes the click target; a card the pager builds leaves it to the ad on show.
        if (disableFullClick) {
            if (view == rootView) {
                nativeAd.registerViewForInteraction(callToActionButton);
            }
            // The given view only plays the button animation here, so a tap outside the button
            // does not count as an ad click.
            view.setOnClickListener(callToActionGlow);
        } else if (view == rootView) {
            nativeAd.registerViewForInteraction(rootView);
        }

        // The dismiss and close handlers are set again on every call; setting a click listener
        // replaces the previous one, so repeats do not stack up.
        Button dismissButton = (Button) findViewById(R.id.dismissAd);
        dismissButton.setOnClickListener(dismissListener);

        ImageView closeBtn = (ImageView) findViewById(R.id.iv_close);
        closeBtn.setOnClickListener(dismissListener);

    }

    @Override
    protected void onStop() {
        // commit writes synchronously, so the count is stored before the broadcast below reaches
        // the receiver that reads it.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( this );

        settings.edit().putInt("seenAds", seenAds).commit();

        Intent msg = new Intent("TmeAdsInterstitialActivityFinish");
        sendBroadcast(msg);

        super.onStop();
        // Finishing on stop means that returning to the app does not bring the stack back after
        // the finish broadcast was sent.
        finish();

    }

    /**
     * Builds one card per ad showing only its cover image; the header views belong to the
     * activity, not to the cards.
     */
    private class NativeAdsAdapter extends PagerAdapter {

        Context mContext;
        List<NativeAd> nativeAds;

        NativeAdsAdapter(Context context, List<NativeAd> nativeAds) {
            mContext = context;
            this.nativeAds = nativeAds;
        }

        @Override
        public int getCount() {
            return nativeAds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the page key, so identity is the
            // match test.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View itemView = inflater.inflate(R.layout.stack_item, container, false);

            final NativeAd nativeAd = nativeAds.get(position);

            ImageView coverImage = (ImageView)itemView.findViewById(R.id.cover_image);

            NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), coverImage);
            // The card's cover image only animates the button when full click is disabled; the
            // click target stays with the ad mapped on the root view.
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
