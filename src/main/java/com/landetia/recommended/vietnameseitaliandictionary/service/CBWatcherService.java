/*
 * Runs a floating dictionary window that sits over other apps as a system overlay. onCreate
 * inflates the full panel and a minimized bubble, wires their buttons and drag handles, and shows
 * the panel with an initial empty search. onStartCommand keeps the service in the foreground with
 * a notification. Typing in the search box refills the results list through searchWord. The list
 * adapter holds this service as its WordDetailRefresher, whose viewDetail swaps the list for a
 * detail panel, records the word in history and loads a picture. The panel and the bubble share
 * the params object and the drag-origin fields, so where the bubble is dropped decides where the
 * panel reopens.
 */
package com.landetia.recommended.vietnameseitaliandictionary.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.RippleBackground;
import com.landetia.recommended.vietnameseitaliandictionary.activity.DictionaryActivity;
import com.landetia.recommended.vietnameseitaliandictionary.adapter.WordDetailRefresher;
import com.landetia.recommended.vietnameseitaliandictionary.adapter.WordsInstantAdapter;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.util.QDictions;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;
import com.landetia.recommended.vietnameseitaliandictionary.view.WordDetailItemView;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class CBWatcherService extends android.app.Service implements WordDetailRefresher {
    /**
     * Channel id passed to both notification builders; on API 26 and later the channel is created
     * under this id before the notification is built.
     */
    private static String CHANNEL_ID = "CBDictionaryChannel";
    /**
     * One id serves as the startForeground id on API 26+ and as the notify/cancel id below that,
     * so onStartCommand and onDestroy must agree on it.
     */
    public static int FOREGROUND_ID = 1338;
    private static int NOTIFY_ID = 1337;
    /**
     * Backing list of the adapter; searchWord clears and refills this same object, so the adapter
     * never needs a new list.
     */
    ArrayList<Word> dataModels;
    QDictions dictions;
    private View expandedView;
    private Bitmap inBitmap;
    private ImageView ivGoogleImage;
    private ImageView ivMinimize;
    private ImageView ivPictureCollapse;
    WordsInstantAdapter lAdapter;
    private LinearLayout llWordDetail;
    private View mFloatingView;
    ListView mListView;
    private View mMinimizedView;
    private SearchView mSearchView;
    private DBHelper mydb;
    /**
     * Layout used when the panel is first added, when the bubble is added and when the panel is
     * re-added from the bubble; dragging the bubble rewrites its x and y.
     */
    private WindowManager.LayoutParams params;
    /**
     * Same size and position as params, but not focusable, with outside touches reported and no
     * screen-edge limits.
     */
    private WindowManager.LayoutParams paramsNotFocus;
    private ScrollView svWordDetail;
    private TextView tvGoogleCopyright;
    private TextView tvPictureDict;
    TextToSpeech ttsp;
    private WindowManager mWindowManager = null;
    /**
     * Panel width recorded after each reopen from the bubble; it stays 0 until the first reopen,
     * which onMinimizedWidgetClick treats as "not measured yet".
     */
    private int floatWidth;
    /**
     * Display size in pixels, filled once in onCreate and used as the bound for clamping and
     * sliding the overlay.
     */
    private Point szWindow = new Point();
    private boolean isLeft = false;
    private boolean openDictionaryDashboard = false;
    private String TTMA_SEARCH_URI = "http://dictionary-images.example/api/v1/search?q=";
    /**
     * Raw touch point and window position at ACTION_DOWN, shared by both touch listeners; later
     * events of a gesture measure their offsets from these.
     */
    private int x_init_cord, y_init_cord, x_init_margin, y_init_margin;

    public CBWatcherService() {
    }

    /**
     * Hides the results list, clears the detail panel and adds one WordDetailItemView for each
     * entry the lookup returns for the matched text. It then saves the word to history with the
     * current time and starts an asynchronous picture load. Clearing first keeps a previous word's
     * entries from staying on screen; the rising index keeps the views in lookup order.
     */
    @Override
    public void viewDetail(Word word) {
        mListView.setVisibility(View.GONE);
        svWordDetail.setVisibility(View.VISIBLE);
        llWordDetail.removeAllViews();
        // Translate
        int index = 0;
        for (Word match : dictions.lookupRawWordInDicts(word.getMatched())) {
            WordDetailItemView wordDetail = new WordDetailItemView(this, null, ttsp);
            wordDetail.init(match, false);
            llWordDetail.addView(wordDetail, index);
            index++;
        }
        //update history
        mydb.insertOrUpdateHistory(
                word.getDictName(),
                word.getMatched(),
                word.getContent(),
                "",
                "",
                new Date().getTime(),
                word.getType(),
                word.getDefinition(),
                word.getPronunciation(),
				word.getSameTypeSequence()
                );
        //find image

        RequestOptions requestOptions = new RequestOptions().centerCrop()
                .placeholder(R.drawable.icn_imageunavailable)
                .error(R.drawable.icn_imageunavailable);

        try {

            // The matched text is URL-encoded before it is appended to the query, so "ice cream"
            // becomes "ice+cream". UTF-8 is a charset every Java runtime must support, so the
            // catch below is not expected to run.
            Uri uri = Uri.parse(TTMA_SEARCH_URI + URLEncoder.encode(word.getMatched(), "UTF-8"));
            // Glide loads off the main thread and sets the result on ivGoogleImage; requestOptions
            // shows the same unavailable icon while loading and on failure.
            Glide.with(this)
                    .load(uri)
                    .apply(requestOptions)
                    .listener(new RequestListener<Drawable>() {
                        // Returning false tells Glide the listener did not handle the result, so
                        // Glide still puts the drawable into the target.
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // An animated image comes as another kind of drawable; Glide shows it as it is.
                            if (!(resource instanceof BitmapDrawable)) return false;
                            Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            return false;
                        }

                        // Returning false lets Glide show the error drawable set in
                        // requestOptions.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(ivGoogleImage);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // These are re-set on every viewDetail call; setOnClickListener replaces the previous
        // listener, so the toggles do not stack.
        tvPictureDict.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePictureDict();
            }
        });
        ivPictureCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePictureDict();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw null;
    }

    /**
     * The status in onInit is ignored. This one instance is passed to every WordDetailItemView and
     * shut down in onDestroy.
     */
    private void initTextToSpeech() {
        ttsp = new TextToSpeech(this.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
            }
        });
    }

    private void togglePictureDict() {
        if (ivGoogleImage.getVisibility() == View.GONE) {
            tvGoogleCopyright.setVisibility(View.VISIBLE);
            ivGoogleImage.setVisibility(View.VISIBLE);
            ivPictureCollapse.setImageResource(R.drawable.ic_show);
        } else {
            tvGoogleCopyright.setVisibility(View.GONE);
            ivGoogleImage.setVisibility(View.GONE);
            ivPictureCollapse.setImageResource(R.drawable.icn_expand);
        }
    }

    /**
     * The order matters: views are looked up before listeners use them, the display size is read
     * before the panel is added, and the adapter exists before the final searchWord call fills it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mydb = new DBHelper(this);
        initTextToSpeech();
        dictions = new QDictions(this);
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_dictionary_service, null);
        mMinimizedView = LayoutInflater.from(this).inflate(R.layout.layout_minimized_service, null);
        expandedView = mFloatingView.findViewById(R.id.expanded_container);
        mSearchView = mFloatingView.findViewById(R.id.mSearchView);
        mSearchView.setQueryHint(getString(R.string.search_hint_text));
        mListView = mFloatingView.findViewById(R.id.word_list);
        ivMinimize = mFloatingView.findViewById(R.id.iv_minimize);
        svWordDetail = mFloatingView.findViewById(R.id.sv_word_detail);
        llWordDetail = mFloatingView.findViewById(R.id.ll_word_detail);
        ivGoogleImage = mFloatingView.findViewById(R.id.img_result_picture);
        tvPictureDict = mFloatingView.findViewById(R.id.picture_dict_title);
        tvGoogleCopyright = mFloatingView.findViewById(R.id.google_copyright);
        ivPictureCollapse = mFloatingView.findViewById(R.id.iv_picture_collapse);

        // API 26 and later only accept TYPE_APPLICATION_OVERLAY for app overlays; older versions
        // use TYPE_PHONE.
        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // FLAG_NOT_TOUCH_MODAL passes touches outside the panel to the windows behind it, while
        // the panel stays focusable so the search box can take keyboard input.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        paramsNotFocus = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        //Specify the view position
        params.gravity = Gravity.TOP | Gravity.LEFT;        //Initially view will be added to top-left corner
        params.x = 0;
        // With TOP|LEFT gravity, x 0 is the left screen edge and y is an offset from the top,
        // taken from a dimension resource.
        params.y = getResources().getDimensionPixelSize(R.dimen.dict_service_margin_top);
        paramsNotFocus.gravity = Gravity.TOP | Gravity.LEFT;        //Initially view will be added to top-left corner
        paramsNotFocus.x = 0;
        paramsNotFocus.y = getResources().getDimensionPixelSize(R.dimen.dict_service_margin_top);
        //Add the view to the window
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // This needs mWindowManager, so it must come after the getSystemService call.
        getWindowManagerDefaultDisplay();
        // Only the full panel is shown at start; the bubble is added later by the minimize button.
        mWindowManager.addView(mFloatingView, params);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change returns to the results view and reruns the search, so the list
                // always matches the box.
                mListView.setVisibility(View.VISIBLE);
                svWordDetail.setVisibility(View.GONE);
                searchWord(newText);
                return false;
            }
        });
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListView.setVisibility(View.VISIBLE);
                svWordDetail.setVisibility(View.GONE);
            }
        });
        // Declared final because the click listener below captures it.
        final ImageView closeButton = mFloatingView.findViewById(R.id.close_button);

        dataModels = new ArrayList<>();
        lAdapter = new WordsInstantAdapter(this, dataModels);
        // The adapter is handed this service as its refresher, the WordDetailRefresher whose
        // viewDetail fills the detail panel.
        lAdapter.refresher = this;
        mListView.setAdapter(lAdapter);

        //Set the close button
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The getParent check below avoids removeView on a view that is not attached,
                // which WindowManager rejects with an exception. stopSelf then leads to onDestroy,
                // which removes the bubble if it is showing.
                Utils.setAnimation(getApplicationContext(), closeButton);
                RippleBackground rippleBackground = mMinimizedView.findViewById(R.id.content);
                rippleBackground.stopRippleAnimation();
                openDictionaryDashboard = false;
                //close the service and remove view from the view hierarchy
                if (mFloatingView.getParent() != null)
                    mWindowManager.removeView(mFloatingView);
                stopSelf();
            }
        });

        // Minimize
        ivMinimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the panel for the bubble. The bubble reuses params, so it appears at the
                // panel's initial or last reopened position.
                Utils.setAnimation(getApplicationContext(), ivMinimize);
                RippleBackground rippleBackground = mMinimizedView.findViewById(R.id.content);
                rippleBackground.startRippleAnimation();
                if (mFloatingView.getParent() != null)
                    mWindowManager.removeView(mFloatingView);
                mWindowManager.addView(mMinimizedView, params);
            }
        });
        // The panel moves by its iv_move handle and the bubble by its collapsed_iv image.
        implementTouchListenerToFloatingWidgetView();
        implementTouchListenerToMinimizedView();
        // Fills the list at start with whatever findRaw returns for empty text.
        searchWord("");
    }

    /**
     * API 13 and later fill szWindow through getSize; older versions read width and height
     * separately.
     */
    private void getWindowManagerDefaultDisplay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            mWindowManager.getDefaultDisplay().getSize(szWindow);
        else {
            int w = mWindowManager.getDefaultDisplay().getWidth();
            int h = mWindowManager.getDefaultDisplay().getHeight();
            szWindow.set(w, h);
        }
    }

    /**
     * Lets the bubble be dragged or tapped. A tap reopens the panel; a drag moves the bubble by
     * rewriting params.
     */
    private void implementTouchListenerToMinimizedView() {
        mMinimizedView.findViewById(R.id.collapsed_iv).setOnTouchListener(new View.OnTouchListener() {
            private float initialTouchX;
            private float initialTouchY;
            private int initialX;
            private int initialY;
            long time_start = 0, time_end = 0;
            boolean isLongClick = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int Xdiff, Ydiff;
                int X = (int) event.getRawX();
                int Y = (int) event.getRawY();

                switch (event.getAction()) {
                    // Returning true here is needed so the view keeps receiving the MOVE and UP
                    // events of this gesture.
                    case MotionEvent.ACTION_DOWN:
                        time_start = System.currentTimeMillis();
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        x_init_cord = X;
                        y_init_cord = Y;
                        return true;
                    case MotionEvent.ACTION_UP:
                        isLongClick = false;
                        expandedView.setVisibility(View.VISIBLE);
                        Xdiff = X - x_init_cord;
                        Ydiff = Y - y_init_cord;
                        // A tap must move less than 5 px on each axis and last under 300 ms. Down
                        // at (100,300), up at (103,302) after 200 ms gives diffs 3 and 2, so the
                        // panel reopens; the same moves after 400 ms do not.
                        if (Math.abs(Xdiff) < 5 && Math.abs(Ydiff) < 5) {
                            time_end = System.currentTimeMillis();
                            if ((time_end - time_start) < 300) {
                                onMinimizedWidgetClick();
                            }
                        }
                        return true;
                    // The new position is the start position plus the finger's travel. With params
                    // (0,200) at down, a touch moving from (100,300) to (160,340) puts params at
                    // (60,240).
                    case MotionEvent.ACTION_MOVE:
                        //Calculate the X and Y coordinates of the view.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        //Update the layout with new X & Y coordinate

                        mWindowManager.updateViewLayout(mMinimizedView, params);
                        return true;
                }
                // Other actions, such as cancel, are not consumed.
                return false;
            }
        });
    }

    /**
     * On UP only the vertical position is clamped, so the panel cannot sit above the screen top or
     * run below the bottom, after allowing for an estimated status bar; the horizontal position
     * stays where it is dropped.
     */
    private void implementTouchListenerToFloatingWidgetView() {
        mFloatingView.findViewById(R.id.iv_move).setOnTouchListener(new View.OnTouchListener() {
            long time_start = 0, time_end = 0;
            boolean isLongClick = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mFloatingView.getLayoutParams();
                int X = (int) event.getRawX();
                int Y = (int) event.getRawY();
                int Xdiff, Ydiff;
                switch (event.getAction()) {
                    // The window position is read from the panel's current layout params, so a
                    // drag starts from wherever the panel is.
                    case MotionEvent.ACTION_DOWN:
                        time_start = System.currentTimeMillis();
                        x_init_cord = X;
                        y_init_cord = Y;
                        x_init_margin = layoutParams.x;
                        y_init_margin = layoutParams.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Xdiff = (X - x_init_cord);
                        Ydiff = (Y - y_init_cord);
                        layoutParams.x = x_init_margin + Xdiff;
                        layoutParams.y = y_init_margin + Ydiff;
                        mWindowManager.updateViewLayout(mFloatingView, layoutParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        isLongClick = false;
                        Xdiff = (X - x_init_cord);
                        Ydiff = (Y - y_init_cord);
                        int topY = y_init_margin + Ydiff;
                        if (topY < 0) {
                            topY = 0;
                        } else {
                            int statusBarHeight = getStatusBarHeight();
                            // With a screen height of 1920, a panel height of 800, a status bar of
                            // 63 and a topY of 1200, the sum 2063 exceeds 1920, so topY becomes
                            // 1920 - 863 = 1057.
                            if (topY + mFloatingView.getHeight() + statusBarHeight > szWindow.y) {
                                topY = szWindow.y - (mFloatingView.getHeight() + statusBarHeight);
                            }
                        }
                        layoutParams.y = topY;
                        mWindowManager.updateViewLayout(mFloatingView, layoutParams);
                        break;
                    // Actions other than down, move and up return false, so they are not consumed.
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * A 500 ms CountDownTimer ticks every 5 ms and sets x from the elapsed time; onFinish pins the
     * panel to the left edge.
     */
    private void moveToLeft(final int current_x_cord) {
        final int x = szWindow.x;
        new CountDownTimer(500, 5) {
            WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) mFloatingView.getLayoutParams();

            public void onTick(long t) {
                // t is the time left, so step counts the elapsed 5 ms ticks; at t = 450, step is
                // 10, and a current_x_cord of 3 gives x = -(3 * 3 * 10) = -90.
                long step = (500 - t) / 5;
                mParams.x = 0 - (int) (current_x_cord * current_x_cord * step);
                mWindowManager.updateViewLayout(mFloatingView, mParams);
            }

            public void onFinish() {
                mParams.x = 0;
                mWindowManager.updateViewLayout(mFloatingView, mParams);
            }
        }.start();
    }

    /**
     * Works like moveToLeft, but the offset is measured from the right edge, and onFinish pins the
     * panel's right edge to the screen width.
     */
    private void moveToRight(final int current_x_cord) {
        new CountDownTimer(500, 5) {
            WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) mFloatingView.getLayoutParams();

            public void onTick(long t) {
                long step = (500 - t) / 5;
                // With a screen width of 1080, a view width of 600, a current_x_cord of 2 and a
                // step of 10, x = 1080 + 40 - 600 = 520; onFinish then sets 480.
                mParams.x = (int) (szWindow.x + (current_x_cord * current_x_cord * step) - mFloatingView.getWidth());
                mWindowManager.updateViewLayout(mFloatingView, mParams);
            }

            public void onFinish() {
                mParams.x = szWindow.x - mFloatingView.getWidth();
                mWindowManager.updateViewLayout(mFloatingView, mParams);
            }
        }.start();
    }


    /**
     * Replaces the bubble with the panel at the bubble's last position, which params carries. Only
     * the bubble's tap path calls this, so the bubble is attached when it is removed.
     */
    private void onMinimizedWidgetClick() {
        // process click
        expandedView.setVisibility(View.VISIBLE);
        mWindowManager.removeView(mMinimizedView);
        // On the first reopen no width has been recorded, so the panel goes back to the left edge
        // instead of being clamped.
        if (floatWidth == 0) { // not init floatWidth
            params.x = 0;
        } else {
            // With a screen width of 1080, a floatWidth of 700 and x at 500, the panel would end
            // at 1200, so x becomes 1080 minus the panel's width, 380 if the width is unchanged;
            // the vertical position is left as is.
            if (params.x + floatWidth > szWindow.x) {
                params.x = szWindow.x - mFloatingView.getWidth();
            }
        }
        mWindowManager.addView(mFloatingView, params);
        // The width is recorded here so the next reopen can clamp against it.
        floatWidth = mFloatingView.getWidth();
    }

    /**
     * Estimates the status bar as 25 dp converted to pixels and rounded up: a density of 2.75
     * gives ceil(68.75) = 69.
     */
    private int getStatusBarHeight() {
        return (int) Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Releases the speech engine and, on API versions below 26, removes the posted notification.
     * It then detaches whichever views are still attached, each checked with getParent so
     * removeView is never called on a detached view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ttsp.shutdown();
        // Below API 26 the notification was posted, not tied to the service by startForeground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            NotificationManagerCompat.from(this).cancel(FOREGROUND_ID);
        if (mFloatingView != null) {
            if (mFloatingView.getParent() != null)
                mWindowManager.removeView(mFloatingView);
        }
        if (mMinimizedView != null) {
            if (mMinimizedView.getParent() != null)
                mWindowManager.removeView(mMinimizedView);
        }
    }

    /**
     * Each start posts the notification again with the same id, which replaces the earlier one
     * rather than adding another; START_STICKY asks the system to recreate the service if it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Sdk >= 26
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the notification is tied to the service as a foreground service; below
            // that it is only posted, which is why onDestroy cancels it there.
            startForeground(FOREGROUND_ID, buildForegroundNotification(getString(R.string.foreground_content)));
        } else {
            NotificationManagerCompat.from(this).notify(FOREGROUND_ID,buildForegroundNotification(getString(R.string.foreground_content)));
        }
        return START_STICKY;
    }

    /**
     * Builds the notification whose tap opens DictionaryActivity. On API 26+ it makes sure the
     * channel exists and uses the framework builder with that channel. Older versions use the
     * compat builder with an ongoing flag and an explicit priority instead.
     */
    private Notification buildForegroundNotification(String input) {

        NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(getApplicationContext(), DictionaryActivity.class);
        // NEW_TASK is required when an activity is started from a non-activity context; CLEAR_TOP
        // reuses an existing DictionaryActivity by clearing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
        // Creating a channel whose id already exists does not reset its user-visible settings, so
        // running this on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "CBDictonary Channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Dictionary channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds, starting with a pause.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(false);
            notifyManager.createNotificationChannel(notificationChannel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
            builder.setContentTitle(getString(R.string.foreground_title))
                    .setContentText(input)
                    .setSmallIcon(R.mipmap.notification)
                    .setLargeIcon(bitmap)
                    .setTicker(getString(R.string.foreground_ticker))
                    .setContentIntent(pendingIntent)
                    .setShowWhen(true);

            return builder.build();
        } else {
            // Before API 26 there is no channel, so priority decides prominence, and setOngoing
            // keeps the posted notification from being swiped away.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setOngoing(true)
                    .setContentTitle(getString(R.string.foreground_title))
                    .setContentText(input)
                    .setSmallIcon(R.mipmap.notification)
                    .setLargeIcon(bitmap)
                    .setTicker(getString(R.string.foreground_ticker))
                    .setContentIntent(pendingIntent)
                    .setShowWhen(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            return builder.build();
        }
    }

    /**
     * Runs the dictionary search for the typed text and shows the matches in the list.
     */
    public void searchWord(String value) {
        // Every result is tagged with the star icon and the history type before it is shown.
        Word[] words = dictions.findRaw(value);
        for (int i = 0; i < words.length; i++) {
            words[i].setImageSource(R.drawable.icn_star);
            words[i].setType(DBHelper.DB_HISTORY_TYPE);
        }
        // The list is refilled in place and notifyDataSetChanged redraws it; empty text still runs
        // a search, as the call at the end of onCreate relies on.
        dataModels.clear();
        dataModels.addAll(Arrays.asList(words));
        lAdapter.notifyDataSetChanged();
    }
}
