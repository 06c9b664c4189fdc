/*
 * Full-screen dialog shown when a connection fails. Back presses are ignored, so it closes only
 * through dismiss. Each show sets up a Retry button that hides itself and runs a loading animation
 * for one timer period before returning. It also builds a message whose wifi and data words, where
 * found, open Wi-Fi or data-usage settings when tapped. The message variant depends on whether
 * mobile network info exists, and dismiss cancels a pending retry timer.
 */
package com.pelderen.livewallpaper;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.refactor.smileyloadingview.lib.SmileyLoadingView;

import com.pelderen.pinklivewallpaperfors4.R;

public class ConnectionFailedDialog extends Dialog {

    /**
     * Used as both the duration and the tick interval of the retry timer, whose onTick does
     * nothing.
     */
    protected static final int REFRESH_PERIOD_MS = 5000;
    protected SmileyLoadingView mSmileyLoading;
    protected TextView mText;
    protected CountDownTimer mRefreshTimer;
    protected Button mRetry;


    public ConnectionFailedDialog(@NonNull Context context) {

        super(context, R.style.FullScreenDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.connection_failed_dialog);

        mRetry = (Button)findViewById(R.id.retry);
        mSmileyLoading = (SmileyLoadingView)findViewById(R.id.smiley_loading);
        mText = (TextView)findViewById(R.id.text);
    }

    /**
     * True when the device reports a mobile network type at all, connected or not; getNetworkInfo
     * returns null for a type the device does not support.
     */
    protected boolean hasDataConnection()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
    }

    protected void openDataConnection()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Opens one settings activity by class name; a device without it leaves the tap without
        // effect.
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    protected void openWifiConnection()
    {
        getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    @Override
    public void show() {

        super.show();

        // Resets to the retry state on every show, and the click listener is replaced each time.
        mSmileyLoading.setVisibility(View.GONE);
        mRetry.setVisibility(View.VISIBLE);
        mRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRetry.setVisibility(View.GONE);
                mSmileyLoading.setVisibility(View.VISIBLE);
                mSmileyLoading.start();

                // Runs one period; onFinish restores the Retry button and clears the field, so
                // dismiss then has nothing to cancel.
                mRefreshTimer = new CountDownTimer(REFRESH_PERIOD_MS, REFRESH_PERIOD_MS) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        mSmileyLoading.stop();
                        mSmileyLoading.setVisibility(View.GONE);
                        mRetry.setVisibility(View.VISIBLE);
                        mRefreshTimer = null;
                    }
                };

                mRefreshTimer.start();
            }
        });

        // A link exists only if the chosen string contains the exact wifi or data word. indexOf
        // finds only the first occurrence, and a missing word leaves that text plain.
        String text = getContext().getString(hasDataConnection() ? R.string.connection_retry : R.string.connection_retry_wifi_only);
        SpannableString displayText = new SpannableString(text);

        ClickableSpan openWifiSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openWifiConnection();
            }
        };
        String wifiWord = getContext().getString(R.string.connection_retry_wifi_word);
        int wifiIndex = text.indexOf(wifiWord);
        if (wifiIndex != -1) {
            displayText.setSpan(openWifiSpan, wifiIndex, wifiIndex + wifiWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ClickableSpan openDataSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openDataConnection();
            }
        };
        String dataWord = getContext().getString(R.string.connection_retry_data_word);
        int dataIndex = text.indexOf(dataWord);
        if (dataIndex != -1) {
            displayText.setSpan(openDataSpan, dataIndex, dataIndex + dataWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mText.setText(displayText);
        // LinkMovementMethod is what makes the ClickableSpans respond to taps.
        mText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        // prevent pressing back button
    }

    @Override
    public void dismiss() {

        // Cancelling after super.dismiss keeps a running timer from later changing the views of
        // the closed dialog.
        super.dismiss();

        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }
}
