/*
 * Lists word folders in a RecyclerView, each row filled from a HistoryType and from DBHelper
 * queries made at bind time. A null entry in the list is drawn as a loading row instead of a
 * folder row. A folder row can be deleted or renamed through dialogs, which update the database
 * and then the shared list. It can also be expanded to show recent entries in a nested
 * RecyclerView with links to the word list and lesson screens. The dialogs are kept in fields so
 * the host can close them through onDestroy, and a delete is reported to the optional listener
 * after the list has changed.
 */
package com.landetia.recommended.vietnameseitaliandictionary.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.YourWordsActivity;
import com.landetia.recommended.vietnameseitaliandictionary.activity.LessonDetailActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.HistoryType;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;

import java.util.ArrayList;

public class RecyclerViewHistoryTypeAdapter extends RecyclerView.Adapter {
    /**
     * The caller's own list, kept by reference, so a delete here also shrinks the list the caller
     * holds.
     */
    private ArrayList<HistoryType> mDataModels;
    private Context mContext;
    /**
     * One database helper for this adapter, used for counts, renames, deletes and for fetching
     * entries when a row expands.
     */
    private DBHelper mydb;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * Holds the last dialog each button opened so that onDestroy can dismiss it; opening another
     * dialog replaces the reference.
     */
    private AlertDialog deleteDialog;
    private AlertDialog editDialog;
    /**
     * Single optional callback; while it is null, deletions are not reported.
     */
    private OnDeleteClickListener listener;

    public RecyclerViewHistoryTypeAdapter(Context mContext, ArrayList<HistoryType> mDataModels) {
        this.mContext = mContext;
        this.mDataModels = mDataModels;
        mydb = new DBHelper(mContext);
    }

    /**
     * Replaces any earlier listener rather than adding a second one.
     */
    public void addListener(OnDeleteClickListener listener){
        this.listener = listener;
    }

