/*
 * Shows the single current ad from the MainApplication singleton as a full-screen interstitial
 * with icon, title, body, call-to-action and either a cover image or a media view. onResume
 * finishes at once when no current ad is set. Otherwise it binds the views and registers either
 * the whole layout or just the button as click targets, depending on the full-click extra. onStop
 * broadcasts the finish action the interstitial controller listens for and ends the screen.
 */
package com.dramerio.tmelib.internal.advertising.tme.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.dramerio.tmelib.R;
import com.dramerio.tmelib.internal.advertising.tme.model.CustomAd;
import com.dramerio.tmelib.internal.advertising.tme.model.MainApplication;

import java.util.ArrayList;
import java.util.List;

public class TmeAdsInterstitialActivity extends CustomInterstitialActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayout() {
        return R.layout.tme_ads_interstitial_layout;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Get the NativeAd object.
        final MainApplication myApplication = MainApplication.getInstance();
        CustomAd myAd = myApplication.getCurrentAd();

        // The controller clears the current ad on an ad click, so resuming after a click closes
        // the screen here.
        if (myAd == null){
            Log.d("QUILL", "myAd = null");
            finish();
            return;
        }

        NativeAd currentAd = myAd.getNativeAd();

        // Created per resume; both the optional dismiss button and the close image finish the
        // activity.
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };

        boolean disableFullClick = getIntent().getBooleanExtra(FULL_CLICK_AD, false);
        boolean isDismissAdButton = getIntent().getBooleanExtra(DISMISS_AD_BUTTON, false);
        if (isDismissAdButton) {
            Button dismissButton = (Button) findViewById(R.id.dismissAd);
            dismissButton.setVisibility(View.VISIBLE);
            dismissButton.setOnClickListener(dismissListener);
        }
        ImageView cover = (ImageView)findViewById(R.id.coverimage);

        ImageView icon = (ImageView)findViewById(R.id.adicon);
        TextView title = (TextView)findViewById(R.id.title);
        TextView subtitle = (TextView)findViewById(R.id.subtitle);
        Button callToAction = (Button)findViewById(R.id.button);
        MediaView mediaView = (MediaView)findViewById(R.id.mediaView);

        NativeAd.downloadAndDisplayImage(currentAd.getAdIcon(), icon);

        // CustomAd carries the media-view choice: when it is false the cover image is downloaded
        // and the media view hidden; when true the media view renders the ad and the cover is left
        // empty.
        if (!myAd.isShowMediaView()) {
            NativeAd.downloadAndDisplayImage(currentAd.getAdCoverImage(), cover);
            mediaView.setVisibility(View.GONE);
        } else {
            mediaView.setNativeAd(currentAd);
        }

        callToAction.setText(currentAd.getAdCallToAction());
        title.setText(currentAd.getAdTitle());
        subtitle.setText(currentAd.getAdBody());
        
        NativeAd.Rating rating = currentAd.getAdStarRating();
        if (rating != null) {
            Log.d("Quill", "getAdStarRating / " + rating.getValue());
        }

        RelativeLayout main = (RelativeLayout) findViewById(R.id.main);

        ImageView closeBtn = (ImageView) findViewById(R.id.close);
        closeBtn.setOnClickListener(dismissListener);

        // Unregistering before registering keeps a second resume from leaving earlier views
        // attached to the ad.
        currentAd.unregisterView();

        List<View> clickableList =  new ArrayList<View>();

        // With full click disabled only the button reports clicks; otherwise the root layout,
        // title, body and button all do.
        if (disableFullClick){
            clickableList.add(callToAction);
        } else {
            clickableList.add(main);
            clickableList.add(subtitle);
            clickableList.add(title);
            clickableList.add(callToAction);
        }

        currentAd.unregisterView();
        currentAd.registerViewForInteraction(main, clickableList);
    }

    @Override
    protected void onStop() {
        // Unlike the stack screen this one stores no seen count, so the receiver reads whatever
        // count is stored, or 1 if none is.
        Log.d("Interstitial", "TmeAdsActivity onStop");
        Intent msg = new Intent("TmeAdsInterstitialActivityFinish");
        sendBroadcast(msg);

        super.onStop();
        finish();

    }
}
