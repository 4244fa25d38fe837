/*
 * Shows one history category as a paged list. The first page is read from DBHelper when the view
 * is built, and later pages are appended when the user scrolls to the last row or the adapter
 * calls loadMore(). The category comes from the constructor or, after recreation, from the id
 * saved in onSaveInstanceState and looked up again. The scroll listener, the delayed loader and
 * refresh() share pageCount, currentListCount, isLoading and dataModels. dataModels is the same
 * list the adapter displays, so each change to it is followed by an adapter notification.
 */
package com.landetia.recommended.vietnameseitaliandictionary.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.adapter.LoadMoreDelegate;
import com.landetia.recommended.vietnameseitaliandictionary.adapter.RecyclerViewHistoryAdapter;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.HistoryType;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class FolderDetailFragment extends Fragment implements LoadMoreDelegate {

    RecyclerView mListView;
    RecyclerViewHistoryAdapter lAdapter;
    ArrayList<TSHistory> dataModels;
    /**
     * Number of pages already requested. The first page counts as 1, so the next request asks for
     * page pageCount + 1.
     */
    private int pageCount = 0;
    private Context mContext;
    TextToSpeech ttsp;
    private HistoryType type;
    private DBHelper mydb;
    private RecyclerView.LayoutManager mHistoryLayoutManager;
    private RecyclerView.LayoutManager mHistoryLayoutLandscapeManager;

    private int currentPosition;

    public FolderDetailFragment() {

    }

    /**
     * Sets the category directly. An instance recreated through the no-argument constructor gets
     * its category back from saved state in onCreateView instead.
     */
    public FolderDetailFragment(HistoryType type) {
        this.type = type;

    }

    /**
     * A new engine is made each time the view is built, and onDestroyView stops and shuts it down.
     */
    private void initTextToSpeech() {
        ttsp = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

            }
        });

    }

    /**
     * True from the moment a page is requested until its delayed load has appended rows, so
     * further scroll events do not request another page meanwhile.
     */
    boolean isLoading = false;

    /**
     * Total number of histories in this category, counted when the view was built or last
     * refreshed; paging stops once dataModels holds this many rows.
     */
    private int currentListCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View lView = inflater.inflate(R.layout.folder_detail_fragment, container, false);
        mListView = lView.findViewById(R.id.history_list);
        initTextToSpeech();
        mContext = getContext();
        mydb = new DBHelper(mContext);

        // A value of -1 means no saved id, and then the type given to the constructor is kept.
        int typeId = -1;
        if (savedInstanceState != null) {
            typeId = savedInstanceState.getInt(Constants.HISTORY_TYPE, -1);
        }
        if(typeId != -1) {
            type = mydb.getHistoryType(typeId);
        }
        // First page is offset 0 with PAGE_SIZE rows; pageCount then becomes 1 to record it.
        ArrayList<TSHistory> dataSource = mydb.getRecentHistoriesByType("" , type.getId() , 0 , Constants.PAGE_SIZE);
        pageCount ++;
        dataModels = new ArrayList<>();
        dataModels.addAll(dataSource);
        currentListCount = mydb.countAllHistories("", type.getId(), "created_date", "DESC");


        // The adapter is given dataModels, so later add, remove and clear calls on that list
        // change what it shows once it is notified.
        lAdapter = new RecyclerViewHistoryAdapter(getActivity(), dataModels , ttsp);
        lAdapter.loadMoreDelegate = this;
        lAdapter.addListener(new RecyclerViewHistoryAdapter.OnDeleteClickListener() {
            @Override
            public void onDelete(int position) {
                lAdapter.deleteHistory(position);
            }
        });
        mHistoryLayoutManager = new LinearLayoutManager(mContext);
        mHistoryLayoutLandscapeManager = new GridLayoutManager(mContext, 2);

        // Landscape shows two columns with spacing around every cell, while portrait is a
        // single-column list with no decoration.
        if(Utils.getLandscapeOrientation(mContext)) {
            mListView.setLayoutManager(mHistoryLayoutLandscapeManager);
            mListView.addItemDecoration(new ItemOffsetDecoration(mContext, R.dimen.word_item_offset));
        }else {
            mListView.setLayoutManager(mHistoryLayoutManager);
        }
        mListView.setAdapter(lAdapter);

        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast works in both orientations because GridLayoutManager extends
                // LinearLayoutManager.
                if (!isLoading && mHistoryLayoutManager != null) {
                    // Triggers only when the very last row is fully in view. For example, with 20
                    // rows loaded, position 19 must be completely visible and 20 must be below
                    // currentListCount.
                    if (((LinearLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() == dataModels.size() - 1) {
                        if(dataModels.size() < currentListCount) {
                            loadMore(++pageCount);
                            isLoading = true;
                        }
                    }
                }
            }
        });

        return lView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle mBundle = getArguments();
    }


    @Override
    public void onSaveInstanceState(Bundle target) {
        super.onSaveInstanceState(target);
        // Writes -1 when no type is set, which onCreateView reads back as keeping the
        // constructor's type.
        target.putInt(Constants.HISTORY_TYPE, type != null ? type.getId() : -1);
    }

    /**
     * Appends a null row as a loading indicator, then after one second removes it and appends the
     * requested page from the database.
     */
    private void loadMore(int  pageNumber) {
        // The null entry must be the last element, because the delayed task removes whatever is
        // last.
        dataModels.add(null);
        lAdapter.notifyItemInserted(dataModels.size()-1);

        //Load more data for recyclerview
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dataModels.size() > 0) {
                    //Remove loading item
                    dataModels.remove(dataModels.size() - 1);
                    // After the removal, size() equals the index the placeholder had, so the
                    // adapter is told about the right position.
                    lAdapter.notifyItemRemoved(dataModels.size());
                }
                //Load data
                ArrayList<TSHistory> items = mydb.getAllHistories("" , type.getId(), "created_date", "DESC", (pageNumber - 1) * Constants.PAGE_SIZE , Constants.PAGE_SIZE);
                dataModels.addAll(items);
                lAdapter.notifyDataSetChanged();
                // Cleared only after the rows are in place, so the scroll listener can then
                // request the following page.
                isLoading = false;
            }
        }, 1000);

    }


    /**
     * Reads the first page and the total count on the calling thread, then swaps the list contents
     * on the UI thread. Nothing happens before onCreateView has created mydb, and the list is left
     * as it is when the fragment has no activity.
     */
    public void refresh() {
        // re-get data
        if(mydb != null) {
            final List<TSHistory> dataSource = mydb.getRecentHistoriesByType("", type.getId(), 0, Constants.PAGE_SIZE);
            // Paging starts again after this first page, up to the count stored now.
            pageCount = 1;
            currentListCount = mydb.countAllHistories("", type.getId(), "created_date", "DESC");
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dataModels.clear();
                        dataModels.addAll(dataSource);
                        lAdapter.notifyDataSetChanged();
                    }
                });
            }

        }
    }

    /**
     * Clears the shown rows on the UI thread but leaves pageCount and currentListCount unchanged.
     */
    public void emptyData() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dataModels.clear();
                lAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate( R.menu.menu_context_history, menu );
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs onResume again when the fragment becomes visible while already resumed, because its
        // own resume callback came earlier.
        if(isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!getUserVisibleHint()) {
            return;
        }

    }

    @Override
    public void onDestroyView() {
        // Releases the engine made in onCreateView, which the adapter was also given.
        if(ttsp != null) {
            ttsp.stop();
            ttsp.shutdown();
        }
        super.onDestroyView();
    }

    public HistoryType getType() {
        return type;
    }

    /**
     * Requests the page after the ones already shown, as the scroll listener does.
     */
    @Override
    public void loadMore() {
        // The placeholder row is added before isLoading is set, and both happen before the
        // one-second delayed load runs.
        loadMore(++pageCount);
        isLoading = true;
    }
}
