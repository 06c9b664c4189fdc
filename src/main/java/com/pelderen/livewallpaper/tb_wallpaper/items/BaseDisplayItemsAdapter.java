/*
 * Feeds a RecyclerView from a list of DisplayItem objects: every view is inflated from the
 * card_holder layout and wrapped in an ItemHolder, and binding is handed to the item at that
 * position, which fills the holder itself. Each mutator changes the list and then calls
 * notifyDataSetChanged, so the whole grid rebinds after any change.
 */
package com.pelderen.livewallpaper.tb_wallpaper.items;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelderen.livewallpaper.tb_wallpaper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter for grid items
 */
public class BaseDisplayItemsAdapter extends RecyclerView.Adapter {

  protected List<DisplayItem> mDisplayItems = new ArrayList<>();

  public BaseDisplayItemsAdapter() {
  }

  public void setItems(List<DisplayItem> items) {
    // The list is held by reference, not copied, so later addItem and removeItem calls also change
    // the caller's list.
    mDisplayItems = items;
    notifyDataSetChanged();
  }

  public void addItem(DisplayItem item) {
    mDisplayItems.add(item);
    notifyDataSetChanged();
  }

  public void addItem(int index, DisplayItem item) {
    mDisplayItems.add(index, item);
    notifyDataSetChanged();
  }

  public void removeItem(int index) {
    mDisplayItems.remove(index);
    notifyDataSetChanged();
  }

  public void removeAllItems() {
    mDisplayItems.clear();
    notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // create a new view
    View v  = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_holder, parent, false);
    return new ItemHolder(v);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    DisplayItem item = getItem(position);
    // The item casts the holder to ItemHolder, which is why onCreateViewHolder must always create
    // that type.
    item.bind(holder, position);
  }

  @Override
  public int getItemCount() {
    return mDisplayItems.size();
  }

  public DisplayItem getItem(int index) {
    return mDisplayItems.get(index);
  }
}
