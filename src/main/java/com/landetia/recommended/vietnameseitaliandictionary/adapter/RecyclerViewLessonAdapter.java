/*
 * Lists lessons, one per HistoryType, with the title and a definition count queried from DBHelper
 * on each bind, while null entries show a loading row. Tapping a row opens the lesson detail
 * screen with the folder id and name. An overflow icon, hidden for the built-in history and
 * favorite types, opens a popup that either starts the update screen or asks to confirm a delete.
 * A confirmed delete removes the folder from the database and then from the shared list. The popup
 * and the dialog are kept in fields so that onDestroy can close them.
 */
package com.landetia.recommended.vietnameseitaliandictionary.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.activity.LessonDetailActivity;
import com.landetia.recommended.vietnameseitaliandictionary.activity.UpdateLessonActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.HistoryType;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;

import java.util.ArrayList;

public class RecyclerViewLessonAdapter extends RecyclerView.Adapter {
    /**
     * The caller's list, kept by reference, so a confirmed delete also removes the entry from the
     * caller's copy.
     */
    private ArrayList<HistoryType> mDataModels;
    private Context mContext;
    private DBHelper mydb;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * The last confirm dialog and popup, kept only so that onDestroy can close whichever is still
     * open.
     */
    private AlertDialog deleteDialog;
    private PopupMenu popup;

    public RecyclerViewLessonAdapter(Context mContext, ArrayList<HistoryType> mDataModels) {
        this.mContext = mContext;
        this.mDataModels = mDataModels;
        mydb = new DBHelper(mContext);
    }

    /**
     * A view type of 0 inflates a lesson row, and any other value inflates the loading row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_lesson_item, parent, false);
            return new LessonViewHolder(view);
        }
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
        return new LoadingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only lesson rows are filled; loading rows stay as inflated.
        if (holder instanceof LessonViewHolder) {
            final LessonViewHolder viewHolder = (LessonViewHolder) holder;
            final HistoryType type = mDataModels.get(position);
            // The description formats the per-bind database count into the definition-count
            // string.
            viewHolder.tvLessonDesc.setText(String.format(mContext.getString(R.string.learning_title_definition), mydb.countByType(type.getId())));
            viewHolder.tvLessonTitle.setText(type.getName());

            // Tapping anywhere on the row opens the lesson detail screen for this folder's id and
            // name.
            viewHolder.lessonItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.setAnimation(mContext, viewHolder.lessonItem);

                    Intent intent = new Intent(mContext, LessonDetailActivity.class);
                    intent.putExtra(Constants.HISTORY_TYPE, type.getId());
                    intent.putExtra(Constants.TYPE_NAME, type.getName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });

            viewHolder.ivMoreActions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A new popup is built on every tap and stored in the field, replacing the
                    // previous one.
                    Utils.setAnimation(mContext, viewHolder.ivMoreActions);
                    //creating a popup menu
                    popup = new PopupMenu(mContext, v);
                    //inflating menu from xml resource
                    popup.getMenuInflater().inflate(R.menu.menu_context_lesson, popup.getMenu());
                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Menu item ids decide the action; returning true marks the click as
                            // handled.
                            switch (item.getItemId()) {
                                case R.id.action_edit:
                                    // Edit passes only the folder id, so the update screen works
                                    // from that id alone.
                                    Intent intent = new Intent(mContext, UpdateLessonActivity.class);
                                    intent.putExtra(Constants.HISTORY_TYPE, type.getId());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(intent);
                                    return true;
                                case R.id.action_delete:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    // The confirm message names the lesson so the user can see
                                    // which one goes.
                                    deleteDialog = builder.setMessage(String.format(mContext.getString(R.string.remove_lesson), type.getName()))
                                        .setPositiveButton(mContext.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                mydb.deleteType(type.getId());
                                                // Removes the entry by object rather than by
                                                // position, so it hits the right entry even if rows
                                                // have shifted since this one was bound.
                                                mDataModels.remove(type);

                                                notifyDataSetChanged();
                                            }
                                        })
                                        .setNegativeButton(mContext.getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Cancel only closes the dialog, leaving the
                                                // database and the list unchanged.
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .show();
                                    return true;
                                default:
                                    // Any other menu item is left unhandled, so other handlers may
                                    // see it.
                                    return false;
                            }
                        }
                    });
                    //displaying the popup
                    popup.show();
                }
            });

            // Set on every bind because a reused holder may still carry the previous row's
            // visibility.
            if(type.getId() == DBHelper.DB_HISTORY_TYPE || type.getId() == DBHelper.DB_FAVORITE_TYPE) {
                viewHolder.ivMoreActions.setVisibility(View.GONE);
            } else {
                viewHolder.ivMoreActions.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mDataModels == null ? 0 : mDataModels.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry becomes a loading row; any other entry becomes a lesson row.
        return mDataModels.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Row used for null entries; it only shows the progress layout.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
        }

    }

    /**
     * Finds the row's child views once per inflated layout.
     */
    public static class LessonViewHolder extends RecyclerView.ViewHolder {
        public TextView tvLessonTitle;
        public TextView tvLessonDesc;
        public LinearLayout lessonItem;
        private ImageView ivMoreActions;
        /**
         * Holds the same view that was passed to super; inside this class it hides the inherited
         * itemView field.
         */
        private View itemView;

        public LessonViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            lessonItem = itemView.findViewById(R.id.lesson_item);
            tvLessonTitle = itemView.findViewById(R.id.lesson_title);
            tvLessonDesc = itemView.findViewById(R.id.lesson_description);
            ivMoreActions = itemView.findViewById(R.id.iv_more_actions);

        }
    }

    /**
     * Call from the host's teardown. The popup is dismissed whenever one exists, and the dialog
     * only while it is still showing.
     */
    public void onDestroy() {
        if(popup != null) {
            popup.dismiss();
        }
        if(deleteDialog != null) {
            if(deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        }
    }
}
