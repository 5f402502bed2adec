/*
 * Shows a user's watched eBay items in a RecyclerView, mixing real item cards with placeholder
 * rows for a top header, a loading spinner and bottom padding. Each row is a WatchedItem whose
 * EbayItem flags decide its view type, which then picks the layout and holder. displayItem fills a
 * card from the item's prices, converted into the display currency, along with shipping, auction
 * state and thumbnail. Removal goes through the click listener's removeData, and the row leaves
 * the list only when onRemovedFromDb is called. Both clear and onRemovedFromDb post a
 * WatchListUpdatedEvent.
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

import androidx.annotation.NonNull;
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
import com.drarivia.app.classes.events.EventBusFactory;
import com.drarivia.app.classes.events.WatchListUpdatedEvent;
import com.drarivia.app.interfaces.ItemTouchHelperAdapter;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class WatchedItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemTouchHelperAdapter {

    IMyViewHolderClicks mClicksListener;
    Context mContext;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; the two
     * methods must agree on these values.
     */
    private final int VIEW_PROGRESS = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_HEADER = 2;
    private final int VIEW_BOTTOM_PADDING = 3;

    /**
     * Keyed by String and emptied in clear(), so it is dropped whenever the list is reset.
     */
    private final HashMap<String, EbayItem> mEbayItemsMap = new HashMap<>();

    private final int _layoutId;

    /**
     * Shared with the caller, so clear() and the remove methods mutate the caller's list directly
     * rather than a copy.
     */
    private final List<WatchedItem> itemsData;

    /**
     * The card layout comes from the global list-layout setting read once here, so changing the
     * setting later does not affect an adapter that already exists.
     */
    public WatchedItemsAdapter(@NonNull List<WatchedItem> itemsData, IMyViewHolderClicks listener) {

        _layoutId = DrariViaManager.getInstance().mSearchListLayout == SearchListLayout.SMALL_ICONS ?
                R.layout.ebay_item_card_small : R.layout.ebay_item_card_large;

        this.itemsData = itemsData;
        this.mClicksListener = listener;
        // The application context is kept for Picasso and colour lookups, so the adapter holds no
        // reference to an activity.
        mContext = DrariViaApplication.getContext();
        getCommonParams();
    }

    /**
     * Lets the caller force a card layout instead of deriving it from the list-layout setting.
     */
    public WatchedItemsAdapter(@NonNull List<WatchedItem> itemsData, IMyViewHolderClicks listener, int layoutId) {

        _layoutId = layoutId;

        this.itemsData = itemsData;
        this.mClicksListener = listener;
        mContext = DrariViaApplication.getContext();
        getCommonParams();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // VIEW_HEADER, and any code not matched above, falls through to the header padding layout.
        if (viewType == VIEW_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(_layoutId, parent, false);
            viewHolder = new ItemViewHolder(view, mClicksListener);
        } else if (viewType == VIEW_PROGRESS) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_item, parent, false);
            viewHolder = new ProgressViewHolder(view);
        } else if (viewType == VIEW_BOTTOM_PADDING) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bottom_padding_item, parent, false);
            // Bottom padding rows reuse the empty ProgressViewHolder, because they need no bound
            // data.
            viewHolder = new ProgressViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_padding_item, parent, false);

            viewHolder = new HeaderViewHolder(view);
        }
        return viewHolder;
    }

    /**
     * Binds only VIEW_ITEM holders at an in-range position; header, progress and padding rows are
     * left as inflated. showImage is false when updateItemStatus refreshes a visible row, so the
     * thumbnail is not reloaded.
     */
    void displayItem(RecyclerView.ViewHolder holder, int position, boolean showImage) {
        if (holder.getItemViewType() == VIEW_ITEM && position < getItemCount()) {

            WatchedItem watchedItem = itemsData.get(position);
            EbayItem ebayItem = watchedItem.getEbayItem();

            String sCurrency = DrariViaManager.getInstance().getDisplayCurrency();
            // The rate converts from the currency of the item's eBay site to the display currency.
            // For example, a price of 20 at a rate of 0.5 is formatted from 10.0.
            double rate = Utilities.getRate(Utilities.LocaleCurrency.get(ebayItem.locale), sCurrency);

            String priceTotal = Utilities.formatCurrency(ebayItem.price * rate);
            String bidTotal = Utilities.formatCurrency(ebayItem.bidPrice * rate);

            String shipping;
            String total;
            // -1 marks an item with no shipping info, so the FREE check further down can only
            // match a real zero cost.
            double shippingCostDbl = -1d;

            if (ebayItem.hasShipping()) {
                // The shown shipping figure includes any import charge, converted at the same rate
                // as the price.
                shippingCostDbl = (ebayItem.getShippingCost() + ebayItem.getImportCharge()) * rate;
                shipping = Utilities.formatCurrency(shippingCostDbl);
                total = Utilities.formatCurrency(ebayItem.getTotalCost() * rate);
            } else {
                shipping = "Contact seller";
                total = "Contact seller";
            }

            int shippingCostColor = Color.BLACK;

            ItemViewHolder holderItem = (ItemViewHolder) holder;

            holderItem.title.setText(ebayItem.getTitle().trim());
            // Holders are recycled, so rows that only some items show are hidden first and
            // re-shown below when needed.
            holderItem.row3.setVisibility(View.GONE);
            holderItem.row6_label2.setVisibility(View.GONE);

            // Show the watch icon only for items in the user's watchlist
            if(holderItem.imgWatchIcon != null) {
                // Looks up the user's watch list by itemId rather than by object, so a different
                // WatchedItem instance for the same listing still counts as watched.
                if (UserProfileService.getInstance().getUser().getWatchedItems().stream()
                        .filter(eItem -> eItem.getEbayItem().itemId.equals(ebayItem.itemId))
                        .findFirst().isPresent()) {
                    holderItem.imgWatchIcon.setVisibility(View.VISIBLE);
                } else
                    holderItem.imgWatchIcon.setVisibility(View.GONE);
            }

            // When the price may not be shown, the price text is struck through. Only for the
            // DuringCheckout and PreCheckout exposures is it replaced by the original retail
            // price, and in that case the total becomes "?".
            if (!ebayItem.canShowPrice) {
                String originalRetailTotal = Utilities.formatCurrency(ebayItem.originalRetailPrice * rate);
                if (ebayItem.minimumAdvertisedPriceExposure != null) {
                    if (ebayItem.minimumAdvertisedPriceExposure.equals("DuringCheckout") ||
                            ebayItem.minimumAdvertisedPriceExposure.equals("PreCheckout")) {
                        priceTotal = originalRetailTotal;
                        total = "?";
                    }
                }

                holderItem.row1_value.setPaintFlags(holderItem.row1_value.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                // The strike-through flag must be cleared explicitly, or a recycled holder would
                // keep it from a previous item.
                holderItem.row1_value.setPaintFlags(holderItem.row1_value.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }

            // Buy-it-now only items use row1. Auctions use row2 with the bid count and current
            // bid, and an auction that also has buy-it-now adds row3 with that price. An item that
            // is neither shows no price row at all.
            if (ebayItem.bin && !ebayItem.auction) {
                holderItem.row1.setVisibility(View.VISIBLE);
                holderItem.row2.setVisibility(View.GONE);
                holderItem.row1_value.setText(priceTotal);

                holderItem.row6_label2.setVisibility(View.VISIBLE);
            } else {
                holderItem.row1.setVisibility(View.GONE);

                if (ebayItem.auction) {
                    holderItem.row2.setVisibility(View.VISIBLE);
                    holderItem.row2_label2.setText("(" + ebayItem.bidCount + " bids)");
                    holderItem.row2_value.setText(bidTotal);

                    if (ebayItem.bin) {
                        holderItem.row3.setVisibility(View.VISIBLE);
                        holderItem.row3_value.setText(priceTotal);
                        holderItem.row6_label2.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (ebayItem.bestOfferEnabled) {
                holderItem.row4.setVisibility(View.VISIBLE);
            } else {
                holderItem.row4.setVisibility(View.GONE);
            }

            // This matches only when hasShipping() was true and the converted shipping plus import
            // charge is exactly zero. The text becomes FREE in green, while every other case stays
            // black.
            if (shippingCostDbl == 0) {
                shipping = "FREE";
                shippingCostColor = mGreenColor;
            }

            holderItem.row0_value.setText(Utilities.LocaleToName.get(ebayItem.locale));
            holderItem.row5_value.setTextColor(shippingCostColor);
            holderItem.row5_value.setText(shipping);

            holderItem.row6_value.setText(total);

            // row7 exists only in some card layouts, so the time-left row is skipped when the
            // layout lacks it.
            if (holderItem.row7 != null) {
                if (ebayItem.auction) {
                    holderItem.row7.setVisibility(View.VISIBLE);

                    DateTime now = new DateTime();
                    DateTime auctionEndDate = new DateTime(ebayItem.endTime);
                    // Duration runs from now to the end time, so it is negative once the auction
                    // has ended, and then the ended string is shown.
                    Duration duration = new Duration(now, auctionEndDate);
                    if (duration.getStandardSeconds() > 0) {
                        // Binding writes the ISO-8601 duration text, such as PT3600S, back onto
                        // the item before formatting it for display.
                        ebayItem.timeLeft = duration.toString();
                        holderItem.row7_value.setText(Utilities.durationToString(ebayItem.timeLeft));
                    } else {
                        holderItem.row7_value.setText(R.string.ended);
                    }
                } else {
                    holderItem.row7.setVisibility(View.GONE);
                }
            }

            if (showImage) {
                String galleryURL;
                if (DrariViaManager.getInstance().mSearchListLayout == SearchListLayout.SMALL_ICONS)
                    galleryURL = ebayItem.galleryURL;
                else
                    galleryURL = "https://thumbs4.ebaystatic.com/d/l225/pict/" + ebayItem.legacyItemId + "_1.jpg";

                galleryURL = ebayItem.galleryURL;

                if (galleryURL != null && !galleryURL.isEmpty()) {
                    // If the image fails to load, the error drawable is shown. When the URL is
                    // null or empty, the error drawable is loaded directly, so a recycled holder
                    // never keeps the previous item's image.
                    Picasso.with(mContext)
                            .load(galleryURL)
                            .error(R.drawable.ic_error)
                            .into(holderItem.imgViewIcon);
                } else {
                    Picasso.with(mContext)
                            .load(R.drawable.ic_error)
                            .error(R.drawable.ic_error)
                            .into(holderItem.imgViewIcon);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        displayItem(holder, position, true);
    }

    private int mGreenColor;

    /**
     * Cached once per adapter so binding does not resolve the colour resource for every row.
     */
    private void getCommonParams() {
        mGreenColor = ContextCompat.getColor(mContext, R.color.drarivia_green);
    }

    public void clear() {
        itemsData.clear();
        // The event is posted after the list is emptied, so listeners that read the list see it
        // already cleared.
        EventBusFactory.getEventBus().post(new WatchListUpdatedEvent());
        mEbayItemsMap.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        WatchedItem watchedItem = itemsData.get(position);
        EbayItem ebayItem = watchedItem.getEbayItem();
        // The header flag is checked first, so a row flagged as both header and progress is a
        // header. mIsBottomPadding counts only when mIsProgress is also set.
        if (ebayItem.mIsHeader) {
            return VIEW_HEADER;
        } else if (ebayItem.mIsProgress) {
            if (ebayItem.mIsBottomPadding)
                return VIEW_BOTTOM_PADDING;
            else
                return VIEW_PROGRESS;
        } else {
            return VIEW_ITEM;
        }
    }

    /**
     * With a holder, the row is rebound in place without reloading its image. Without one, the row
     * is offscreen, so a change notification makes it rebind when it is next shown. Out-of-range
     * positions are ignored.
     */
    public void updateItemStatus(int position, RecyclerView.ViewHolder holder) {
        if (holder != null) {
            displayItem(holder, position, false);
        } else {
            if (position < getItemCount() && position > -1)
                notifyItemChanged(position);
        }
    }

    public boolean hasRealItems() {
        // Placeholder rows have a null itemId, as in EbayItemsAdapter.
        return itemsData.stream().anyMatch(w -> w.getEbayItem().itemId != null);
    }

    public boolean lastItemIsPadding() {
        // An empty list returns false rather than indexing position -1.
        return itemsData.size() == 0 ? false : itemsData.get(itemsData.size() - 1).getEbayItem().mIsBottomPadding;
    }

    @Override
    public void onItemDismiss(int position) {
        remove(position);
    }

    /**
     * Drag moves are accepted but leave the list order unchanged.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
    }

    @Override
    public int getItemCount() {
        return itemsData.size();
    }

    /**
     * Subtracts at most one trailing progress or padding row and one leading header. For example,
     * header, two items and a spinner give 4 - 1 - 1 = 2. A list holding only a header gives 0.
     */
    public int getRealItemsCount() {
        int realItemCount = itemsData.size();
        if (realItemCount > 0) {
            WatchedItem watchedItem = itemsData.get(realItemCount - 1);
            EbayItem ebayItem = watchedItem.getEbayItem();
            if (ebayItem.mIsBottomPadding || ebayItem.mIsProgress) realItemCount--;
            watchedItem = itemsData.get(0);
            ebayItem = watchedItem.getEbayItem();
            if (ebayItem.mIsHeader) realItemCount--;
        }
        return realItemCount;
    }

    /**
     * Adds at most one header: nothing is inserted if position 0 is already a header. It posts no
     * change notification, so the RecyclerView only shows the header after the adapter is
     * notified.
     */
    public void addHeaderPaddingView() {
        if (itemsData.size() == 0 || !itemsData.get(0).getEbayItem().mIsHeader) {
            EbayItem ebayItem = new EbayItem();
            ebayItem.mIsHeader = true;
            WatchedItem watchedItem = new WatchedItem();
            watchedItem.setEbayItem(ebayItem);
            itemsData.add(0, watchedItem);
        }
    }

    public EbayItem get(int position) {
        return itemsData.get(position).getEbayItem();
    }

    /**
     * Nothing is removed here. The listener gets the WatchedItem and its position, and the row
     * stays in the list until onRemovedFromDb drops it.
     */
    public void remove(int position) {
        if (position < getItemCount()) {
            mClicksListener.removeData(itemsData.get(position), position);
        }
    }

    public void onRemovedFromDb(WatchedItem watchedItem) {
        // The item is found by indexOf, so it must still be in the list. The index is taken before
        // removal so the same position is passed to notifyItemRemoved.
        int i = itemsData.indexOf(watchedItem);
        itemsData.remove(i);
        EventBusFactory.getEventBus().post(new WatchListUpdatedEvent());
        notifyItemRemoved(i);
    }

    public void removeProgressItem() {
        int i = getItemCount();
        if (i > 0) {
            // Scans from the end and removes only the last VIEW_PROGRESS row, then stops. Bottom
            // padding rows report a different view type and are kept.
            for (i--; i > -1; i--) {
                if (getItemViewType(i) == VIEW_PROGRESS) {
                    itemsData.remove(i);
                    notifyItemRemoved(i);
                    return;
                }
            }
        }
    }

    /**
     * Interface for handling clicks - both normal and long ones.
     */
    public interface IMyViewHolderClicks {
        void onItemClick(View caller);

        boolean onLongItemClick(View caller);

        /**
         * Receives the WatchedItem typed as Object, together with its adapter position at the time
         * of the request.
         */
        void removeData(Object watchedItem, int position);
    }


    /**
     * This is an inner, non-static class because it reads the adapter's mContext to tint the watch
     * icon.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * row1 to row6 must exist in every card layout, because their children are looked up on
         * them directly. imgWatchIcon and row7 may be absent and are null-checked.
         */
        public ImageView imgViewIcon;
        public ImageView imgWatchIcon;
        public TextView title;
        public TextView row0_value;
        public View row1;
        public TextView row1_label;
        public TextView row1_value;
        public View row2;
        public TextView row2_label;
        public TextView row2_label2;
        public TextView row2_value;
        public View row3;
        public TextView row3_label;
        public TextView row3_value;
        public View row4;
        public TextView row4_label;
        public View row5;
        public TextView row5_label;
        public TextView row5_value;
        public View row6;
        public TextView row6_label;
        public TextView row6_label2;
        public TextView row6_value;
        public View row7;
        public TextView row7_label;
        public TextView row7_value;

        public IMyViewHolderClicks mListener;

        public ItemViewHolder(View itemView, IMyViewHolderClicks listener) {
            super(itemView);

            mListener = listener;
            // The whole card is clickable and passes the clicked view to the listener. Long clicks
            // are declared on the interface but not wired here.
            itemView.setOnClickListener(this);

            imgViewIcon = itemView.findViewById(R.id.item_thumb);

            imgWatchIcon = itemView.findViewById(R.id.icon_watch);
            if(imgWatchIcon != null) {
                int color = ContextCompat.getColor(mContext, R.color.drarivia_red);
                // SRC_ATOP tints only the icon's opaque pixels red, keeping its shape.
                imgWatchIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }

            title = itemView.findViewById(R.id.item_title);
            row0_value = itemView.findViewById(R.id.item_row0_value);

            row1 = itemView.findViewById(R.id.item_row1);
            row1_label = row1.findViewById(R.id.item_row1_label);
            row1_value = row1.findViewById(R.id.item_row1_value);

            row2 = itemView.findViewById(R.id.item_row2);
            row2_label = row2.findViewById(R.id.item_row2_label);
            row2_label2 = row2.findViewById(R.id.item_row2_label2);
            row2_value = row2.findViewById(R.id.item_row2_value);

            row3 = itemView.findViewById(R.id.item_row3);
            row3_label = row3.findViewById(R.id.item_row3_label);
            row3_value = row3.findViewById(R.id.item_row3_value);

            row4 = itemView.findViewById(R.id.item_row4);
            row4_label = row4.findViewById(R.id.item_row4_label);

            row5 = itemView.findViewById(R.id.item_row5);
            row5_label = row5.findViewById(R.id.item_row5_label);
            row5_value = row5.findViewById(R.id.item_row5_value);

            row6 = itemView.findViewById(R.id.item_row6);
            row6_label = row6.findViewById(R.id.item_row6_label);
            row6_label2 = row6.findViewById(R.id.item_row6_label2);
            row6_value = row6.findViewById(R.id.item_row6_value);

            row7 = itemView.findViewById(R.id.item_row7);
            if (row7 != null) {
                row7_label = row7.findViewById(R.id.item_row7_label);
                row7_value = row7.findViewById(R.id.item_row7_value);
            }
        }

        @Override
        public void onClick(View view) {
            mListener.onItemClick(view);
        }
    }

    /**
     * ProgressViewHolder is needed to initialize the progress item properly.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * HeaderViewHolder is needed to initialize the header item properly.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
