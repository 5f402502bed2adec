package com.drarivia.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivia.app.R;
import com.drarivia.app.classes.DrariViaApplication;
import com.drarivia.app.classes.UserData;
import com.drarivia.app.interfaces.IBlockedData;
import com.drarivia.app.interfaces.ItemTouchHelperAdapter;
import com.drarivia.app.interfaces.ItemTouchHelperViewHolder;

import java.util.List;
import java.util.Locale;

/**
 * Adapter for blocked values kept as plain strings. A swipe dismissal removes the entry and
 * reports it through IBlockedData. Moves are ignored.
 */
public class BlockedDataAdapter extends RecyclerView.Adapter<BlockedDataAdapter.ViewHolder> implements ItemTouchHelperAdapter {
    // region Interfaces
    public interface IViewHolderClicksListener {
        void onItemClick (View v);

        boolean onLongItemClick (View v);
    }
    // endregion

    // region Fields
    private final List<String> itemsData;
    private final IBlockedData mListener;
    Resources mResources;
    UserData.DataType mType;
    private final Context mContext;
    /**
     * Position of the highlighted row; -1 means no row is highlighted.
     */
    int mSelected = -1;
    // endregion

    // region Constructors
    public BlockedDataAdapter(List<String> itemsData, IBlockedData listener, UserData.DataType type) {
        this.mListener = listener;
        this.itemsData = itemsData;
        mContext = DrariViaApplication.getContext();
        mResources = mContext.getResources();
        mType = type;
    }
    // endregion

    // region Public methods

    public void clear() {
        itemsData.clear();
        notifyDataSetChanged();
    }

    /**
     * Both the old and the new row are rebound so the old one loses its selected state. Passing -1
     * clears the highlight without rebinding a new row.
     */
    public void setSelectedItem(int position) {
        int prevPosition = mSelected;
        mSelected = position;
        notifyItemChanged(prevPosition);
        if (mSelected > -1) {
            notifyItemChanged(mSelected);
        }
    }
    // endregion

    // region Public properties
    @Override
    public int getItemCount() {
        return itemsData.size();
    }

    public String get(int position) {
        return itemsData.get(position);
    }
    // endregion

    // region Data methods
    public void add(String item, int position) {
        // A position of -1 means append at the end of the list.
        if (position == -1) {
            position = getItemCount();
        }
        itemsData.add(position, item);
        // The highlight follows its row.
        if (mSelected >= position)
            mSelected++;
        notifyItemInserted(position);
    }

    public void add(String item) {
        add(item, -1);
    }

    public void addItems(List<String> items, boolean clear) {
        if (clear) {
            itemsData.clear();
        }

        itemsData.addAll(items);
        notifyDataSetChanged();
    }

    public void addItems(List<String> items) {
        addItems(items, false);
    }

    /**
     * Only the upper bound is checked. The list and the view are updated first, then the listener
     * gets the removed string and its former position.
     */
    public void remove(int position) {
        if (position < getItemCount()) {
            String data = itemsData.get(position);
            this.itemsData.remove(position);
            // The highlight follows its row, and goes with it.
            if (mSelected > position)
                mSelected--;
            else if (mSelected == position)
                mSelected = -1;
            notifyItemRemoved(position);
            mListener.removeData(data, position);
        }
    }
    // endregion

    // region Inherited methods

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.blocked_data_item, parent, false);

        ViewHolder vh = new ViewHolder(itemLayoutView);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String data = itemsData.get(position);
        holder.txtViewTitle.setText(data);
        // The selected state is set on every bind because holders are recycled between rows.
        holder.itemView.setSelected(mSelected == position);

        // The flag is hidden first so a recycled holder does not keep the previous row's flag. It
        // is shown again only when a matching drawable is found.
        holder.imgFlag.setVisibility(View.GONE);
        if (mType == UserData.DataType.BLOCKED_COUNTRIES) {
            // For blocked countries the stored value is treated as a region code, and the title is
            // replaced by its display name. For example "fr" shows as "France" in an English
            // locale.
            String country = new Locale("", data.toUpperCase(Locale.ROOT)).getDisplayCountry();
            holder.txtViewTitle.setText(country);

            // "do" is a Java keyword and cannot be a resource name, so that flag has a trailing underscore
            String flagId = data.toLowerCase(Locale.ROOT);
            if (flagId.equals("do")) {
                flagId += "_";
            }
            // getIdentifier returns 0 when no drawable has that name, so codes without a flag show
            // no image.
            int resourceId = mResources.getIdentifier(flagId, "drawable", mContext.getPackageName());
            if (resourceId != 0) {
                Drawable flag = ContextCompat.getDrawable(DrariViaApplication.getContext(), resourceId);
                holder.imgFlag.setImageDrawable(flag);
                holder.imgFlag.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onItemDismiss(int position) {
        remove(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Reordering is not supported, so moves do nothing.
        return;
    }
    // endregion

    // region ViewHolder class
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        // each data item is just a string in this case
        public TextView txtViewTitle;
        public ImageView imgFlag;

        /**
         * ctor
         */
        public ViewHolder(View v) {
            super(v);

            txtViewTitle = v.findViewById(R.id.item_title);
            imgFlag = v.findViewById(R.id.item_country_flag);
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }

    }
    // endregion
}
