package com.drarivia.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarivia.app.R;
import com.drarivia.app.classes.SuggestionData;

import java.util.List;

/**
 * Lists search suggestions and shows a history icon on rows that came from history.
 */
public class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.ViewHolder> {
    private List<SuggestionData> itemsData;
    /**
     * The listener is handed to each ViewHolder at creation, and every title or icon click calls
     * it.
     */
    IMyViewHolderClicks mClicksListener;

    // This is the constructor
    public SuggestionsAdapter(List<SuggestionData> itemsData, IMyViewHolderClicks clicksListener) {
        this.itemsData = itemsData;
        mClicksListener = clicksListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public SuggestionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.suggestion_item, parent, false);

        // create ViewHolder
        ViewHolder viewHolder = new ViewHolder(itemLayoutView, mClicksListener);
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // - get data from your itemsData at this position
        // - replace the contents of the view with that itemsData
        SuggestionData data = itemsData.get(position);
        viewHolder.txtViewTitle.setText(data.getTitle());

        // Visibility is set in both branches, so a recycled row does not keep the history icon.
        if (!data.isHistory()) {
            viewHolder.historyIcon.setVisibility(View.GONE);
        } else {
            viewHolder.historyIcon.setVisibility(View.VISIBLE);
        }
    }

    public void clear() {
        itemsData.clear();
        this.notifyDataSetChanged();
    }

    // inner class to hold a reference to each item of RecyclerView
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView txtViewTitle;
        public ImageView historyIcon;
        public ImageView imgViewIcon;
        public IMyViewHolderClicks mListener;

        public ViewHolder(View itemLayoutView, IMyViewHolderClicks clicksListener){
            super(itemLayoutView);

            txtViewTitle = itemLayoutView.findViewById(R.id.item_title);
            imgViewIcon = itemLayoutView.findViewById(R.id.item_icon);
            historyIcon = itemLayoutView.findViewById(R.id.item_history_icon);
            mListener = clicksListener;

            // Only the title and the icon take clicks, not the whole row. The history icon has no
            // listener, so it never reaches onClick.
            txtViewTitle.setOnClickListener(this);
            imgViewIcon.setOnClickListener(this);
        }
        // Handles a click on the title or the icon
        @Override
        public void onClick(View view) {
            // The two click targets are told apart by type: the icon is an ImageView and the title
            // is not. Both callbacks receive the displayed title text, not the SuggestionData.
            if (view instanceof ImageView) {
                mListener.onImageClick(txtViewTitle.getText().toString());
            } else {
                mListener.onTextClick(txtViewTitle.getText().toString());
            }
        }
    }

    // return a size of data set
    @Override
    public int getItemCount() {
        return itemsData.size();
    }

    // Add a single item to the adapter
    public void add(SuggestionData item, int index) {
        // Append to the end for the default index
        if (index == -1) {
            // Any other index goes straight to List.add and must lie within 0..size.
            index = getItemCount();
        }
        itemsData.add(index, item);
        notifyItemInserted(index);
    }

    // Add a single item to the end
    public void add(SuggestionData item) {
        add(item, -1);
    }

    // Add all items, optionally replacing the current ones
    public void addItems(List<SuggestionData> list, boolean clearFirst) {
        // With clearFirst set, the list's contents are replaced rather than extended. In both
        // cases every row is rebound.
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
            // An index at or past the end is ignored.
            itemsData.remove(index);
            notifyItemRemoved(index);
        }
    }

    public interface IMyViewHolderClicks {
        void onImageClick(String value);
        void onTextClick(String data);
    }
}
