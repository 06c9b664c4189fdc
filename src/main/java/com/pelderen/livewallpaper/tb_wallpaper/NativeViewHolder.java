/*
 * Holds the views of one ad row in a RecyclerView. The ad's media, icon, texts, button and
 * AdChoices container are found under R.id.ad_content, while the loading spinner and placeholder
 * are found in the whole row. The spinner starts as soon as the holder is built.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.refactor.smileyloadingview.lib.SmileyLoadingView;

import com.facebook.ads.MediaView;

public class NativeViewHolder extends RecyclerView.ViewHolder
{
    public final MediaView adMedia;
    public final ImageView adIcon;
    public final TextView adTitle;
    public final TextView adSubtitle;
    public final Button adCallToAction;
    public final ViewGroup adChoicesContainer;
    public final ViewGroup adRoot;
    public final SmileyLoadingView smileyLoading;
    public final ImageView placeHolder;

    public NativeViewHolder(View itemView){
        super(itemView);
        // The row layout must contain R.id.ad_content; otherwise adRoot is null and the lookups
        // after it throw.
        adRoot = (ViewGroup)itemView.findViewById(R.id.ad_content);
        adMedia = (MediaView) adRoot.findViewById(R.id.tme_fb_native_media);
        adIcon = (ImageView) adRoot.findViewById(R.id.tme_fb_native_icon);
        adTitle = (TextView) adRoot.findViewById(R.id.tme_fb_native_title);
        adSubtitle = (TextView) adRoot.findViewById(R.id.tme_fb_native_subtitle);
        adCallToAction = (Button) adRoot.findViewById(R.id.tme_fb_native_call_to_action);
        // Container for the adChoices icon
        adChoicesContainer = (ViewGroup) adRoot.findViewById(R.id.tme_fb_native_ad_choices_container);

        // These two are found in the whole row rather than adRoot, so they can sit outside the ad
        // content.
        smileyLoading = (SmileyLoadingView) itemView.findViewById(R.id.smiley_loading);
        placeHolder = (ImageView) itemView.findViewById(R.id.placeholder);
        // Started in the constructor so each new row shows a running spinner; nothing in this
        // class stops it.
        smileyLoading.start();
    }

    /**
     * Shows again the ad views a theme card hid, and empties the AdChoices container for the next
     * ad's view.
     */
    public void showAdViews() {
        adChoicesContainer.setVisibility(View.VISIBLE);
        adSubtitle.setVisibility(View.VISIBLE);
        adMedia.setVisibility(View.VISIBLE);
        adChoicesContainer.removeAllViews();
    }

}
