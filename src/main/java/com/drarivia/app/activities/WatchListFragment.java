package com.drarivia.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.drarivia.app.R;
import com.drarivia.app.adapters.WatchedItemsAdapter;
import com.drarivia.app.classes.DrariViaApplication;
import com.drarivia.app.classes.EbayItem;
import com.drarivia.app.classes.SimpleItemTouchHelperCallback;
import com.drarivia.app.classes.UserProfileService;
import com.drarivia.app.classes.Utilities;
import com.drarivia.app.classes.WatchedItem;
import com.drarivia.app.classes.events.EventBusFactory;
import com.drarivia.app.classes.events.WatchItemEvent;
import com.drarivia.app.classes.websocket.WsMessage;
import com.google.common.eventbus.Subscribe;

/**
 * Lists the user's watched items. A tap opens the item screen, a swipe removes the item from the
 * watch list on the server; the row goes once the server confirms.
 */
public class WatchListFragment extends Fragment implements WatchedItemsAdapter.IMyViewHolderClicks {
    RecyclerView mRecyclerView;
    WatchedItemsAdapter mAdapter;

    /**
     * This is an instance method, not static, like the other drawer fragments.
     */
    public WatchListFragment newInstance() {
        WatchListFragment fragment = new WatchListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_watch_list, container, false);

        mRecyclerView = view.findViewById(R.id.watchedItemsList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter works on the profile's own list, so its removals are the profile's too.
        mAdapter = new WatchedItemsAdapter(UserProfileService.getInstance().getUser().getWatchedItems(), this);
        mRecyclerView.setAdapter(mAdapter);
        new ItemTouchHelper(new SimpleItemTouchHelperCallback(mAdapter, false)).attachToRecyclerView(mRecyclerView);

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list can change while another screen is on top (the item screen adds and removes).
        DrariViaApplication.getInstance().resetWatchListClickedItem();
        mAdapter.notifyDataSetChanged();

        // Unregister first so the fragment holds a single registration; Guava throws for an
        // object that is not registered.
        try {
            EventBusFactory.getEventBus().unregister(this);
        } catch (Exception ignored) {
        }
        EventBusFactory.getEventBus().register(this);
    }

    @Override
    public void onPause() {
        try {
            EventBusFactory.getEventBus().unregister(this);
        } catch (Exception ignored) {
        }
        super.onPause();
    }

    @Override
    public void onItemClick(View caller) {
        int position = mRecyclerView.getChildAdapterPosition(caller);
        if (position != RecyclerView.NO_POSITION) {
            EbayItem item = mAdapter.get(position);
            DrariViaApplication.getInstance().setWatchListClickedItem(item, position);

            Intent i = new Intent(getActivity(), ItemViewActivity.class);
            i.putExtra("WATCH_LIST_ITEM", true);
            try {
                i.putExtra("ITEM", WsMessage.objectMapper.writeValueAsString(item));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            startActivity(i);
        }
    }

    @Override
    public boolean onLongItemClick(View caller) {
        return false;
    }

    /**
     * Called for a swipe. The item stays in the list until the server confirms the removal.
     */
    @Override
    public void removeData(Object watchedItem, int position) {
        Utilities.removeWatchedItem((WatchedItem) watchedItem);
    }

    @Subscribe
    public void gotWatchItemEvent(WatchItemEvent watchItemEvent) {
        // Removals are matched on the watched item's _id. onRemovedFromDb drops the row from the
        // profile's list and posts WatchListUpdatedEvent, which updates the drawer badge.
        if (watchItemEvent.isWasRemoved()) {
            UserProfileService.getInstance().getUser().getWatchedItems()
                    .stream()
                    .filter(w -> w.get_id().equals(watchItemEvent.getItemId()))
                    .findAny()
                    .ifPresent(mAdapter::onRemovedFromDb);
        }
    }
}
