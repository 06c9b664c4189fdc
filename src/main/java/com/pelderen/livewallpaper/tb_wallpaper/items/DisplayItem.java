/*
 * Describes one card in the grid and draws it into an ItemHolder. A set* call picks the kind of
 * card: resource-backed kinds keep a drawable id, URL-backed kinds keep a URL, and each setter
 * clears the fields the other family uses. bind shows the name, hides the background, shows the
 * Play badge only for cross-promo cards, then loads the picture with Picasso from the resource id
 * or URL, or for cached cards reads a preview file through CachedImages. An item flagged to
 * auto-click clicks its view once, after the next layout.
 */
package com.pelderen.livewallpaper.tb_wallpaper.items;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.pelderen.livewallpaper.CachedImages;
import com.pelderen.livewallpaper.Utils;

import java.io.File;

/**
 * Concrete item for the card view grid
 */
public class DisplayItem extends BaseDisplayItem {

  public enum SubType {
    POPULAR, WATER, RAIN, STARS, HPOTTER,
    BACKGROUND, HUE, PARTICLE, CLOCK_HANDS
  }

  public enum Type {
    ACTION, // name, resource id
    EMBEDDED, // name, resource id
    STORE, // name, url
    CACHED, // name, url
    CROSS_PROMO // name, url
  }

  /**
   * Set only by the set* methods; bind needs one of them called first, since switching on a null
   * type throws.
   */
  protected Type mType;
  protected SubType mSubType;
  protected int mResId;
  protected String mUrl;

  public DisplayItem() {
  }

  public Type getType() {
    return mType;
  }

  public SubType getSubType() {
    return mSubType;
  }

  public int getResId() {
    return mResId;
  }

  public String getUrl() {
    return mUrl;
  }

  /**
   * Returns this so creation and setup chain, e.g. new DisplayItem().setAction(...). Clears mUrl
   * so a reused item keeps no URL from an earlier setup.
   */
  public DisplayItem setAction(String name, SubType subType, int resId, boolean autoClickOnce, Object data) {
    mName = name;
    mType = Type.ACTION;
    mSubType = subType;
    mResId = resId;
    mUrl = null;
    mAutoClickOnce = autoClickOnce;
    mData = data;
    return this;
  }

  /**
   * setAction fills every field and sets ACTION, then only the type is replaced; reversing the two
   * steps would leave the type as ACTION.
   */
  public DisplayItem setEmbedded(String name, SubType subType, int resId, boolean autoClickOnce, Object data) {
    setAction(name, subType, resId, autoClickOnce, data);
    mType = Type.EMBEDDED;
    return this;
  }

  /**
   * Resets the sub type to null and the resource id to 0, since URL-backed cards use neither.
   */
  public DisplayItem setStore(String name, String url, boolean autoClickOnce, Object data) {
    mName = name;
    mType = Type.STORE;
    mSubType = null;
    mResId = 0;
    mUrl = url;
    mAutoClickOnce = autoClickOnce;
    mData = data;
    return this;
  }

  /**
   * Same order as setEmbedded: setStore fills the fields and sets STORE, then the type is
   * overwritten.
   */
  public DisplayItem setCached(String name, String url, boolean autoClickOnce, Object data) {
    setStore(name, url, autoClickOnce, data);
    mType = Type.CACHED;
    return this;
  }

  public DisplayItem setCrossPromo(String name, String url, boolean autoClickOnce, Object data) {
    setStore(name, url, autoClickOnce, data);
    mType = Type.CROSS_PROMO;
    return this;
  }

  @Override
  public void bind(RecyclerView.ViewHolder viewHolder, int position) {
    final ItemHolder h = (ItemHolder) viewHolder;

    h.text.setText(getName());
    h.background.setVisibility(View.GONE);
    // Holders are recycled, so the badge is set both ways on every bind instead of keeping the
    // previous item's state.
    h.googlePlay.setVisibility(getType() == Type.CROSS_PROMO ? View.VISIBLE : View.GONE);

    switch (getType()) {
      case ACTION:
      case EMBEDDED:
        Picasso.with(h.image.getContext())
            .load(getResId())
            .placeholder(Utils.getPlaceHolderRes())
            .into(h.image);
        break;

      case STORE:
      case CROSS_PROMO:
        Picasso.with(h.image.getContext())
            .load(getUrl())
            .placeholder(Utils.getPlaceHolderRes())
            .into(h.image);
        break;

      // A recycled view may still have a Picasso load pending from its previous item; without the
      // cancel, that load could finish later and replace the preview set below.
      case CACHED:
        // cancel any pending Picasso load for this view
        Picasso.with(h.image.getContext()).cancelRequest(h.image);

        // load it from its preview file
        File previewFile = CachedImages.getFilePreview(getUrl());
        // The bitmap comes back from this call directly, so the image is set within bind rather
        // than later as in the Picasso branches.
        Bitmap previewBitmap = CachedImages.getBitmapFromFile(previewFile);
        h.image.setImageBitmap(previewBitmap);
        break;
    }

    if (mAutoClickOnce) {

      // click the view once, after its next layout
      h.view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

          // remove the listener - so we don't get called twice
          h.view.removeOnLayoutChangeListener(this);

          // only do this once
          h.view.callOnClick();
          // The flag lives on the item, not the holder, so later binds of this item in any holder
          // no longer auto-click.
          mAutoClickOnce = false;
        }
      });
    }
  }
}
