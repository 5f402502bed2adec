package com.drarivia.app.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarivia.app.R;
import com.drarivia.app.classes.SavedSearch;
import com.drarivia.app.interfaces.IBlockedData;
import com.drarivia.app.interfaces.ItemTouchHelperAdapter;

import java.util.List;

/**
 * Lists saved searches with their notification period. A swipe dismiss removes the row and reports
 * the removed item to the listener.
 */
public class SavedSearchesAdapter extends RecyclerView.Adapter<SavedSearchesAdapter.ViewHolder>
        implements ItemTouchHelperAdapter {
    private List<SavedSearch> itemsData;
    private final IViewHolderClicksListener mClicksListener;
    /**
     * -1 means no row is selected.
     */
    int mSelected = -1;

    // This is the constructor
    public SavedSearchesAdapter(List<SavedSearch> itemsData, IViewHolderClicksListener listener) {
        this.mClicksListener = listener;
        this.itemsData = itemsData;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public SavedSearchesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.saved_search_small_item, null);

        // create ViewHolder
        ViewHolder viewHolder = new ViewHolder(itemLayoutView, mClicksListener);
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // - get data from your itemsData at this position
        // - replace the contents of the view with that itemsData
        SavedSearch item = itemsData.get(position);
        // The search text is parsed as HTML, so markup in it is rendered rather than shown
        // literally.
        viewHolder.txtViewTitle.setText(Html.fromHtml(item.search.toString()));
        String period;

        viewHolder.blockNotify.setVisibility(item.notify_enabled ? View.VISIBLE : View.GONE);

        // check_interval is in hours. 24 shows "Daily", and any other value is spelled out, e.g. 6
        // gives "Every 6 hours".
        if (item.check_interval == 24) {
            period = "Daily";
        } else {
            period = "Every " + item.check_interval + " hours";
        }

        viewHolder.notifyPeriod.setText(period);

        viewHolder.overflow_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, so it reflects moves since binding.
                // It is -1 (NO_POSITION) while the row is being removed.
                mClicksListener.onItemOverflowClick(viewHolder.getAdapterPosition(), view);
            }
        });
    }

    public void clear() {
        itemsData.clear();
        this.notifyDataSetChanged();
    }

    public void setSelectedItem(int position) {
        // Both the previous and the new row are refreshed. Passing -1 clears the selection without
        // refreshing a new row.
        int oldSelected = mSelected;
        mSelected = position;
        notifyItemChanged(oldSelected);

        if (mSelected > -1) {
            notifyItemChanged(mSelected);
        }
    }

    // inner class to hold a reference to each item of RecyclerView
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView txtViewTitle;
        public LinearLayout blockNotify;
        public ImageButton overflow_btn;
        public TextView notifyPeriod;

        public IViewHolderClicksListener mListener;
        public ViewHolder(View itemLayoutView, IViewHolderClicksListener listener){
            super(itemLayoutView);

            itemLayoutView.setOnClickListener(this);

            txtViewTitle = itemLayoutView.findViewById(R.id.item_title);
            blockNotify = itemLayoutView.findViewById(R.id.notification_block);
            overflow_btn = itemLayoutView.findViewById(R.id.card_header_button_overflow);
            notifyPeriod = itemLayoutView.findViewById(R.id.item_notification_period);
            mListener = listener;

        }
        // Handles the row being clicked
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

    public SavedSearch get(int position) {
        // A position of -1 returns null instead of throwing, so a NO_POSITION from the overflow
        // callback can be passed straight in.
        return position > -1 ? itemsData.get(position) : null;
    }

    // Add a single item to the adapter
    public void add(SavedSearch item, int index) {
        // Append to the end for the default index
        if (index == -1) {
            index = getItemCount();
        }
        itemsData.add(index, item);
        notifyItemInserted(index);
    }

    // Add a single item to the end
    public void add(SavedSearch item) {
        add(item, -1);
    }

    // Add all items
    public void addItems(List<SavedSearch> list) {
        itemsData.addAll(list);
        this.notifyDataSetChanged();
    }

    // Add all items, optionally replacing the current ones
    public void addItems(List<SavedSearch> list, boolean clearFirst) {
        // With clearFirst set, the list's contents are replaced rather than extended.
        if (clearFirst) {
            itemsData.clear();
        }
        itemsData.addAll(list);
        this.notifyDataSetChanged();
    }

    // Remove item from adapter
    public void remove(int index) {
        // Remove if in bounds
        if (index < getItemCount()) {
            // The item is read before removal so the listener receives it with its old index.
            SavedSearch item = itemsData.get(index);
            itemsData.remove(index);
            notifyItemRemoved(index);

            // The listener is told only after the row has left the list and the RecyclerView.
            mClicksListener.removeData(item, index);
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // A swipe dismiss goes through remove, so the listener's removeData is called as well.
        remove(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
    }

    /**
     * removeData, which remove() calls, comes from IBlockedData.
     */
    public interface IViewHolderClicksListener extends IBlockedData {
        void onItemClick(View caller);

        void onItemOverflowClick(int position, View anchor);
    }
}