    /**
     * The value from getItemViewType picks the layout: 0 inflates a folder row, and any other
     * value inflates the loading row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_historytype_item, parent, false);
            return new HistoryTypeViewHolder(view);
        }
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
        return new LoadingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Loading rows need no binding, so only folder rows are filled in.
        if (holder instanceof HistoryTypeViewHolder) {
            final HistoryTypeViewHolder viewHolder = (HistoryTypeViewHolder) holder;
            final HistoryType type = mDataModels.get(position);

            // The built-in history and favorite folders get no delete or edit icons. The else
            // branch shows them again because a recycled holder may have hidden them for one of
            // those folders.
            if(type.getId() == DBHelper.DB_HISTORY_TYPE || type.getId() == DBHelper.DB_FAVORITE_TYPE) {
                viewHolder.ivDeleteFolder.setVisibility(View.GONE);
                viewHolder.ivEditFolder.setVisibility(View.GONE);
            } else {
                viewHolder.ivDeleteFolder.setVisibility(View.VISIBLE);
                viewHolder.ivEditFolder.setVisibility(View.VISIBLE);
            }

            viewHolder.tvHistoryTypeName.setText(type.getName());

            // A recycled holder that last showed another folder starts collapsed, so it shows
            // neither that folder's words nor its links.
            if (!type.getId().equals(viewHolder.itemView.getTag())) {
                // The tag records which folder id this view last showed. Rebinding the same
                // folder, as after notifyDataSetChanged, therefore keeps its expanded state.
                viewHolder.itemView.setTag(type.getId());
                viewHolder.rvHistory.setVisibility(View.GONE);
                viewHolder.tvViewAll.setVisibility(View.GONE);
                viewHolder.tvViewLesson.setVisibility(View.GONE);
                viewHolder.ivCollapse.setImageResource(R.drawable.icn_expand);
            }

            viewHolder.ivDeleteFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.setAnimation(mContext, viewHolder.ivDeleteFolder);

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Deletes from the database first, then drops the row at the
                                    // position that was captured when this row was bound.
                                    mydb.deleteType(type.getId());
                                    mDataModels.remove(position);

                                    // Rebinding every row gives each click listener a fresh
                                    // position once later rows have shifted up.
                                    notifyDataSetChanged();
                                    if (listener != null) {
                                        // The listener receives the same captured position that
                                        // was just removed.
                                        listener.onDelete(position);
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    deleteDialog = builder.setMessage(mContext.getResources().getString(R.string.history_confirm_delete))
                            .setPositiveButton(mContext.getResources().getString(R.string.label_yes), dialogClickListener)
                            .setNegativeButton(mContext.getResources().getString(R.string.label_no), dialogClickListener)
                            .show();
                }
            });

            viewHolder.ivEditFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.setAnimation(mContext, viewHolder.ivEditFolder);

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    // Requires mContext to be an Activity, because any other Context makes this
                    // cast throw. The content view serves only as the inflation parent, since
                    // attachToRoot is false.
                    ViewGroup viewGroup = ((Activity) mContext).findViewById(android.R.id.content);
                    final View dialogView = LayoutInflater.from(mContext).inflate(R.layout.update_folder_dialog, viewGroup, false);
                    builder.setView(dialogView);
                    editDialog = builder.create();
                    // A transparent window background leaves only the dialog layout's own drawing
                    // visible.
                    editDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    editDialog.show();

                    final TextView cancelButton = dialogView.findViewById(R.id.btn_cancel);
                    TextView updateButton = dialogView.findViewById(R.id.btn_update_folder);
                    final EditText edtFolderName = dialogView.findViewById(R.id.edt_folder_name);

                    // Prefills the field with the current name so the user edits it rather than
                    // retyping it.
                    edtFolderName.setText(type.getName());

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            editDialog.dismiss();
                        }
                    });
                    updateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only an exactly empty name is rejected, and the dialog then stays
                            // open. A name made only of spaces is saved as it is.
                            if(!"".contentEquals(edtFolderName.getText().toString())) {
                                mydb.updateType(type.getId(), edtFolderName.getText().toString());
                                // The model object is updated too, so the rebind shows the new
                                // name without reloading the list from the database.
                                type.setName(edtFolderName.getText().toString());

                                notifyDataSetChanged();

                                editDialog.dismiss();
                            }
                        }
                    });
                }
            });

            // The word count is queried on every bind, so it is current whenever the row is
            // redrawn.
            viewHolder.tvHistoryTypeCount.setText(String.format(mContext.getString(R.string.history_count_word), mydb.countByType(type.getId())));

            viewHolder.ivCollapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The expanded state is read from the nested list's visibility rather than
                    // stored in a separate flag.
                    if(viewHolder.rvHistory.getVisibility() == View.GONE) {
                        viewHolder.ivCollapse.setImageResource(R.drawable.icn_collapse);
                        viewHolder.rvHistory.setVisibility(View.VISIBLE);
                        // Entries are fetched afresh on each expand, so collapsing and expanding
                        // picks up changes made elsewhere.
                        final ArrayList<TSHistory> recentHistories = mydb.getRecentHistoriesByType("", type.getId(), 0, 10);

                        // The child adapter gets its own list, separate from the one the query
                        // returned.
                        ArrayList<TSHistory> childHistories = new ArrayList<>();
                        childHistories.addAll(recentHistories);
                        final RecyclerViewMinHistoryAdapter historyAdapter = new RecyclerViewMinHistoryAdapter(mContext, childHistories);
                        // A deletion inside the nested list is handled by the child adapter; this
                        // row's count text only changes on its next bind.
                        historyAdapter.addListener(new RecyclerViewMinHistoryAdapter.OnDeleteClickListener() {
                            @Override
                            public void onDelete(int position) {
                                historyAdapter.deleteHistory(position);
                            }
                        });
                        viewHolder.rvHistory.setLayoutManager(new LinearLayoutManager(mContext));
                        viewHolder.tvViewAll.setVisibility(View.VISIBLE);
                        viewHolder.tvViewAll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Utils.setAnimation(mContext, viewHolder.tvViewAll);

                                Intent yourWordsIntent = new Intent(mContext, YourWordsActivity.class);
                                // NEW_TASK lets startActivity work from a Context that is not an
                                // Activity. CLEAR_TOP closes any activities stacked above an
                                // existing instance of the target.
                                yourWordsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                yourWordsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                yourWordsIntent.putExtra(Constants.HISTORY_TYPE, type.getId());
                                mContext.startActivity(yourWordsIntent);
                            }
                        });

                        viewHolder.tvViewLesson.setVisibility(View.VISIBLE);
                        viewHolder.tvViewLesson.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Utils.setAnimation(mContext, viewHolder.tvViewLesson);

                                Intent intent = new Intent(mContext, LessonDetailActivity.class);
                                // The lesson screen also receives the folder name, read at click
                                // time so that a rename is included.
                                intent.putExtra(Constants.HISTORY_TYPE, type.getId());
                                intent.putExtra(Constants.TYPE_NAME, type.getName());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            }
                        });
                        // The adapter is attached last, after the links under the list have been
                        // wired.
                        viewHolder.rvHistory.setAdapter(historyAdapter);
                    } else {
                        // Collapsing only hides the views; the nested adapter stays attached until
                        // the next expand replaces it.
                        viewHolder.rvHistory.setVisibility(View.GONE);
                        viewHolder.tvViewAll.setVisibility(View.GONE);
                        viewHolder.tvViewLesson.setVisibility(View.GONE);
                        viewHolder.ivCollapse.setImageResource(R.drawable.icn_expand);
                    }
                }
            });

            // Tapping the name opens the same full word list as the view-all link, but without the
            // tap animation and without needing the row expanded.
            viewHolder.tvHistoryTypeName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, YourWordsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Constants.HISTORY_TYPE, type.getId());
                    mContext.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is drawn.
        return mDataModels == null ? 0 : mDataModels.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry becomes a loading row; any other entry becomes a folder row.
        return mDataModels.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Row used for a null entry; it only shows the progress layout.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
        }

    }

    /**
     * Looks up the row's child views once per inflated layout, so binding does not search the view
     * tree again.
     */
    public static class HistoryTypeViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout historyTypeItem;
        public TextView tvHistoryTypeName;
        public ImageView ivDeleteFolder;
        public ImageView ivEditFolder;
        public ImageView ivCollapse;
        private RecyclerView rvHistory;
        public TextView tvHistoryTypeCount;
        private TextView tvViewAll;
        private TextView tvViewLesson;

