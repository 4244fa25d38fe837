/*
 * Shows lesson flash cards in an image slider, each page a two-sided card with the word on the
 * front and its definition on the back. Tapping the card flips it with two animator sets owned by
 * the view holder, and a flag in the holder records which face is showing. A separate button opens
 * the memory card screen for that word. Items arrive through renewItems, addItem and deleteItem,
 * and each of these redraws the slider.
 */
package com.landetia.recommended.vietnameseitaliandictionary.adapter;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.activity.MemoryCardActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class SliderLessonAdapter extends SliderViewAdapter<SliderLessonAdapter.SliderAdapterLesson> {

    private Context context;

    private List<TSHistory> mSliderItems = new ArrayList<>();

    public SliderLessonAdapter(Context context) {
        this.context = context;
    }

    public void renewItems(List<TSHistory> sliderItems) {
        // Keeps the caller's list itself, so later addItem and deleteItem calls change that same
        // list.
        this.mSliderItems = sliderItems;
        notifyDataSetChanged();
    }

    public void deleteItem(int position) {
        // Position must lie within 0..getCount()-1, otherwise the list throws.
        this.mSliderItems.remove(position);
        notifyDataSetChanged();
    }

    public void addItem(TSHistory sliderItem) {
        this.mSliderItems.add(sliderItem);
        notifyDataSetChanged();
    }

    public TSHistory getItem(int adapterPosition) {
        return this.mSliderItems.get(adapterPosition);
    }

    @Override
    public SliderAdapterLesson onCreateViewHolder(ViewGroup parent) {
        return new SliderAdapterLesson(LayoutInflater.from(parent.getContext()).inflate(R.layout.flashcard_lesson_item, null));
    }

    @Override
    public void onBindViewHolder(final SliderAdapterLesson viewHolder, final int position) {

        final TSHistory sliderItem = mSliderItems.get(position);

        viewHolder.wordView.setText(sliderItem.getWord());

        // A stored definition is shown as is. Only when it is null is a meaning extracted from the
        // raw meaning text, and only for sequence types "m" and "h"; in every other case the
        // definition shown is empty.
        String sMeaning = "";
        if (sliderItem.getSameTypeSequence() != null && sliderItem.getWordMeaning() != null) {
            if ("m".contentEquals(sliderItem.getSameTypeSequence())) {
                sMeaning = Utils.getImportantMeaningSameTypeSequenceM(sliderItem.getWordMeaning());
            } else if ("h".contentEquals(sliderItem.getSameTypeSequence())) {
                sMeaning = Utils.getImportantMeaningSameTypeSequenceH(sliderItem.getWordMeaning());
            }
        }
        if (sliderItem.getDefinition() == null) {
            viewHolder.definitionView.setText(sMeaning);
        } else {
            viewHolder.definitionView.setText(sliderItem.getDefinition());
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show back card view, if back card view isn't visible.
                if (!viewHolder.mIsBackVisible) {
                    // The out animator always targets the face now showing and the in animator the
                    // hidden face, so the same two sets serve both flip directions.
                    viewHolder.mSetRightOut.setTarget(viewHolder.mCardFrontLayout);
                    viewHolder.mSetLeftIn.setTarget(viewHolder.mCardBackLayout);
                    viewHolder.mSetRightOut.start();
                    viewHolder.mSetLeftIn.start();
                    // The flag belongs to the view holder, not the item, so it stays with the
                    // holder when the slider binds it to another card.
                    viewHolder.mIsBackVisible = true;
                } else { // Show front card view, if back card view is visible.
                    viewHolder.mSetRightOut.setTarget(viewHolder.mCardBackLayout);
                    viewHolder.mSetLeftIn.setTarget(viewHolder.mCardFrontLayout);
                    viewHolder.mSetRightOut.start();
                    viewHolder.mSetLeftIn.start();
                    viewHolder.mIsBackVisible = false;
                }
            }
        });

        viewHolder.ivViewFullCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the memory card screen for this word, passing its history type and the
                // word itself as extras.
                Intent intent = new Intent(context, MemoryCardActivity.class);
                intent.putExtra(Constants.HISTORY_TYPE, sliderItem.getType());
                intent.putExtra(Constants.WORD, sliderItem.getWord());
                // CLEAR_TOP reuses an existing instance of that screen and removes any screens
                // above it; NEW_TASK allows the start from a context that is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getCount() {
        return mSliderItems.size();
    }

    /**
     * A non-static inner class, so its field initializers can read the adapter's context when they
     * load the animators.
     */
    class SliderAdapterLesson extends SliderViewAdapter.ViewHolder {

        View itemView;
        TextView wordView;
        TextView definitionView;

        private boolean mIsBackVisible = false;
        private View mCardFrontLayout;
        private View mCardBackLayout;
        private ImageView ivViewFullCard;
        /**
         * Field initializers run before the constructor body, so both animator sets exist when the
         * constructor sets their targets.
         */
        private AnimatorSet mSetRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.out_animation);
        private AnimatorSet mSetLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.in_animation);

        public SliderAdapterLesson(View itemView) {
            super(itemView);
            wordView = itemView.findViewById(R.id.word);
            definitionView = itemView.findViewById(R.id.definition);
            mCardFrontLayout = itemView.findViewById(R.id.card_front);
            mCardBackLayout = itemView.findViewById(R.id.card_back);
            ivViewFullCard = itemView.findViewById(R.id.iv_full_memory_card);
            this.itemView = itemView;

            changeCameraDistance();

            // The flag is still false at this point, so the second branch runs. It plays the out
            // animator on the back face and the in animator on the front face, leaving the card
            // front side up.
            if (mIsBackVisible) {
                mSetRightOut.setTarget(mCardFrontLayout);
                mSetLeftIn.setTarget(mCardBackLayout);
                mSetRightOut.start();
                mSetLeftIn.start();
            } else {
                mSetRightOut.setTarget(mCardBackLayout);
                mSetLeftIn.setTarget(mCardFrontLayout);
                mSetRightOut.start();
                mSetLeftIn.start();
            }
        }

        /**
         * A large camera distance keeps the flip's 3D rotation from distorting the card. Scaling
         * by density means that, for example, density 2.0 gives 2.0 × 8000 = 16000.
         */
        private void changeCameraDistance() {
            int distance = 8000;
            float scale = context.getResources().getDisplayMetrics().density * distance;
            mCardFrontLayout.setCameraDistance(scale);
            mCardBackLayout.setCameraDistance(scale);
        }
    }

}
