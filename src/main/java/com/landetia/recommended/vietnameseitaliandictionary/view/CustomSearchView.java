/*
 * Restyles the platform SearchView by finding its internal child views through framework ids
 * looked up by name at runtime. Only the two-argument constructor runs init; the one-argument
 * constructor keeps the default look. init limits the width to the screen width minus a dimension
 * offset, hides the built-in magnifier, resizes and replaces the close button, and tints the
 * search button. It also sets a cursor drawable through reflection and builds a hint that begins
 * with an inline search icon.
 */
package com.landetia.recommended.vietnameseitaliandictionary.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.landetia.recommended.vietnameseitaliandictionary.R;

import java.lang.reflect.Field;

public class CustomSearchView extends SearchView {
    private Context mContext;

    public CustomSearchView(Context context) {
        super(context);
        mContext = context;
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Width in pixels from the current display metrics, so it follows the orientation at the time
     * of the call.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private void init() {
        // For example, a 1080 px wide screen with an offset that resolves to 96 px gives a maximum
        // width of 984 px.
        int width = getScreenWidth(mContext) - (int) getResources().getDimension(R.dimen.offset_search_box);
        this.setMaxWidth(width);
        // The internal child ids are not in the public R class, so they are resolved from full
        // "android:id/name" strings with null type and package arguments.
        int searchSrcTextId = mContext.getResources().getIdentifier("android:id/search_src_text", null, null);
        int closeButtonId = mContext.getResources().getIdentifier("android:id/search_close_btn", null, null);
        int searchPlateId = mContext.getResources().getIdentifier("android:id/search_plate", null, null);
        int editId = mContext.getResources().getIdentifier("android:id/search_edit_frame", null, null);
        int searchIconId = mContext.getResources().getIdentifier("android:id/search_button", null, null);
        int searchIconOriginId = mContext.getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView searchIcon = this.findViewById(searchIconOriginId);

        View searchPlate = this.findViewById(searchPlateId);
        LinearLayout edit = findViewById(editId);
        ImageView closeButton = findViewById(closeButtonId);
        AutoCompleteTextView searchTxt = findViewById(searchSrcTextId);
        ImageView iconSearch = this.findViewById(searchIconId);
        iconSearch.setColorFilter(ContextCompat.getColor(mContext, R.color.search_icon));
        int iconWidth = (int) getResources().getDimension(R.dimen.close_icon_width);
        int iconHeight = (int) getResources().getDimension(R.dimen.search_icon_height);
        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(iconWidth, iconHeight);
        iconLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        closeButton.setLayoutParams(iconLayoutParams);
        closeButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.close));
        // Zero-size layout params together with GONE keep the built-in magnifier from taking
        // space; the hint's icon takes its place.
        LinearLayout.LayoutParams hiddenIconParams = new LinearLayout.LayoutParams(0, 0);
        searchIcon.setImageDrawable(null);
        searchIcon.setLayoutParams(hiddenIconParams);

        searchIcon.setVisibility(GONE);

        try {
            // mCursorDrawableRes is a private TextView field. If the lookup or assignment throws
            // one of the caught exceptions, the trace is printed and the default cursor stays.
            Field textViewDrawable = TextView.class.getDeclaredField("mCursorDrawableRes");
            textViewDrawable.setAccessible(true);
            textViewDrawable.set(searchTxt, R.drawable.cursor_search);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
        // Private IME options are passed to the input method as a hint; keyboards that read this
        // key hide their emoticon input.
        searchTxt.setPrivateImeOptions("disableEmoticonInput=true");

        // Suggestions start after one typed character.
        searchTxt.setThreshold(1);
        TextViewCompat.setTextAppearance(searchTxt, R.style.SearchViewApperance);
        searchTxt.setHintTextColor(ContextCompat.getColor(mContext, R.color.search_hint_color));
        searchTxt.setIncludeFontPadding(false);
        searchTxt.setEllipsize(TextUtils.TruncateAt.END);

        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_search);
        if (drawable != null) {
            // The icon size equals the text size in pixels, so a 42 px text size gives a 42×42
            // icon in line with the hint text.
            int iconSize = (int) searchTxt.getTextSize();
            drawable.setBounds(0, 0, iconSize, iconSize);
            drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.search_hint_color), PorterDuff.Mode.MULTIPLY);
        }
        // The first space is replaced by the search icon
        SpannableStringBuilder ssb = new SpannableStringBuilder("  ");
        ssb.append(getResources().getString(R.string.search_hint_text));
        // The span covers index 0 only; the second space stays as a gap between the icon and the
        // hint text.
        ssb.setSpan(new ImageSpan(drawable), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        searchTxt.setHint(ssb);
        // Both the edit frame and the plate are set to fill their parent, so the custom background
        // covers the whole width.
        edit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        searchPlate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // setBackground exists from API 16; older versions use the resource-based setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            searchPlate.setBackground(ContextCompat.getDrawable(mContext, R.drawable.searchview_custom));
        } else {
            searchPlate.setBackgroundResource(R.drawable.searchview_custom);
        }
    }
}
