package com.drarivia.app.interfaces;

/**
 * Interface to notify an item ViewHolder of relevant callbacks from {@link ItemTouchHelper}.
 *
 * see {@link ItemTouchHelper.Callback}
 */
public interface ItemTouchHelperViewHolder {
  /**
   * Called when the {@link ItemTouchHelper} first registers an item as being moved or swiped.
   * Implementations should update the item view to indicate it's active state.
   */
  void onItemSelected();


  /**
   * Called when the {@link ItemTouchHelper} has completed the move;
   * swipe; or drag progress.
   * This is a good place to clear all the changes
   * to the item ViewHolder.
   */
  void onItemClear();
}
