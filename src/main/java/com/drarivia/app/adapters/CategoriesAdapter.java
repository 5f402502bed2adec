/*
 * Shows a list of Category objects in a RecyclerView, one inflated category_item row per entry,
 * and forwards row taps to a listener supplied by the caller. The adapter keeps the list it was
 * given, so clear, add, addItems and remove change the caller's list and then send the matching
 * RecyclerView notification. Header entries become a bold "See all" row, and the icon is shown
 * only for entries that are neither leaves nor headers.
 */
package com.drarivia.app.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarivia.app.R;
import com.drarivia.app.classes.Category;

import java.util.List;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ViewHolder> {
    /**
     * The list the caller passed in; each change to it below is followed by a notify call so the
     * RecyclerView stays in step with it.
     */
    private List<Category> itemsData;

    private final IViewHolderClicksListener mClicksListener;
    public interface IViewHolderClicksListener {
        void onItemClick(View v);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView txtViewTitle;
        public IViewHolderClicksListener mListener;
        private final ImageView imgViewIcon;

        public ViewHolder(View itemLayoutView, IViewHolderClicksListener listener) {
            super(itemLayoutView);
            itemLayoutView.setOnClickListener(this);
            txtViewTitle = itemLayoutView.findViewById(R.id.item_title);
            this.imgViewIcon = itemLayoutView.findViewById(R.id.item_icon);
            mListener = listener;
        }

        @Override
        public void onClick (View v){
            // Passes the tapped row view, not a position or Category, so the receiver has to work
            // out which item was tapped.
            mListener.onItemClick(v);
        }
    }

    /**
     * ctor
     */
    public CategoriesAdapter(List<Category> itemsData, IViewHolderClicksListener listener) {
        this.mClicksListener = listener;
        this.itemsData = itemsData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_item, parent, false);

        ViewHolder vh = new ViewHolder(itemLayoutView, mClicksListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Category category = itemsData.get(position);
        if(category.isHeader()) {
            String name = "See all " + category.getName();
            holder.txtViewTitle.setText(name);
            // The typeface is set in both branches because holders are recycled; a bold header row
            // reused for a normal category would otherwise stay bold.
            holder.txtViewTitle.setTypeface(null, Typeface.BOLD);
        }
        else {
            holder.txtViewTitle.setText(category.getName());
            holder.txtViewTitle.setTypeface(null, Typeface.NORMAL);
        }

        // Set on every bind for the same recycling reason. For example, a category that is neither
        // a leaf nor a header shows the icon, and any header hides it.
        holder.imgViewIcon.setVisibility(category.getIsLeaf() || category.isHeader() ?  View.GONE : View.VISIBLE);
    }

    public void clear() {
        itemsData.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return itemsData.size();
    }

    public Category get(int position){
        return itemsData.get(position);
    }
    public void add(Category category, int position){
        // -1 means append at the end: with 3 items the category is inserted at index 3.
        if(position == -1)
        {
            position = getItemCount();
        }
        itemsData.add(position, category);
        notifyItemInserted(position);
    }

    public void add(Category category){
        add(category, -1);
    }

    public void addItems(List<Category> categories){
        // Appends without clearing; notifyDataSetChanged redraws every row rather than only the
        // added range.
        itemsData.addAll(categories);
        notifyDataSetChanged();
    }

    public void remove(int position){
        // Positions at or past the end are ignored, so removing from an empty list does nothing.
        if (position < getItemCount())
        {
            this.itemsData.remove(position);
            notifyItemRemoved(position);
        }
    }
}