        public HistoryTypeViewHolder(View itemView) {
            super(itemView);
            historyTypeItem = itemView.findViewById(R.id.historytype_item);
            tvHistoryTypeName = itemView.findViewById(R.id.historytype_name);
            ivDeleteFolder = itemView.findViewById(R.id.iv_delete_folder);
            ivEditFolder = itemView.findViewById(R.id.iv_edit_folder);
            tvHistoryTypeCount = itemView.findViewById(R.id.historytype_count);
            ivCollapse = itemView.findViewById(R.id.iv_folder_collapse);
            rvHistory = itemView.findViewById(R.id.history_list);
            tvViewAll = itemView.findViewById(R.id.tv_view_all);
            tvViewLesson = itemView.findViewById(R.id.tv_view_lesson);
        }

    }

    /**
     * Implemented by the host to react after a folder has left both the database and the list.
     */
    public interface OnDeleteClickListener {
        void onDelete(int position);
    }

    /**
     * The host calls this when its screen goes away, so that a dialog still on screen is dismissed
     * rather than left on a window that is closing.
     */
    public void onDestroy() {
        if(deleteDialog != null) {
            if(deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        }
        if(editDialog != null) {
            if(editDialog.isShowing()) {
                editDialog.dismiss();
            }
        }
    }

}
