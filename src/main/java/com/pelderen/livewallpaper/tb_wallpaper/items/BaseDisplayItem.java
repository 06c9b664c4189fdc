package com.pelderen.livewallpaper.tb_wallpaper.items;

import android.support.v7.widget.RecyclerView;

/**
 * Base item for the main card grid
 */
public abstract class BaseDisplayItem {

  protected String mName;
  protected Object mData;
  protected boolean mAutoClickOnce; // should this item be clicked when view becomes active/bound?

  public BaseDisplayItem() {
  }

  public String getName() {
    return mName;
  }

  public Object getData() {
    return mData;
  }

  public boolean getAutoClickOnce() {
    return mAutoClickOnce;
  }

  /**
   * Called on every bind, so implementations reset every view field they touch, since holders are
   * recycled between items.
   */
  public abstract void bind(RecyclerView.ViewHolder viewHolder, int position);

}
