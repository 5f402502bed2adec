/*
 * Lists EbayItem entries in a RecyclerView, mixing real item cards with header padding, progress
 * and bottom-padding rows that are themselves EbayItem instances marked by mIsHeader, mIsProgress
 * and mIsBottomPadding. getItemViewType reads those flags, onCreateViewHolder inflates the
 * matching layout, and displayItem fills an item card. It converts prices into the display
 * currency, formats shipping and totals, shows or hides rows by listing type, and loads the
 * thumbnail with Picasso. The caller's list is used directly, and helper methods count real items,
 * add or strip progress rows, and report removals through IMyViewHolderClicks.
 */
package com.drarivia.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivia.app.R;
import com.drarivia.app.classes.EbayItem;
import com.drarivia.app.classes.DrariViaApplication;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.SearchListLayout;
import com.drarivia.app.classes.UserProfileService;
import com.drarivia.app.classes.Utilities;
import com.drarivia.app.classes.WatchedItem;
import com.drarivia.app.interfaces.ItemTouchHelperAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Optional;

public class EbayItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Callbacks for item rows: onItemClick receives the tapped row view, and remove calls
     * removeData after taking an entry out of the list, passing the removed item and its former
     * position.
     */
    public interface IMyViewHolderClicks {
        void removeData(Object data, int position);
        void onItemClick(View v);
        boolean onLongItemClick(View v);
    }

    /**
     * A non-static inner class because its constructor reads the outer adapter's mContext to tint
     * the watch icon. Rows row1 to row7 each group a label with a value. The watch icon and row7
     * are null-checked because they may be absent from the inflated card layout.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View row1;
        public View row2;
        public View row3;
        public View row4;
        public View row5;
        public View row6;
        public View row7;
        public TextView title;
        public IMyViewHolderClicks mListener;
        public TextView row0_value;

        public TextView row1_label;
        public TextView row1_value;

        public TextView row2_label;
        public TextView row2_label2;
        public TextView row2_value;

        public TextView row3_label;
        public TextView row3_value;

        public TextView row4_label;

        public TextView row5_label;
        public TextView row5_value;

        public TextView row6_label;
        public TextView row6_label2;
        public TextView row6_value;

        public TextView row7_label;
        public TextView row7_value;

        public ImageView imgViewIcon;
        public ImageView imgWatchIcon;

        public ItemViewHolder(final View itemLayoutView, IMyViewHolderClicks listener) {
            super(itemLayoutView);

            mListener = listener;
            itemLayoutView.setOnClickListener(this);

            imgViewIcon = itemLayoutView.findViewById(R.id.item_thumb);

            imgWatchIcon = itemLayoutView.findViewById(R.id.icon_watch);
            if (imgWatchIcon != null) {
                // The tint is applied once when the holder is created, so rebinding does not
                // repeat it.
                int color = ContextCompat.getColor(mContext, R.color.drarivia_red);
                imgWatchIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }

            title = itemLayoutView.findViewById(R.id.item_title);

            row0_value = itemLayoutView.findViewById(R.id.item_row0_value);

            row1 = itemLayoutView.findViewById(R.id.item_row1);
            row1_label = row1.findViewById(R.id.item_row1_label);
            row1_value = row1.findViewById(R.id.item_row1_value);
            row2 = itemLayoutView.findViewById(R.id.item_row2);
            row2_label = row2.findViewById(R.id.item_row2_label);
            row2_label2 = row2.findViewById(R.id.item_row2_label2);
            row2_value = row2.findViewById(R.id.item_row2_value);
            row3 = itemLayoutView.findViewById(R.id.item_row3);
            row3_label = row3.findViewById(R.id.item_row3_label);
            row3_value = row3.findViewById(R.id.item_row3_value);
            row4 = itemLayoutView.findViewById(R.id.item_row4);
            row4_label = row4.findViewById(R.id.item_row4_label);
            row5 = itemLayoutView.findViewById(R.id.item_row5);
            row5_label = row5.findViewById(R.id.item_row5_label);
            row5_value = row5.findViewById(R.id.item_row5_value);
            row6 = itemLayoutView.findViewById(R.id.item_row6);
            row6_label = row6.findViewById(R.id.item_row6_label);
            row6_label2 = row6.findViewById(R.id.item_row6_label2);
            row6_value = row6.findViewById(R.id.item_row6_value);
            row7 = itemLayoutView.findViewById(R.id.item_row7);
            if(row7 != null) {
                row7_label = row7.findViewById(R.id.item_row7_label);
                row7_value = row7.findViewById(R.id.item_row7_value);
            }

        }

        @Override
        public void onClick (View v){
            mListener.onItemClick(v);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemLayoutView) {
            super(itemLayoutView);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressViewHolder(View itemLayoutView) {
            super(itemLayoutView);
        }
    }

    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder; any value
     * other than 1, 0 or 3 inflates the header padding layout.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROGRESS = 0;
    private final int VIEW_HEADER = 2;
    private final int VIEW_BOTTOM_PADDING = 3;
    /**
     * The card layout inflated for VIEW_ITEM rows, fixed when the adapter is constructed.
     */
    private final int _layoutId;

    private final List<EbayItem> itemsData;
    IMyViewHolderClicks mClicksListener;
    Context mContext;
    /**
     * Resolved once in getCommonParams and used to show free shipping in green.
     */
    private int mGreenColor;

    public EbayItemsAdapter(List<EbayItem> itemsData, IMyViewHolderClicks listener){
            // The layout follows the list layout setting at construction time; a later change of
            // that setting does not affect this adapter.
            _layoutId = (DrariViaManager.getInstance().mSearchListLayout == SearchListLayout.SMALL_ICONS ?
                    R.layout.ebay_item_card_small : R.layout.ebay_item_card_large);
            this.itemsData = itemsData;
            mClicksListener = listener;
            mContext = DrariViaApplication.getContext();
            getCommonParams();
    }

    public EbayItemsAdapter(List<EbayItem> itemsData, IMyViewHolderClicks listener, int layoutId) {
        _layoutId = layoutId;
        this.itemsData = itemsData;
        mClicksListener = listener;
        mContext = DrariViaApplication.getContext();
        getCommonParams();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_ITEM) {
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(_layoutId, parent, false);

            holder = new ItemViewHolder(itemLayoutView, mClicksListener);
        } else if (viewType == VIEW_PROGRESS){
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_item, parent, false);
            holder =  new ProgressViewHolder(itemLayoutView);
        } else if (viewType == VIEW_BOTTOM_PADDING) {
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bottom_padding_item, parent, false);
            // Bottom padding reuses ProgressViewHolder, which only wraps the view, so no extra
            // holder class is needed.
            holder =  new ProgressViewHolder(itemLayoutView);
        } else {
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_padding_item, parent, false);
            holder =  new HeaderViewHolder(itemLayoutView);
        }
        return holder;
    }

    void displayItem(RecyclerView.ViewHolder holder, int position, boolean loadImage) {
        // Only item cards are filled in; header, progress and padding holders, and positions past
        // the end, are left untouched.
        if(holder.getItemViewType() == VIEW_ITEM && position < getItemCount())
        {
            EbayItem item = itemsData.get(position);
            String currencyCode = DrariViaManager.getInstance().getDisplayCurrency();
            // The rate converts from the currency of the item's locale into the display currency,
            // and every amount below is multiplied by it. For example, a price of 10.0 at a rate
            // of 1.2 is formatted from 12.0.
            double rate = Utilities.getRate(Utilities.LocaleCurrency.get(item.locale), currencyCode);
            String price = Utilities.formatCurrency(item.price*rate);
            String bidPrice = Utilities.formatCurrency(item.bidPrice*rate);
            String shipping;
            String total;
            double shippingDouble;
            if(item.hasShipping()) {
                double importCharge = item.getImportCharge();
                // The shipping shown includes the import charge, converted with the same rate.
                shippingDouble = (item.getShippingCost()+importCharge)*rate;
                shipping = Utilities.formatCurrency(shippingDouble);
                total=Utilities.formatCurrency(item.getTotalCost()*rate);
            }
            else{
                shipping="Contact seller";
                // -1 marks unknown shipping, so the FREE check below, which compares with 0, does
                // not apply.
                shippingDouble = -1;
                total="Contact seller";
            }

            ItemViewHolder _holder = (ItemViewHolder)holder;
            _holder.title.setText(item.getTitle().trim());

            // row3 and the total's second label start hidden on each bind and are turned on only
            // for the listing types below, so a recycled holder does not keep them.
            _holder.row3.setVisibility(View.GONE);
            _holder.row6_label2.setVisibility(View.GONE);

            if(_holder.imgWatchIcon != null) {
                // Scans the user's watched items for a matching itemId; the watch icon shows when
                // any entry matches.
                Optional<WatchedItem> itemInfo = UserProfileService.getInstance().getUser().getWatchedItems().stream().filter(x ->
                        x.getEbayItem().itemId.equals(item.itemId)).findFirst();
                _holder.imgWatchIcon.setVisibility(itemInfo.isPresent() ? View.VISIBLE : View.GONE);
            }

            if(item.canShowPrice) {
                // Clears a strike-through left over from an earlier bind of this holder.
                _holder.row1_value.setPaintFlags(_holder.row1_value.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            else{
                String originalRetailPrice =  Utilities.formatCurrency(item.originalRetailPrice*rate);

                // When the minimum advertised price is exposed only during or before checkout, the
                // original retail price is shown instead and the total becomes "?". The price row
                // is struck through in both cases.
                if (item.minimumAdvertisedPriceExposure != null &&
                        (item.minimumAdvertisedPriceExposure.equals("DuringCheckout") || item.minimumAdvertisedPriceExposure.equals("PreCheckout")) ) {
                    price = originalRetailPrice;
                    total = "?";
                }

                _holder.row1_value.setPaintFlags(_holder.row1_value.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // A buy-it-now listing without an auction puts the price in row1 and hides row2.
            // Auctions hide row1, put the bid count and bid price in row2, and also show the price
            // in row3 when buy-it-now is offered.
            if(item.bin && !item.auction) {
                _holder.row1.setVisibility(View.VISIBLE);
                _holder.row2.setVisibility(View.GONE);
                _holder.row1_value.setText(price);
                _holder.row6_label2.setVisibility(View.VISIBLE);
            }
            else {
                _holder.row1.setVisibility(View.GONE);
                if(item.auction) {
                    _holder.row2.setVisibility(View.VISIBLE);
                    _holder.row2_label2.setText("(" + item.bidCount + " bids)");
                    _holder.row2_value.setText(bidPrice);
                    if(item.bin) {
                        _holder.row3.setVisibility(View.VISIBLE);
                        _holder.row3_value.setText(price);
                        _holder.row6_label2.setVisibility(View.VISIBLE);
                    }
                }
            }
            _holder.row4.setVisibility(item.bestOfferEnabled ? View.VISIBLE : View.GONE);

            int shippingColor = Color.BLACK;
            // Shipping of exactly zero after conversion shows as green FREE; the -1 set when there
            // is no shipping stays black with its "Contact seller" text.
            if(shippingDouble == 0) {
                shippingColor = mGreenColor;
                shipping="FREE";
            }

            _holder.row0_value.setText(Utilities.LocaleToName.get(item.locale));
            _holder.row5_value.setTextColor(shippingColor);
            _holder.row5_value.setText(shipping);
            _holder.row6_value.setText(total);

            // row7 exists only in some layouts; for auctions it shows the time left.
            if(_holder.row7 != null) {
                if (item.auction) {
                    _holder.row7.setVisibility(View.VISIBLE);
                    _holder.row7_value.setText(Utilities.durationToString(item.timeLeft));
                } else {
                    _holder.row7.setVisibility(View.GONE);
                }
            }

            // cargar el thumbnail
            if(loadImage) {
                String thumbUrl = DrariViaManager.getInstance().mSearchListLayout == SearchListLayout.SMALL_ICONS ?
                        item.galleryURL :
                        "https://thumbs4.ebaystatic.com/d/l225/pict/" + item.legacyItemId + "_1.jpg";

                thumbUrl = item.galleryURL;

                // A null or empty URL loads the error drawable directly, so the thumbnail is still
                // replaced and does not keep a recycled row's image.
                if (thumbUrl != null && !thumbUrl.isEmpty()) {
                    Picasso.with(mContext).load(thumbUrl).error(R.drawable.ic_error).into(_holder.imgViewIcon);
                } else {
                    Picasso.with(mContext).load(R.drawable.ic_error).error(R.drawable.ic_error).into(_holder.imgViewIcon);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        displayItem(holder, position, true);
    }

    private void getCommonParams() {
        mGreenColor = ContextCompat.getColor(mContext, R.color.drarivia_green);
    }

    public void clear() {
        itemsData.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        EbayItem item = itemsData.get(position);
        // A header takes priority over the other flags. A progress-marked item becomes bottom
        // padding if mIsBottomPadding is also set, and a progress row otherwise. Anything else,
        // including mIsBottomPadding without mIsProgress, is an item card.
        return item.mIsHeader ? VIEW_HEADER : item.mIsProgress ? item.mIsBottomPadding ? VIEW_BOTTOM_PADDING : VIEW_PROGRESS : VIEW_ITEM;
    }

    /**
     * When given a holder, this rebinds it at once without reloading the thumbnail. Without one,
     * it asks the RecyclerView to rebind the position, which goes through onBindViewHolder and
     * loads the image, and it ignores positions out of range.
     */
    public void updateItemStatus(int position, RecyclerView.ViewHolder holder){
        if(holder != null) {
            displayItem(holder, position, false);
        }
        else {
            if (position < getItemCount() && position > -1)
                notifyItemChanged(position);
        }
    }

    public boolean hasRealItems() {
        // Tells listings apart from filler rows by itemId; an empty list gives false.
        return itemsData.stream().anyMatch(p -> p.itemId != null);
    }

    public boolean lastItemIsPadding() {
        // An empty list returns false instead of reading index -1.
        return itemsData.size() == 0 ?
                false :
                itemsData.get(itemsData.size() - 1).mIsBottomPadding;
    }

    @Override
    public void onItemDismiss(int position) {
        remove(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        return;
    }

    @Override
    public int getItemCount() {
        return itemsData.size();
    }

    /**
     * Number of items, not counting the header and a trailing padding or progress row
     */
    public int getRealItemsCount() {
        // For example, [header, a, b, progress] gives 4 - 1 - 1 = 2. Only the first and last
        // entries are checked, so a progress row elsewhere is still counted.
        int count = itemsData.size();
        if(count > 0) {
            EbayItem lastItem = itemsData.get(count - 1);
            if (lastItem.mIsBottomPadding || lastItem.mIsProgress)
                count--;

            if (this.itemsData.get(0).mIsHeader)
                count--;
        }

        return count;
    }

    public void addHeaderPaddingView() {
           // Inserts at index 0 only when no header is there yet, so repeated calls add at most
           // one. No notification is sent here.
           if(itemsData.size() == 0 || !itemsData.get(0).mIsHeader)
           {
               EbayItem item = new EbayItem();
               item.mIsHeader = true;
               itemsData.add(0, item);
           }
    }

    public void add(EbayItem item, int position) {
        if (position == -1) {
            // -1 means append: with 5 items the new one goes to index 5.
            position = getItemCount();
        }
        itemsData.add(position, item);
        notifyItemInserted(position);
    }

    public void addItem(EbayItem data) {
        itemsData.add(data);
        notifyItemInserted(itemsData.size() - 1);
    }

    public void addItem(EbayItem data, boolean removeProgressItem) {
        // position is where the new item lands and progressPosition is the old last entry; with
        // [a, progress] they are 2 and 1.
        int position = itemsData.size();
        int progressPosition = position-1;
        itemsData.add(data);
        notifyItemInserted(position);

        // The item is appended before the old last row is removed, so a trailing progress row is
        // replaced by the data, turning [a, progress] into [a, b]. Only VIEW_PROGRESS qualifies,
        // so bottom padding is kept.
        if(removeProgressItem &&
                progressPosition > -1 &&
                getItemViewType(progressPosition) == VIEW_PROGRESS) { // existe una línea de vista de progreso
            this.itemsData.remove(progressPosition);
            notifyItemRemoved(progressPosition);
        }
    }

    // region get
    public EbayItem get(int position){
        return itemsData.get(position);
    }
    // endregion

    public void remove(int position){
        // Positions past the end are ignored. The listener is told after the notify call, and gets
        // the removed item and its old index.
        if (position < getItemCount())
        {
            EbayItem data = itemsData.get(position);
            this.itemsData.remove(position);
            notifyItemRemoved(position);
            mClicksListener.removeData(data, position);
        }
    }

    /**
     * Scans from the end and removes only the last progress row it finds. Bottom padding rows have
     * their own view type, so they are skipped.
     */
    public void removeProgressItem(){
        int position = getItemCount();
        if (position > 0) {
             position--;
            while (position > -1) {
                if(getItemViewType(position) == VIEW_PROGRESS){ // existe una línea de vista de progreso
                    this.itemsData.remove(position);
                    notifyItemRemoved(position);
                    return;
                }
                else{
                    position--;
                }
            }
        }
    }
}
