/*
 * Holds paging state for repeated item fetches: callers advance the page, record the total page
 * count and the last acknowledgement, then ask whether to fetch again.
 */
package com.drarivia.app.classes;

import com.drarivia.app.tasks.GetItemsTask;

public class GetItemsRequest {
    private GetItemsTask mGetItemsTask;
    private String mAck;
    private int mCurrentPage = 0;
    private int mTotalPages = -1;

    public void setTask(GetItemsTask task){
        mGetItemsTask = task;
    }

    public GetItemsTask getTask() {
        return mGetItemsTask;
    }

    public boolean hasMoreItemsAvailable(){
        // Page 0 always allows a fetch; after that, a total of 3 at page 3 stops, and any ack
        // other than "Success" stops.
        return (mCurrentPage == 0 || (mAck != null && ( mAck.equals("Success") && mCurrentPage < mTotalPages)));
    }

    public void incrementCurrentPage(){
        ++mCurrentPage;
    }
    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setTotalPages(int pages){
        mTotalPages = pages;
    }

    public void setAck(String ack){
        mAck = ack;
    }


}
