/*
 * Feeds a RecyclerView of home cards from a list of HomeItem, where each card shows only the first
 * sub-item of its item. The show and size flags are passed into each view holder when it is
 * created, so showActionButton, showTitle, showIcon and setSmallIconSize affect only holders built
 * after the call and should be set before the list is attached. Binding fills the text, the click
 * handlers and a tinted icon. The add, remove, addItems and clear methods change the shared list
 * and then send the matching change notice.
 */
package com.drarivia.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivia.app.R;
import com.drarivia.app.classes.DrariViaApplication;
import com.drarivia.app.classes.HomeItem;
import com.drarivia.app.classes.HomeSubItem;

import java.util.List;

public class HomeItemAdapter extends RecyclerView.Adapter<HomeItemAdapter.ViewHolder> {
    private List<HomeItem> itemsData;
    Resources mResources;
    Context mContext;

    private boolean mShowActionButton = true;
    private boolean mShowTitle = true;
    private boolean mShowIcon = true;
    private boolean mSmallIcons = false;

    public HomeItemAdapter(List<HomeItem> itemsData) {
        // The list is stored as given, not copied, so every change made here also changes the
        // caller's list.
        this.itemsData = itemsData;
        // The context is fetched once here and reused by every bind to load the icon drawable.
        mContext = DrariViaApplication.getContext();
        mResources = mContext.getResources();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public HomeItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {

        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_item, parent, false);

        // create ViewHolder
        ViewHolder viewHolder = new ViewHolder(itemLayoutView, mShowActionButton, mShowTitle, mShowIcon, mSmallIcons);
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // - get data from your itemsData at this position
        // - replace the contents of the view with that itemsData
        HomeItem item = itemsData.get(position);
        // Only the first sub-item is shown, and an item whose items list is empty makes get(0)
        // throw IndexOutOfBoundsException.
        HomeSubItem subItem = item.items.get(0);
        viewHolder.cardTitleView.setText(subItem.title);
        viewHolder.cardSubTitleView.setText(subItem.subTitle);
        viewHolder.cardActionView.setText(subItem.action);
        // The same listener goes on both the card and the action text, so tapping either does the
        // same thing. A null listener clears the one left on a recycled holder.
        viewHolder.cardView.setOnClickListener(subItem.onClickListener);
        viewHolder.cardActionView.setOnClickListener(subItem.onClickListener);
        // set icon
        Drawable d = ContextCompat.getDrawable(mContext, item.icon);

        viewHolder.cardIconView.setImageDrawable(d);
        // SRC_ATOP paints iconColor over the icon's opaque pixels only, so the icon keeps its
        // shape while taking the colour.
        viewHolder.cardIconView.setColorFilter(item.iconColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void clear() {
        itemsData.clear();
        this.notifyDataSetChanged();
    }

    public HomeItemAdapter showActionButton (boolean shouldShow) {
        mShowActionButton = shouldShow;
        return this;
    }

    public HomeItemAdapter showTitle (boolean shouldShow) {
        mShowTitle = shouldShow;
        return this;
    }

    public HomeItemAdapter showIcon (boolean shouldShow) {
        mShowIcon = shouldShow;
        return this;
    }

    public HomeItemAdapter setSmallIconSize (boolean smallIcons) {
        mSmallIcons = smallIcons;
        return this;
    }

    // inner class to hold a reference to each item of RecyclerView
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView cardTitleView;
        public TextView cardSubTitleView;
        public TextView cardActionView;
        public ImageView cardIconView;

        public CardView cardView;

        public ViewHolder(View itemLayoutView, boolean showAction, boolean showTitle, boolean showIcon, boolean useSmallIcons){
            super(itemLayoutView);

            cardView = itemLayoutView.findViewById(R.id.card_view);
            cardTitleView = itemLayoutView.findViewById(R.id.card_title);
            cardSubTitleView = itemLayoutView.findViewById(R.id.card_subtitle);
            cardActionView = itemLayoutView.findViewById(R.id.card_action);

            ImageView smallIconView = itemLayoutView.findViewById(R.id.card_icon_small);
            ImageView icon = itemLayoutView.findViewById(R.id.card_icon);

            // Both icon views exist in the layout. Only one is made visible and kept as
            // cardIconView, so binding and the showIcon check below act on the chosen size.
            if (useSmallIcons) {
                smallIconView.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);
                cardIconView = smallIconView;
            } else {
                smallIconView.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
                cardIconView = icon;
            }

            // Hiding the action also hides the separator view, and these GONE states stay fixed
            // for the life of the holder.
            if (!showAction) {
                itemLayoutView.findViewById(R.id.separator).setVisibility(View.GONE);
                cardActionView.setVisibility(View.GONE);
            }

            if (!showTitle) {
                cardTitleView.setVisibility(View.GONE);
            }

            if (!showIcon) {
                cardIconView.setVisibility(View.GONE);
            }
        }
    }

    // return a size of data set
    @Override
    public int getItemCount() {
        return itemsData.size();
    }

    // Getter method
    public HomeItem get(int position) {
        return itemsData.get(position);
    }

    // Add a single item to the adapter
    public void add(HomeItem item, int index) {
        // Append to the end for the default index
        if (index == -1) {
            // An index of -1 means append, so with 3 items add(x) inserts at 3. Any other value
            // goes straight to List.add, where values below -1 or past the size throw.
            index = getItemCount();
        }
        itemsData.add(index, item);
        notifyItemInserted(index);
    }

    // Add a single item to the end
    public void add(HomeItem item) {
        add(item, -1);
    }

    // Add all items
    public void addItems(List<HomeItem> list) {
        // New items are appended and a full refresh is sent instead of a range insert, so every
        // visible row rebinds.
        itemsData.addAll(list);
        this.notifyDataSetChanged();
    }

    // Remove item from adapter
    public void remove(int index) {
        // Remove if in bounds
        if (index > -1 && index < getItemCount()) {
            itemsData.remove(index);
            notifyItemRemoved(index);
        }
    }
}
