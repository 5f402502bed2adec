package com.drarivia.app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivia.app.R;
import com.drarivia.app.classes.CategoryHistogram;
import com.drarivia.app.classes.DrariViaApplication;

import java.util.List;

/**
 * Lists categories. Root rows use the accent colour, header rows are bold, and all other rows are
 * indented by a padding view.
 */
public class RefineCategoriesAdapter extends RecyclerView.Adapter<RefineCategoriesAdapter.ViewHolder> {
    private List<CategoryHistogram> itemsData;
    /**
     * Every row's click goes to this listener, so it must not be null.
     */
    private final IViewHolderClicksListener mClicksListener;

    // This is the constructor
    public RefineCategoriesAdapter(List<CategoryHistogram> itemsData, IViewHolderClicksListener listener) {
        this.mClicksListener = listener;
        this.itemsData = itemsData;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RefineCategoriesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.refine_category_item, null);

        // create ViewHolder
        ViewHolder viewHolder = new ViewHolder(itemLayoutView, mClicksListener);
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // - get data from your itemsData at this position
        // - replace the contents of the view with that itemsData
        CategoryHistogram hist = itemsData.get(position);
        viewHolder.txtViewTitle.setText(hist.name);
        viewHolder.txtViewTitle.setTypeface(null, Typeface.NORMAL);
        int resColor;

        // Colours are resolved on every bind from the application context.
        Context context = DrariViaApplication.getContext();
        if (hist.isRoot) {
            resColor = ContextCompat.getColor(context, R.color.drarivia_colorAccent);
        } else {
            resColor = ContextCompat.getColor(context, R.color.drarivia_primary_text);
        }

        // The indent shows only for rows that are neither root nor header. For example, a header
        // that is not a root gets no indent and is bold.
        viewHolder.leftPadding.setVisibility((hist.isRoot || hist.isHeader) ? View.GONE : View.VISIBLE);

        viewHolder.txtViewTitle.setTextColor(resColor);
        // The typeface is set on every bind, so a recycled header row does not stay bold.
        viewHolder.txtViewTitle.setTypeface(null, (hist.isHeader) ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void clear() {
        itemsData.clear();
        this.notifyDataSetChanged();
    }

    // inner class to hold a reference to each item of RecyclerView
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView txtViewTitle;
        public View leftPadding;

        public IViewHolderClicksListener mListener;
        public ViewHolder(View itemLayoutView, IViewHolderClicksListener listener){
            super(itemLayoutView);
            // The whole row is clickable. The listener receives the row view, not a position, so
            // the caller has to map the view back to its item.
            itemLayoutView.setOnClickListener(this);
            txtViewTitle = itemLayoutView.findViewById(R.id.item_title);
            leftPadding = itemLayoutView.findViewById(R.id.item_padding_left);
            mListener = listener;
        }

        @Override
        public void onClick(View view) {
            mListener.onItemClick(view);
        }
    }

    // return a size of data set
    @Override
    public int getItemCount() {
        return itemsData.size();
    }

    // Getter method
    public CategoryHistogram get(int position) {
        return itemsData.get(position);
    }

    // Add a single item to the adapter
    public void add(CategoryHistogram item, int index) {
        // Append to the end for the default index
        if (index == -1) {
            // Any other index goes straight to List.add and must lie within 0..size.
            index = getItemCount();
        }
        itemsData.add(index, item);
        notifyItemInserted(index);
    }

    // Add a single item to the end
    public void add(CategoryHistogram item) {
        add(item, -1);
    }

    // Add all items
    public void addItems(List<CategoryHistogram> list) {
        // Every row is rebound after a bulk append.
        itemsData.addAll(list);
        this.notifyDataSetChanged();
    }

    // Remove item from adapter
    public void remove(int index) {
        // Remove if in bounds
        if (index < getItemCount()) {
            // An index at or past the end is ignored.
            itemsData.remove(index);
            notifyItemRemoved(index);
        }
    }

    public interface IViewHolderClicksListener {
        public void onItemClick(View caller);
    }
}
