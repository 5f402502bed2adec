/*
 * Runs a search screen whose text box fetches suggestions 300 ms after the last non-blank edit and
 * lists them above the stored search history. Edits post a TRIGGER_SEARCH message to a Handler,
 * which starts a GetSuggestionsTask with the latest text. The task's result comes back through
 * onGetSuggestionsComplete into the shared adapter. Submitting from the keyboard or tapping a
 * row's text writes the query into SearchOptions, opens SearchResultsActivity, records the query
 * in history and finishes this screen 200 ms later. The text watcher uses handler,
 * mSearchClearButton and mAdapter, which onCreate assigns after attaching it but before any text
 * is set.
 */
package com.drarivia.app.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivia.app.R;
import com.drarivia.app.adapters.SuggestionsAdapter;
import com.drarivia.app.classes.DividerItemDecoration;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.SearchOptions;
import com.drarivia.app.classes.SuggestionData;
import com.drarivia.app.interfaces.IGetSuggestionsListener;
import com.drarivia.app.tasks.GetSuggestionsTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity implements IGetSuggestionsListener, SuggestionsAdapter.IMyViewHolderClicks {
    /*UI Members*/
    private EditText mToolbarSearchView;
    private ImageView mSearchClearButton;
    /*Recycler view members*/
    private SuggestionsAdapter mAdapter; // adapter for recylerView
    /**
     * The adapter is built on this list at construction, so rows are added and cleared through
     * mAdapter rather than here.
     */
    private List<SuggestionData> mItemsData = new ArrayList<>(); // items data of suggestions
    /*Helper Members*/
    private final int TRIGGER_SEARCH = 1;
    private final long SEARCH_TRIGGER_DELAY_IN_MS = 300; // this value should be 3/10 of a sec
    private Handler handler;
    /**
     * Latest non-blank text, read only when the delayed message fires, so a fetch always uses the
     * newest text rather than the text of the keystroke that scheduled it.
     */
    private String mQueryToSearch;
    private SearchOptions mSearchOptions;
    /**
     * Keywords of the options this screen was opened with, or null when none came in; startSearch
     * resets the manager's common options when the submitted text differs, so with null any query
     * causes a reset.
     */
    private String mPrevQuery=null;

    /**
     * The Handler is built on the UI thread in onCreate, so this runs there; returning true marks
     * every message as handled.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TRIGGER_SEARCH:
                    triggerQuerySearch();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar2);

        mToolbarSearchView = toolbar.findViewById(R.id.search_view_box);
        try {
            // Reflection swaps TextView's private cursor drawable for R.drawable.cursor; if the
            // field is absent the exception is swallowed and the default cursor stays.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(mToolbarSearchView, R.drawable.cursor);
        } catch (Exception ignored) {
        }
        mToolbarSearchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currentQuery = s.toString();
                // Debounce: typing "a" then "ab" within 300 ms removes the first message, so only
                // "ab" is fetched; blank or whitespace-only text cancels any pending fetch.
                if (!currentQuery.trim().isEmpty()) {
                    mQueryToSearch = currentQuery;
                    handler.removeMessages(TRIGGER_SEARCH);
                    handler.sendEmptyMessageDelayed(TRIGGER_SEARCH,
                            SEARCH_TRIGGER_DELAY_IN_MS);
                } else {
                    mQueryToSearch = "";
                    handler.removeMessages(TRIGGER_SEARCH);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int queryLength = s.toString().length();

                // Only a truly empty box hides the clear button and shows history alone;
                // whitespace-only text keeps the button and the old rows.
                if (queryLength <= 0) {
                    //clear suggestions
                    mSearchClearButton.setVisibility(View.GONE);
                    mAdapter.clear();
                    addHistoryItems();
                } else {
                    mSearchClearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        handler = new Handler(mHandlerCallback);

        mSearchClearButton = toolbar.findViewById(R.id.search_view_clear);
        mSearchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text runs the watcher, which clears the rows and reloads history.
                mToolbarSearchView.setText("");
            }
        });
        mToolbarSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter calls this for its key down and its key up: search once.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                    startSearch();
                // Returning true consumes the editor action so the keyboard's default handling
                // does not also run.
                return true;
            }
        });
        // Returning false from onCreateActionMode stops the text-selection action bar from
        // appearing.
        mToolbarSearchView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        RecyclerView lvSuggestions = findViewById(R.id.suggestionsList);
        lvSuggestions.setHasFixedSize(true);
        lvSuggestions.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new SuggestionsAdapter(mItemsData, this);
        lvSuggestions.setAdapter(mAdapter);
        lvSuggestions.setItemAnimator(new DefaultItemAnimator());
        lvSuggestions.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        // History is shown before anything is typed.
        addHistoryItems();

        SearchOptions searchOptions = (SearchOptions) getIntent().getSerializableExtra("SEARCH_OPTIONS");
        if (searchOptions != null) {
            mSearchOptions = searchOptions;
            mPrevQuery = mSearchOptions.commonOptions.keywords;
            // Setting the incoming keywords fires the watcher, so suggestions for them are fetched
            // 300 ms later.
            setSearchViewText(mSearchOptions.commonOptions.keywords);
        } else {
            mSearchOptions = DrariViaManager.getInstance().getClonedSearchOptions();
        }
    }

    private void triggerQuerySearch() {
        // On the parallel pool, several fetches can run at once and their results can come back in
        // any order.
        new GetSuggestionsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mQueryToSearch);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow, just closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handled fetch of remote suggestions
     *
     * @param suggestions : list of suggestion strings
     */
    @Override
    public void onGetSuggestionsComplete(ArrayList<String> suggestions) {
        // A reply can arrive after the user cleared the box. In that case its suggestions are
        // dropped, and the history the clearing showed stays as it is.
        if (!mToolbarSearchView.getText().toString().isEmpty()) { //only add items to ui if user didn't cleared to search box
            ArrayList<SuggestionData> itemsList = new ArrayList<SuggestionData>();
            for (int i = 0; i < suggestions.size(); i++) {
                String suggestion = suggestions.get(i);
                itemsList.add(new SuggestionData(suggestion, false));
            }
            // Remote suggestions go in first; history rows are appended after them by the next
            // call.
            mAdapter.addItems(itemsList, true);
            addHistoryItems();
        }
    }

    @Override
    public void onTextClick(String query) {
        // setText also schedules a suggestion fetch, but startSearch finishes the screen shortly
        // after.
        mToolbarSearchView.setText(query);
        startSearch();
    }

    @Override
    public void onImageClick(String query) {
        // Tapping a row's image only copies its text into the box, cursor at the end, without
        // searching.
        setSearchViewText(query);
    }

    private void addHistoryItems() {
        List<String> historyList = DrariViaManager.getInstance().getSearchHistory();

        for (String historyItem : historyList) {
            mAdapter.add(new SuggestionData(historyItem, true));
        }
    }

    private void setSearchViewText(String text) {
        // Null or empty text is ignored, so the box keeps whatever it held.
        if (text != null && !text.isEmpty()) {
            mToolbarSearchView.setText(text);
            mToolbarSearchView.setSelection(text.length());
        }
    }

    private void startSearch() {
        String query = mToolbarSearchView.getText().toString();
        if(!query.equals(mPrevQuery)){
            DrariViaManager.getInstance().ResetCommonSearchOption();
        }
        mSearchOptions.isTranslated = false;
        mSearchOptions.commonOptions.keywords = query;
        mSearchOptions.commonOptions.keywordsTranslated = query;
        mSearchOptions.originatedInCategoriesBrowse=false;

        Intent i = new Intent(getApplicationContext(), SearchResultsActivity.class);
        i.putExtra("SEARCH_OPTIONS", mSearchOptions);
        // CLEAR_TOP brings an existing results screen to the top of the task instead of stacking
        // another.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        DrariViaManager.getInstance().addToHistory(query);


        // This screen finishes 200 ms after launching the results screen.
        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 200);

    }
}
