/*
 * Caches the child views of one card so binding need not look them up again, and prepares the
 * animators the card uses. The click animator is built and configured once per holder but not
 * started here; callers start it. showAdIcon toggles the ad badge and spins it each time it is
 * shown.
 */
package com.pelderen.livewallpaper.tb_wallpaper.items;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelderen.livewallpaper.tb_wallpaper.R;

/**
 * View holder for the items within the grid
 */
public class ItemHolder extends RecyclerView.ViewHolder {

  public TextView text;
  public ImageView image;
  public ImageView background;
  public ImageView checked;
  public View googlePlay;
  public View adIcon;
  public View view;
  public Animator viewClickAnimation;
  public Animator imageAnimation;

  public ItemHolder(View v) {
    super(v);

    view = v;
    text = (TextView) v.findViewById(R.id.card_text);
    background = (ImageView) v.findViewById(R.id.background);
    image = (ImageView) v.findViewById(R.id.card_image);
    checked = (ImageView) v.findViewById(R.id.checked);
    googlePlay = v.findViewById(R.id.google_play);
    adIcon = v.findViewById(R.id.ads_icon);

    // spins the card once around its Y axis
    viewClickAnimation = ObjectAnimator.ofFloat(view, View.ROTATION_Y, 0, 360);
    // A full 360 degree turn in 200 ms; the decelerate curve starts fast and settles at the end.
    viewClickAnimation.setDuration(200);
    viewClickAnimation.setInterpolator(new DecelerateInterpolator());
  }

  public void showAdIcon(boolean visibility) {
    if (visibility) {
      // 2880 degrees is eight full turns over 16 seconds, slowing toward the end; a new animator
      // is made on every call that shows the icon.
      Animator spin = ObjectAnimator.ofFloat(adIcon, View.ROTATION, 0, 2880);
      spin.setDuration(16000);
      spin.setInterpolator(new DecelerateInterpolator());
      spin.start();
    }

    // GONE rather than INVISIBLE, so a hidden badge takes no layout space.
    adIcon.setVisibility(visibility ? View.VISIBLE : View.GONE);
  }

}
