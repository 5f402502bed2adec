package com.drarivia.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivia.app.R;
import com.drarivia.app.activities.ItemFeedbackActivity;
import com.drarivia.app.activities.ItemFeedbackActivity.ItemFeedback;
import com.drarivia.app.classes.DrariViaApplication;

import java.util.List;

/**
 * Shows each feedback comment with a thumb icon whose image and tint depend on the feedback type.
 */
public class ItemFeedbackAdapter extends RecyclerView.Adapter<ItemFeedbackAdapter.ViewHolder> {
    /**
     * This is the caller's list, not a copy, so the mutators below change it in place.
     */
    private List<ItemFeedback> itemsData;
    Resources mResources;
    Context mContext;
    int mGreen;
    int mRed;
    int mGray;

    // This is the constructor
    public ItemFeedbackAdapter(List<ItemFeedback> itemsData) {
        this.itemsData = itemsData;
        mContext = DrariViaApplication.getContext();
        mResources = mContext.getResources();
        // The three tints are resolved once here and reused on every bind.
        mGreen = ContextCompat.getColor(mContext, R.color.drarivia_green);
        mRed = ContextCompat.getColor(mContext, R.color.drarivia_red);
        mGray = ContextCompat.getColor(mContext, R.color.drarivia_blue_gray_400);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ItemFeedbackAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feedback_item, parent, false);

        // create ViewHolder
        ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // - get data from your itemsData at this position
        // - replace the contents of the view with that itemsData
        ItemFeedback feedback = itemsData.get(position);
        viewHolder.txtViewTitle.setText(feedback.comment);
        // The feedback type must not be null. Any type other than POSITIVE or NEGATIVE gets the
        // up-down icon in gray.
        if (feedback.type.equals(ItemFeedbackActivity.FeedbackType.POSITIVE)) {
            // Every branch sets both the image and the tint, so a recycled row carries nothing
            // over from its previous item.
            viewHolder.typeIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.thumb_up));
            viewHolder.typeIcon.setColorFilter(mGreen, PorterDuff.Mode.SRC_ATOP);
        } else if (feedback.type.equals(ItemFeedbackActivity.FeedbackType.NEGATIVE)) {
            viewHolder.typeIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.thumb_down));
            viewHolder.typeIcon.setColorFilter(mRed, PorterDuff.Mode.SRC_ATOP);
        } else {
            viewHolder.typeIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.thumbs_up_down));
            viewHolder.typeIcon.setColorFilter(mGray, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void clear() {
        itemsData.clear();
        this.notifyDataSetChanged();
    }

    // inner class to hold a reference to each item of RecyclerView
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtViewTitle;
        public ImageView typeIcon;

        public ViewHolder(View itemLayoutView){
            super(itemLayoutView);
            txtViewTitle = itemLayoutView.findViewById(R.id.item_title);
            typeIcon = itemLayoutView.findViewById(R.id.item_type_icon);
        }
    }

    // return a size of data set
    @Override
    public int getItemCount() {
        return itemsData.size();
    }

    // Getter method
    public ItemFeedback get(int position) {
        return itemsData.get(position);
    }

    // Add a single item to the adapter
    public void add(ItemFeedback item, int index) {
        // Append to the end for the default index
        if (index == -1) {
            // Any other index goes straight to List.add and must lie within 0..size.
            index = getItemCount();
        }
        itemsData.add(index, item);
        notifyItemInserted(index);
    }

    // Add a single item to the end
    public void add(ItemFeedback item) {
        add(item, -1);
    }

    // Add all items
    public void addItems(List<ItemFeedback> list) {
        // Every row is rebound after a bulk append.
        itemsData.addAll(list);
        this.notifyDataSetChanged();
    }

    // Remove item from adapter
    public void remove(int index) {
        // Remove if in bounds
        if (index < getItemCount()) {
            // An index at or past the end is ignored, so removing the same stale position twice
            // does nothing the second time.
            itemsData.remove(index);
            notifyItemRemoved(index);
        }
    }
}
