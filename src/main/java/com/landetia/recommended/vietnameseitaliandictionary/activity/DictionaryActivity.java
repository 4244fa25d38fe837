/*
 * Runs the dictionary home screen: a search bar backed by a word list, plus collapsible
 * recent-history, favourite flash-card and quick-translate sections. It also holds entry points
 * for voice input, camera and gallery OCR, a clipboard-watching translation service and other
 * screens. onCreate builds views and helpers in setupUI. onStart then either fills the screen from
 * the database or first extracts and loads the dictionaries on a background task whose UI-thread
 * callback fills it, and showHomeOrSearch picks between the home sections and the open search
 * list. Images pass through a cropper to an OCR task that uses the Play services text recognizer
 * when it covers every selected language and TessOCR otherwise, with missing TessOCR data
 * downloaded one file at a time; camera features spend rewarded points kept in UserConfig, and
 * section visibility saved there is re-applied by toggleUI.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.landetia.recommended.vietnameseitaliandictionary.FlashCardActivity;
import com.landetia.recommended.vietnameseitaliandictionary.MoreSettingsActivity;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.YourWordsActivity;
import com.landetia.recommended.vietnameseitaliandictionary.adapter.FlashCardRefresher;
import com.landetia.recommended.vietnameseitaliandictionary.adapter.SliderFlashCardAdapter;
import com.landetia.recommended.vietnameseitaliandictionary.adapter.WordsAdapter;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.ocr.TessOCR;
import com.landetia.recommended.vietnameseitaliandictionary.ocrreader.OcrCaptureActivity;
import com.landetia.recommended.vietnameseitaliandictionary.service.CBWatcherService;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.LocalStorage;
import com.landetia.recommended.vietnameseitaliandictionary.util.QDictions;
import com.landetia.recommended.vietnameseitaliandictionary.util.UIUtil;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;
import com.landetia.recommended.vietnameseitaliandictionary.util.ZipUtil;
import com.landetia.recommended.vietnameseitaliandictionary.view.WordListView;
import com.landetia.recommended.vietnameseitaliandictionary.view.WordRowItemView;
import com.smarteist.autoimageslider.SliderView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements FlashCardRefresher so that WordsAdapter and each WordRowItemView, which are handed
 * this activity as their refresher, can call refresh to reload the favourite flash-card slider.
 */
public class DictionaryActivity extends AppCompatActivity implements FlashCardRefresher {
    private String[] extraLanguages;
    /**
     * Authority passed to FileProvider.getUriForFile in createTakePictureIntent; it has to equal
     * the authority of a FileProvider the app declares, or getUriForFile throws
     * IllegalArgumentException.
     */
    public static final String APP_FILE_PROVIDER = "com.landetia.recommended.vietnameseitaliandictionary.fileprovider";
    private TextView tvFirstLanguage;
    private TextView tvSecondLanguage;
    private ImageView ivMaximized;
    private ImageView imgRotate;
    private ProgressBar pbTranslating;
    private BottomSheetDialog translatorDialog;
    private BottomSheetDialog cameraOptionDialog;
    private ImageView ivCloseTranslate;
    private ImageView ivOpenTranslate;
    private TextView tvCameraLookup;
    private TextView tvCapturePhoto;
    private TextView tvCancel;
    LinearLayout llMain;
    private WordListView wordListView;
    private MenuItem mSearch;
    private SearchView mSearchView;
    private String fromLanguage;
    private String toLanguage;
    private ImageView ivTranslate;
    private EditText edtSrc;
    private EditText edtDst;
    private TextView tvDestLangText;
    private TextView tvSourceLangText;
    private DrawerLayout mDrawerLayout;
    private ImageView flashCardHeaderView;
    private ProgressDialog dlgDownloadProgress;
    private UserConfig userConfig;
    private String[] googleSupportedLanguageNames;
    private String[] googleSupportedLanguageCodes;
    TextRecognizer textRecognizer;
    private TessOCR tessOCR;
    /**
     * Tags stored in adActionIntent before a rewarded ad is offered; after the reward,
     * showRewardedAd reads the tag to decide whether to open camera lookup at once or to reopen
     * the camera option sheet.
     */
    private static final String ACTION_INTENT_CAMERA_LOOKUP = "ACTION_INTENT_CAMERA_LOOKUP";
    private static final String ACTION_INTENT_OPEN_CAMERA_PICK = "ACTION_INTENT_OPEN_CAMERA_PICK";
    private String[] ocrSupportedLanguageCodes;
    private String[] tessdataArrayLanguageUris;
    private String[] tessdataArrayLanguageCodes;
    private String[] dict_languages;
    private String[] file_languages;
    /**
     * Request code for the overlay-permission settings screen, matched in onActivityResult to
     * decide whether the clipboard watcher service may start. All request codes here share the
     * switches in onActivityResult and onRequestPermissionsResult, so a new code must differ from
     * these and from CropImage's own request code.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    /**
     * DownloadManager ids of the OCR data files, one slot per URI, filled one at a time as each
     * download is enqueued and indexed by currentEnqueue from both the polling thread and the
     * progress dialog's cancel listener.
     */
    private long enqueues[];
    /**
     * Index of the file now downloading; the polling thread advances it after each successful
     * download.
     */
    private int currentEnqueue = 0;
    /**
     * Number of URIs in the current download batch, set from the URI list length when the user
     * accepts the download.
     */
    private int maxEnqueue = 0;
    /**
     * Created while the activity is constructed on the main thread, so this handler posts progress
     * updates from the download thread onto the UI thread, where the progress dialog may be
     * touched.
     */
    private Handler progressBarHandler = new Handler();
    private DownloadManager dm;
    public static final int REQUEST_PERMISSION_CAMERA = 11;
    public static final int REQUEST_CAPTURE_BY_CAMERA = 1888;
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 10;
    public static final int REQUEST_PICK_FROM_ALBUM = 1889;
    /**
     * URI the camera app writes the photo to. startCamera or createTakePictureIntent set it before
     * the capture starts, and onActivityResult reads it back to hand the photo to the cropper,
     * because the camera result itself carries no image.
     */
    private Uri imageUri;
    private SliderView sliderView;
    private SliderFlashCardAdapter sliderAdapter;
    private CardView cvFlashCard;
    /**
     * Kept so onDestroy can cancel the TessOCR initialisation; setupData replaces it with a fresh
     * task each time it starts one.
     */
    private TessInitOCRAsyncTask tessInitOCRAsyncTask = new TessInitOCRAsyncTask();
    private static String GOOGLE_VOICE_SEARCH = "https://market.android.com/details?id=com.google.android.voicesearch";
    /**
     * Query template for a translation request: TranslateAsyncTask replaces {1} with the source
     * code and {2} with the target code, then appends the URL-encoded text, so source en, target
     * fr and text hello world end in sl=en, tl=fr and q=hello+world.
     */
    private static String TRANSLATE_TO_URL="https://translate.google.com/translate_a/single?client=gtx&sl={1}&tl={2}&dt=t&ie=UTF-8&oe=UTF-8&q=";
    private final int REQ_CODE_SPEECH_INPUT = 100;
    /**
     * Action to resume once the user earns a reward; empty until a camera feature is requested
     * with no points left.
     */
    private String adActionIntent = "";
    private RewardedAd rewardedAd;
    private volatile boolean inSearching;
    private AlertDialog alert;
    private ActionBar actionbar;
    private LinearLayout llRecent;
    private ImageView ivCollapseRecent;
    private LinearLayout llDivideRecent;
    private ImageView ivCollapseFlashCard;
    private LinearLayout llDivideFlashCard;
    private LinearLayout llFlashCard;
    private LinearLayout llTranslate;
    private ImageView ivCollapseTranslate;
    private LinearLayout llDivideTranslate;
    private LinearLayout llTranslateContent;
    private LinearLayout llRecentItems;
    /**
     * Loaded dictionaries; null until InitDictsAsyncTask finishes, and onStart and
     * showHomeOrSearch use its presence and isInitialized to tell whether the home screen can be
     * filled yet.
     */
    QDictions dictions;
    private DBHelper mydb;

    /**
     * Starts the mobile ads SDK with an empty completion listener; setupUI, called right after,
     * creates and loads the rewarded ad without waiting for initialisation to finish.
     */
    private void initMobileAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    /**
     * Flips the recent section between shown and collapsed, using the divider's visibility as the
     * current state, and re-weights the recent and translate panels of llMain. Weights are read
     * against a weight sum of 6: a panel with weight w gets w/6 of the free height, so with 600 px
     * free, weights 1 and 5 give 100 px and 500 px.
     */
    private void toggleRecent()
    {
        if (llDivideRecent.getVisibility() == View.GONE) {
            llDivideRecent.setVisibility(View.VISIBLE);
            // findViewById returns null when an id is absent from the inflated layout, so the
            // list, the row container and the weight changes below are each guarded.
            if (mListView != null) {
                mListView.setVisibility(View.VISIBLE);
            }
            ivCollapseRecent.setImageResource(R.drawable.icn_collapse);
            if (llRecentItems != null) {
                llRecentItems.setVisibility(View.VISIBLE);
            }

            if (llRecent != null && mListView != null) {
                // Opening recent while translate is collapsed gives recent 1 and translate 5 of
                // the 6 parts; with translate open the split is 2 and 4, that is 200 px and 400 px
                // of 600 px.
                if (llDivideTranslate.getVisibility() == View.GONE) {
                    ((LinearLayout.LayoutParams) llMain.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    llMain.setWeightSum(6);
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).weight = 1;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).weight = 5;
                } else {
                    ((LinearLayout.LayoutParams) llMain.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    llMain.setWeightSum(6);
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).weight = 2;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).weight = 4;
                }
            }
        } else {
            // Collapsing hides the divider, the list and the row container and swaps the header
            // icon to the expand drawable.
            llDivideRecent.setVisibility(View.GONE);
            if (mListView != null) {
                mListView.setVisibility(View.GONE);
            }
            ivCollapseRecent.setImageResource(R.drawable.icn_expand);
            if (llRecentItems != null) {
                llRecentItems.setVisibility(View.GONE);
            }

            if (llRecent != null && mListView != null) {
                // With both recent and translate collapsed, llMain and both panels wrap their
                // content so the screen shrinks to the section headers; with translate still open,
                // recent gets 5 parts and translate 1.
                if (llDivideTranslate.getVisibility() == View.GONE) {
                    ((LinearLayout.LayoutParams) llMain.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).weight = 2;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).weight = 4;
                } else {
                    ((LinearLayout.LayoutParams) llMain.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    llMain.setWeightSum(6);
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).weight = 5;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).weight = 1;
                }
            }
        }
    }
    /**
     * Shows or hides the flash-card divider and card together, keyed on the divider's current
     * visibility; unlike the other two toggles it leaves llMain's weights alone.
     */
    private void toggleFlashCard()
    {
        if (llDivideFlashCard.getVisibility() == View.GONE) {
            llDivideFlashCard.setVisibility(View.VISIBLE);
            cvFlashCard.setVisibility(View.VISIBLE);
            ivCollapseFlashCard.setImageResource(R.drawable.icn_collapse);

        } else {
            llDivideFlashCard.setVisibility(View.GONE);
            cvFlashCard.setVisibility(View.GONE);
            ivCollapseFlashCard.setImageResource(R.drawable.icn_expand);
        }
    }
    /**
     * Shows or hides the translate section and the button that opens the translator sheet, then
     * re-weights the two panels. Opening it with recent collapsed gives recent 5 and translate 1,
     * with recent open 2 and 4; collapsing it while recent is collapsed too makes all three views
     * wrap their content.
     */
    private void toggleTranslate()
    {
        if (llDivideTranslate.getVisibility() == View.GONE) {
            llDivideTranslate.setVisibility(View.VISIBLE);
            llTranslateContent.setVisibility(View.VISIBLE);
            ivCollapseTranslate.setImageResource(R.drawable.icn_collapse);
            ivOpenTranslate.setVisibility(View.VISIBLE);
            if (llRecent != null && mListView != null) {
                if (llDivideRecent.getVisibility() == View.GONE) {
                    ((LinearLayout.LayoutParams) llMain.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    llMain.setWeightSum(6);
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).weight = 5;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).weight = 1;
                } else {
                    llMain.setWeightSum(6);
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).weight = 2;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).weight = 4;
                }
            }
        } else {
            llDivideTranslate.setVisibility(View.GONE);
            llTranslateContent.setVisibility(View.GONE);
            ivCollapseTranslate.setImageResource(R.drawable.icn_expand);
            ivOpenTranslate.setVisibility(View.GONE);
            if (llRecent != null && mListView != null) {
                if (llDivideRecent.getVisibility() == View.GONE) {
                    ((LinearLayout.LayoutParams) llMain.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    llMain.setWeightSum(6);
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).weight = 2;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).weight = 4;
                } else {
                    llMain.setWeightSum(6);
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).weight = 1;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).weight = 5;
                }
            }
        }
    }
    /**
     * Applies the section flags saved in UserConfig, using the same weight table as the three
     * toggles but choosing cases from the saved flags instead of current visibility. The blocks
     * run in the order recent, flash card, translate, and the translate block's collapsed branch
     * reads llDivideRecent's visibility, which the first block has just set from isRecentShow. For
     * example, recent shown and translate hidden ends at recent 1, translate 5 from both blocks.
     */
    private void toggleUI()
    {
        if (userConfig.isRecentShow())
        {
            llDivideRecent.setVisibility(View.VISIBLE);
            if (mListView != null)
            {
                mListView.setVisibility(View.VISIBLE);
            }
            ivCollapseRecent.setImageResource(R.drawable.icn_collapse);
            if (llRecentItems != null)
            {
                llRecentItems.setVisibility(View.VISIBLE);
            }

            if (llRecent != null && mListView != null) {
                if (!userConfig.isTranslateShow())
                {
                    ((LinearLayout.LayoutParams) llMain.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    llMain.setWeightSum(6);
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).weight = 1;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).weight = 5;
                } else {
                    ((LinearLayout.LayoutParams) llMain.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    llMain.setWeightSum(6);
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).weight = 2;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).weight = 4;
                }
            }
        } else {
            llDivideRecent.setVisibility(View.GONE);
            if (mListView != null)
            {
                mListView.setVisibility(View.GONE);
            }
            ivCollapseRecent.setImageResource(R.drawable.icn_expand);
            if (llRecentItems != null)
            {
                llRecentItems.setVisibility(View.GONE);
            }

            if (llRecent != null && mListView != null) {
                if (!userConfig.isTranslateShow())
                {
                    ((LinearLayout.LayoutParams) llMain.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).weight = 2;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).weight = 4;
                } else {
                    ((LinearLayout.LayoutParams) llMain.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
                    llMain.setWeightSum(6);
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).weight = 5;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).weight = 1;
                }
            }
        }
        // Flash-card visibility comes straight from its saved flag and does not touch the weights.
        if (userConfig.isFlashCardShow())
        {
            llDivideFlashCard.setVisibility(View.VISIBLE);
            cvFlashCard.setVisibility(View.VISIBLE);
            ivCollapseFlashCard.setImageResource(R.drawable.icn_collapse);

        } else {
            llDivideFlashCard.setVisibility(View.GONE);
            cvFlashCard.setVisibility(View.GONE);
            ivCollapseFlashCard.setImageResource(R.drawable.icn_expand);
        }
        // This block runs last, so its weights are the ones that stay in effect.
        if (userConfig.isTranslateShow())
        {
            llDivideTranslate.setVisibility(View.VISIBLE);
            llTranslateContent.setVisibility(View.VISIBLE);
            ivCollapseTranslate.setImageResource(R.drawable.icn_collapse);
            ivOpenTranslate.setVisibility(View.VISIBLE);
            if (llRecent != null && mListView != null)
            {
                if (!userConfig.isRecentShow())
                {
                    llMain.setWeightSum(6);
                    ((LinearLayout.LayoutParams)llRecent.getLayoutParams()).weight = 5;
                    ((LinearLayout.LayoutParams)llTranslate.getLayoutParams()).weight = 1;
                } else {
                    llMain.setWeightSum(6);
                    ((LinearLayout.LayoutParams)llRecent.getLayoutParams()).weight = 2;
                    ((LinearLayout.LayoutParams)llTranslate.getLayoutParams()).weight = 4;
                }
            }
        } else {
            llDivideTranslate.setVisibility(View.GONE);
            llTranslateContent.setVisibility(View.GONE);
            ivCollapseTranslate.setImageResource(R.drawable.icn_expand);
            ivOpenTranslate.setVisibility(View.GONE);
            if (llRecent != null && mListView != null)
            {
                if (llDivideRecent.getVisibility() == View.GONE) {
                    ((LinearLayout.LayoutParams)llMain.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((LinearLayout.LayoutParams)llRecent.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((LinearLayout.LayoutParams)llTranslate.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    llMain.setWeightSum(6);
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).weight = 2;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).weight = 4;
                } else {
                    llMain.setWeightSum(6);
                    ((LinearLayout.LayoutParams) llRecent.getLayoutParams()).weight = 1;
                    ((LinearLayout.LayoutParams) llTranslate.getLayoutParams()).weight = 5;
                }
            }
        }
    }
    /**
     * Inflates the layout, starts the ads SDK and wires all views in setupUI; no data is loaded
     * here, but in onStart, which runs next.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dictionary);
        initMobileAds();
        setupUI();
        Log.d("LOG_TTMA", "onCreate()");
    }

    WordsAdapter lAdapter;
    ArrayList<Word> dataModels;
    ListView mListView;

    /**
     * Each start either refreshes the home sections from the database, when the dictionaries are
     * already loaded, or begins the one-time extraction and loading, in which case initDicts fills
     * the screen itself once loading ends.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("LOG_TTMA", "onStart()");
        if (dictions != null && dictions.isInitialized())
        {
            setupData();
            toggleUI();
        } else {
            initDictData();
        }
    }
    LocalStorage storage;
    /**
     * Fills the home sections from the database and starts the OCR engine for the configured
     * languages. Recent histories of all types, queried with HISTORY_SIZE, become both
     * WordRowItemView rows in llRecentItems and items of lAdapter, and the recent panel is hidden
     * when there are none. Favourite histories then feed the flash-card slider, and the flash-card
     * and translator buttons are wired. Runs on the UI thread, from onStart or from initDicts' UI
     * callback.
     */
    private void setupData()
    {
        Log.d("LOG_TTMA", "setupData()");
        // Both branches of this check run the same steps on getAllTypeRecentHistories, so the
        // result of getRecentHistories here does not change what is shown.
        if (mydb.getRecentHistories("", HISTORY_SIZE).size() == 0)
        {
            final List<TSHistory> histories = mydb.getAllTypeRecentHistories("", HISTORY_SIZE);
            if (histories.size() > 0)
            {
                if (llRecentItems != null) {
                    // Old rows are removed before rebuilding so that repeated starts do not stack
                    // duplicate rows.
                    llRecentItems.removeAllViews();
                    llRecent.setVisibility(View.VISIBLE);
                    for (TSHistory history : histories) {

                        // Each row gets this activity as its refresher so changes made from the
                        // row can reload the flash cards.
                        WordRowItemView wordRowItemView = new WordRowItemView(DictionaryActivity.this, null, mydb);
                        wordRowItemView.refresher = DictionaryActivity.this;
                        llRecentItems.addView(wordRowItemView);
                        wordRowItemView.initData(history);
                    }
                }
                if (mListView != null) {
                    // setupData already runs on the UI thread, so runOnUiThread executes this at
                    // once; dataModels is the list lAdapter was built with, so it is cleared and
                    // refilled rather than replaced before notifyDataSetChanged redraws it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dataModels.clear();
                            dataModels.addAll(Utils.convert(histories));
                            lAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } else {
                llRecent.setVisibility(View.GONE);
                Log.d("LOG_TTMA", "setupData() recent gone");
            }
        } else {
            final List<TSHistory> histories = mydb.getAllTypeRecentHistories("", HISTORY_SIZE);
            if (histories.size() > 0)
            {
                if (llRecentItems != null) {
                    llRecentItems.removeAllViews();
                    llRecent.setVisibility(View.VISIBLE);
                    for (TSHistory history : histories) {
                        WordRowItemView wordRowItemView = new WordRowItemView(DictionaryActivity.this, null, mydb);
                        wordRowItemView.refresher = DictionaryActivity.this;
                        llRecentItems.addView(wordRowItemView);
                        wordRowItemView.initData(history);
                    }
                }
                if (mListView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dataModels.clear();
                            dataModels.addAll(Utils.convert(histories));
                            lAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } else {
                llRecent.setVisibility(View.GONE);
                Log.d("LOG_TTMA", "setupData() recent gone");
            }
        }

        // When every language in dict_languages is on the ocrSupportedLanguageCodes list, the Play
        // services recognizer is built; otherwise, if TessOCR reports support for them, its data
        // is loaded on a background task. If neither holds, no engine is prepared and the
        // capture-photo option offers the data download instead.
        if (checkOCRSupport(dict_languages)) {
            initGoogleMobileVision();
        } else if (tessOCR.checkOCRSupport(dict_languages)) {
            // An AsyncTask runs only once, so each start needs a fresh one
            tessInitOCRAsyncTask = new TessInitOCRAsyncTask();
            tessInitOCRAsyncTask.execute(dict_languages);
        }
        sliderView = findViewById(R.id.imageSlider);
        // Favourite histories for the slider, fetched with the same arguments that refresh and
        // showHomeOrSearch use.
        final List<TSHistory> histories = mydb.getRecentHistoriesByType("", DBHelper.DB_FAVORITE_TYPE, 0, 5);
        // A new slider adapter is built on every call, and the click listeners below read
        // sliderAdapter when clicked, so they always see the current one.
        sliderAdapter = new SliderFlashCardAdapter(this);

        sliderView.setSliderAdapter(sliderAdapter);

        sliderView.setAutoCycleDirection(2);
        sliderView.setIndicatorSelectedColor(Color.WHITE);
        sliderView.setIndicatorUnselectedColor(Color.GRAY);
        // Auto-cycling advances the slider every 6 seconds; onStop stops the cycle, and the next
        // setupData restarts it.
        sliderView.setScrollTimeInSec(6);
        sliderView.startAutoCycle();
        // With at least one favourite the panel shows and the slider gets the items; with none,
        // the whole flash-card panel is hidden.
        if (histories.size() > 0)
        {
            llFlashCard.setVisibility(View.VISIBLE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sliderAdapter.renewItems(histories);
                }
            });
            // Passes the word on the slider's current page and the favourite history type, so
            // FlashCardActivity opens on the card the user was looking at.
            flashCardHeaderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DictionaryActivity.this, FlashCardActivity.class);
                    int currentPagePosition = sliderView.getCurrentPagePosition();
                    intent.putExtra(Constants.WORD, sliderAdapter.getItem(currentPagePosition).getWord());
                    intent.putExtra(Constants.HISTORY_TYPE, DBHelper.DB_FAVORITE_TYPE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DictionaryActivity.this.startActivity(intent);
                }
            });
        } else {
            llFlashCard.setVisibility(View.GONE);
        }

        // The card itself opens FlashCardActivity the same way as the header; it is wired even
        // when there are no favourites, while the panel is hidden in that case.
        cvFlashCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DictionaryActivity.this, FlashCardActivity.class);
                int currentPagePosition = sliderView.getCurrentPagePosition();
                intent.putExtra(Constants.WORD, sliderAdapter.getItem(currentPagePosition).getWord());
                intent.putExtra(Constants.HISTORY_TYPE, DBHelper.DB_FAVORITE_TYPE);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DictionaryActivity.this.startActivity(intent);
            }
        });

        // Opens the translator bottom sheet fully expanded rather than at its peek height.
        ivOpenTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                translatorDialog.show();
                translatorDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

                Utils.setAnimation(getApplicationContext(), ivOpenTranslate);
            }
        });

        // Closing the sheet restores the flash-card panel only when the slider has items, always
        // restores the translate panel, and dismisses the sheet if it is showing.
        ivCloseTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.setAnimation(getApplicationContext(), ivCloseTranslate);
                if (sliderAdapter.getCount() > 0)
                    llFlashCard.setVisibility(View.VISIBLE);
                llTranslate.setVisibility(View.VISIBLE);
                if (translatorDialog != null && translatorDialog.isShowing()) {
                    translatorDialog.dismiss();
                }
            }
        });
    }
    /**
     * Builds everything that does not depend on loaded data: the toolbar with a menu icon for the
     * drawer, the translator and camera-option bottom sheets, view lookups, click handlers, the
     * saved translation preview, language arrays, the database helper, the first rewarded ad and
     * the recent-list adapter. Called once from onCreate, before onStart loads data.
     */
    private void setupUI()
    {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionbar = getSupportActionBar();

        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.ic_menu);

        userConfig = new UserConfig(this);

        // Both sheets are created and given their layouts before any findViewById on them below,
        // since a dialog's views exist only after setContentView.
        if (translatorDialog == null) {
            translatorDialog = new BottomSheetDialog(this, R.style.SheetDialog);
            translatorDialog.setContentView(R.layout.translator_dialog);
        }
        if (cameraOptionDialog == null) {
            cameraOptionDialog = new BottomSheetDialog(this, R.style.SheetDialog);
            cameraOptionDialog.setContentView(R.layout.camera_input_dialog);
        }
        llMain = findViewById(R.id.ll_main);
        wordListView = findViewById(R.id.wordlistview);

        llRecent = findViewById(R.id.ll_recent);
        ivOpenTranslate = findViewById(R.id.iv_open_translate);
        // These views live inside the translator sheet, not the activity layout, so they are
        // looked up through the dialog.
        ivCloseTranslate = translatorDialog.findViewById(R.id.iv_close_translate);
        pbTranslating = translatorDialog.findViewById(R.id.pb_translating);
        imgRotate = translatorDialog.findViewById(R.id.img_rotate);
        tvFirstLanguage = translatorDialog.findViewById(R.id.txt_first_language);
        tvSecondLanguage = translatorDialog.findViewById(R.id.txt_second_language);
        ivMaximized = translatorDialog.findViewById(R.id.iv_maximized);

        tvCameraLookup = cameraOptionDialog.findViewById(R.id.tv_camera_lookup);
        tvCapturePhoto = cameraOptionDialog.findViewById(R.id.tv_capture_photo);
        tvCancel = cameraOptionDialog.findViewById(R.id.tv_cancel);
        // The maximize icon leaves the sheet for the full TranslatorActivity.
        ivMaximized.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DictionaryActivity.this, TranslatorActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // Camera lookup spends one rewarded point each time it opens OcrCaptureActivity. The
        // option sheet holding this entry is shown only from the camera menu item when the balance
        // is above zero, or after an earned reward.
        tvCameraLookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraOptionDialog != null && cameraOptionDialog.isShowing()) {
                    cameraOptionDialog.dismiss();
                }
                Intent intent = new Intent(DictionaryActivity.this, OcrCaptureActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                userConfig.setRewardedPoint(userConfig.getRewardedPoint() - 1);
            }
        });
        // Capture photo also spends one point. When an OCR engine covers the configured languages
        // the camera or gallery chooser opens; otherwise the TessOCR data download starts,
        // provided checkExternalDirPermission returns true.
        tvCapturePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraOptionDialog != null && cameraOptionDialog.isShowing()) {
                    cameraOptionDialog.dismiss();
                }
                if (checkOCRSupport(dict_languages) || tessOCR.checkOCRSupport(dict_languages))
                {
                    openPickImageDialog();
                } else {
                    if (checkExternalDirPermission())
                    {
                        createDirAndDownloadFile();
                    }

                }
                userConfig.setRewardedPoint(userConfig.getRewardedPoint() - 1);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraOptionDialog != null && cameraOptionDialog.isShowing()) {
                    cameraOptionDialog.dismiss();
                }
            }
        });
        llFlashCard = findViewById(R.id.ll_flashcard);
        llTranslate = findViewById(R.id.ll_translate);
        ivCollapseRecent = findViewById(R.id.iv_collapse_recent);
        llDivideRecent = findViewById(R.id.divide_llrecent);

        ivCollapseFlashCard = findViewById(R.id.iv_collapse_flashcard);
        llDivideFlashCard = findViewById(R.id.divide_flashcard);
        cvFlashCard = findViewById(R.id.cv_flashcard);

        ivCollapseTranslate = findViewById(R.id.iv_collapse_translate);
        llDivideTranslate = findViewById(R.id.divide_translate);
        llTranslateContent = findViewById(R.id.ll_translate_content);

        edtSrc = translatorDialog.findViewById(R.id.edt_input);
        edtDst = translatorDialog.findViewById(R.id.edt_result);
        ivTranslate = translatorDialog.findViewById(R.id.img_result);
        tvSourceLangText = findViewById(R.id.source_lang_text);
        tvDestLangText = findViewById(R.id.dst_lang_text);
        llRecentItems = findViewById(R.id.ll_recent_items);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        tvSourceLangText.setText(userConfig.getRecentSrcText());
        tvDestLangText.setText(userConfig.getRecentDstText());

        // fromLanguage and toLanguage start as the app's source and target language ids and are
        // swapped by toggleLanguageTranslator.
        extraLanguages = getResources().getStringArray(R.array.extra_languages);
        fromLanguage = getString(R.string.src_language_id);
        toLanguage = getString(R.string.dst_language_id);
        imgRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguageTranslator();
            }
        });
        // Translation needs the network; without it a toast is shown and no task starts.
        ivTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.setAnimation(getApplicationContext(), ivTranslate);
                if (!UIUtil.isNetworkAvailable(getApplicationContext()))
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_not_connected), Toast.LENGTH_LONG).show();
                } else {
                    // TranslateAsyncTask expects its params in this order: text, source language
                    // code, target language code.
                    String[] params = new String[] {edtSrc.getText().toString(), fromLanguage, toLanguage};
                    new TranslateAsyncTask().execute(params);
                }
            }
        });

        // Each collapse button flips its section and then stores the new state read back from the
        // divider's visibility, so toggleUI restores the same layout on the next start.
        ivCollapseRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DictionaryActivity.this.toggleRecent();
                if (llDivideRecent.getVisibility() == View.GONE) {
                    userConfig.setRecentShow(false);
                } else {
                    userConfig.setRecentShow(true);
                }
            }
        });
        ivCollapseFlashCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DictionaryActivity.this.toggleFlashCard();
                if (llDivideFlashCard.getVisibility() == View.GONE) {
                    userConfig.setFlashCardShow(false);
                } else {
                    userConfig.setFlashCardShow(true);
                }
            }
        });
        ivCollapseTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DictionaryActivity.this.toggleTranslate();
                if (llDivideTranslate.getVisibility() == View.GONE) {
                    userConfig.setTranslateShow(false);
                } else {
                    userConfig.setTranslateShow(true);
                }
            }
        });
        setupNavigation();
        // TessOCR exists before dict_languages is read; setupData and the capture-photo handler
        // both call into it.
        tessOCR = new TessOCR(this);
        ocrSupportedLanguageCodes = getResources().getStringArray(R.array.ocr_supported_language_codes);
        tessOCR = new TessOCR(this);
        tessdataArrayLanguageCodes = getResources().getStringArray(R.array.tessdata_array_language_codes);
        tessdataArrayLanguageUris = getResources().getStringArray(R.array.tessdata_array_language_uris);
        // The camera-input setting holds one or more language codes joined by a plus sign;
        // splitting on the escaped plus gives the list, so en+fr becomes [en, fr] and a value
        // without a plus becomes a one-item array.
        dict_languages = userConfig.getSettingCameraInput().split("\\+");
        file_languages = getResources().getStringArray(R.array.tessdata_file_list);
        flashCardHeaderView = findViewById(R.id.flashcard_header);
        String[] google_supported__language_codes = getResources().getStringArray(R.array.google_supported__language_codes);
        googleSupportedLanguageNames = new String[google_supported__language_codes.length];
        googleSupportedLanguageCodes = new String[google_supported__language_codes.length];
        // Each entry of google_supported__language_codes is a name and a code separated by a
        // comma, so English,en yields name English and code en; an entry without a comma would
        // make index 1 throw.
        for (int i = 0; i < google_supported__language_codes.length; i++)
        {
            googleSupportedLanguageNames[i] = google_supported__language_codes[i].split(",")[0];
            googleSupportedLanguageCodes[i] = google_supported__language_codes[i].split(",")[1];
        }
        storage = new LocalStorage(getApplicationContext());

        mListView = findViewById(R.id.list);


        // mydb is ready here, before onStart and onResume, the first callers of setupData and
        // showHomeOrSearch, which query it.
        mydb = new DBHelper(this);

        // The first rewarded ad is requested now so it may be loaded by the time the user runs out
        // of points; load results are ignored, and showRewardedAd checks isLoaded instead.
        rewardedAd = new RewardedAd(this,
                getString(R.string.rewarded_ads_id));
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);

        // dataModels backs lAdapter for the recent list; every method that refreshes recents
        // clears and refills this same list.
        dataModels = new ArrayList<>();

        lAdapter = new WordsAdapter(this, dataModels);
        lAdapter.refresher = this;
        // sliderAdapter is normally still null here, since setupData creates it later; the check
        // releases an earlier adapter if one exists.
        if (sliderAdapter != null) {
            sliderAdapter.onDestroy();
        }
        if (mListView != null)
        {
            mListView.setAdapter(lAdapter);
        }
    }

    /**
     * Builds a rewarded ad with the app's ad unit id and starts loading it; the caller stores the
     * result. The load callbacks are empty, so readiness is learned only through isLoaded.
     */
    public RewardedAd createAndLoadRewardedAd() {
        RewardedAd rewardedAd1 = new RewardedAd(this,
                getString(R.string.rewarded_ads_id));
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        };
        rewardedAd1.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        return rewardedAd1;
    }


    /**
     * Shows the rewarded ad if it is loaded, otherwise a toast. Earning the reward updates the
     * point balance and resumes the action saved in adActionIntent; closing the ad replaces it
     * with a newly loaded one so the next request has an ad ready.
     */
    private void showRewardedAd() {
        if (rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    // Ad opened.
                }

                @Override
                public void onRewardedAdClosed() {
                    rewardedAd = createAndLoadRewardedAd();
                }

                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    // setRewardedPoint replaces the balance with the reward amount rather than
                    // adding to it, so a reward of 3 leaves 3 points whatever the old balance was.
                    userConfig.setRewardedPoint(reward.getAmount());
                    Toast.makeText(DictionaryActivity.this, String.format(getString(R.string.main_camera_you_earn_point), reward.getAmount()), Toast.LENGTH_SHORT).show();
                    // For camera lookup one of the earned points is spent at once, so a reward of
                    // 3 opens OcrCaptureActivity and leaves 2; for the camera-pick case the option
                    // sheet reopens, and a point is spent when the user picks an option there.
                    if (ACTION_INTENT_CAMERA_LOOKUP.contentEquals(adActionIntent))
                    {
                        Intent intent = new Intent(DictionaryActivity.this, OcrCaptureActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        userConfig.setRewardedPoint(userConfig.getRewardedPoint() - 1);
                    } else if (ACTION_INTENT_OPEN_CAMERA_PICK.contentEquals(adActionIntent))
                    {
                        if (cameraOptionDialog != null) {
                            cameraOptionDialog.show();
                            cameraOptionDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    // Ad failed to display.
                }
            };
            rewardedAd.show(DictionaryActivity.this, adCallback);
        } else {
            Toast.makeText(this, getString(R.string.main_camera_no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the Play services text recognizer used by OCRAsyncTask. When isOperational is false,
     * the only action taken is a toast if device storage is low, found by checking for the sticky
     * low-storage broadcast.
     */
    private void initGoogleMobileVision() {
        textRecognizer = new TextRecognizer.Builder(getApplicationContext()).build();

        if (!textRecognizer.isOperational()) {

            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky intent for the filter, or
            // null when there is none, so a non-null result means storage is low.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true only when every code in the array appears in ocrSupportedLanguageCodes,
     * stopping at the first missing one; for [en, xx] with only en listed it returns false, and an
     * empty array gives true.
     */
    private boolean checkOCRSupport(String[] dict_languages) {
        boolean isSupport = true;
        for (String lang : dict_languages) {
            if (Arrays.asList(ocrSupportedLanguageCodes).indexOf(lang) == -1) {
                isSupport = false;
                break;
            }
        }
        return isSupport;
    }

    /**
     * Single-value variant: a plain code is looked up directly, while a plus-joined value such as
     * en+fr is split and passed to checkOCRSupport, so each of its parts must be supported.
     */
    private boolean checkSingleOCRSupport(String lang) {
        boolean isSupport = false;
        if (!lang.contains("+")) {
            if (Arrays.asList(ocrSupportedLanguageCodes).indexOf(lang) != -1) {
                isSupport = true;
            }
        } else {
            isSupport = checkOCRSupport(lang.split("\\+"));
        }
        return isSupport;
    }

    /**
     * Returns true when write-storage permission is granted, and also when the platform says a
     * rationale should be shown. Otherwise it starts the permission request and returns false, and
     * onRequestPermissionsResult later calls createDirAndDownloadFile on a grant or finishes the
     * activity on a denial.
     */
    private boolean checkExternalDirPermission()
    {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                return true;

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);

                // REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Works out which TessOCR data files the configured languages need and, after the user
     * confirms, downloads them through DownloadManager and copies each into the tessdata folder
     * under tessOCR.getOcrDir().
     */
    private void createDirAndDownloadFile()
    {
        // The OCR data directory is created only with write permission; without it the permission
        // is requested, and the rest of the method still runs.
        if (checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            File directory = new File(tessOCR.getOcrDir());
            if (!directory.exists()) {
                directory.mkdirs();
            }
        } else {
            showPermissionDialogForInitialEntry(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
        }
        // Each language code found in tessdataArrayLanguageCodes selects the entry at the same
        // index in tessdataArrayLanguageUris, which may list several comma-separated URIs; codes
        // not in the list are skipped. If a code maps to the entry a,b, two downloads are queued
        // for it.
        List<String> tessdataUris = new ArrayList<>();
        for (String dict_lang : dict_languages) {
            int indexOfCodes = Arrays.asList(tessdataArrayLanguageCodes).indexOf(dict_lang);
            if (indexOfCodes != -1) {
                String[] uriSelected = tessdataArrayLanguageUris[indexOfCodes].split(",");
                for (String selected : uriSelected) {
                    tessdataUris.add(selected);
                }
            }
        }
        // Target file names come from file_languages with the same indexing, so fileList[i] names
        // the file for uriList[i]; this holds only while each file entry lists as many names, in
        // the same order, as the matching URI entry.
        List<String> tessdataFiles = new ArrayList<>();
        for (String dict_lang : dict_languages) {
            int indexOfCodes = Arrays.asList(tessdataArrayLanguageCodes).indexOf(dict_lang);
            if (indexOfCodes != -1) {
                String[] fileSelected = file_languages[indexOfCodes].split(",");
                for (String selected : fileSelected) {
                    tessdataFiles.add(selected);
                }
            }
        }
        // No matching URIs means no dialog and no download.
        if (tessdataUris.size() > 0) {
            final String[] uriList = new String[tessdataUris.size()];
            tessdataUris.toArray(uriList);

            final String[] fileList = new String[tessdataFiles.size()];
            tessdataFiles.toArray(fileList);
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.download_ocr_data_title));
            alertDialog.setMessage(getString(R.string.download_ocr_data_message));
            alertDialog.setPositiveButton(getString(R.string.download_ocr_data_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Only the first URI is enqueued from the dialog's click handler; the
                            // dialog title shows the 1-based position, such as file 1 of 3.
                            dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            maxEnqueue = uriList.length;
                            enqueues = new long[maxEnqueue];
                            currentEnqueue = 0;
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uriList[currentEnqueue]));
                            request.setTitle(getString(R.string.download_ocr_manager_request_title));
                            enqueues[currentEnqueue] = dm.enqueue(request);
                            dlgDownloadProgress = new ProgressDialog(DictionaryActivity.this);
                            dlgDownloadProgress.setMax(100);
                            dlgDownloadProgress.setMessage(getString(R.string.download_ocr_manager_title));
                            dlgDownloadProgress.setTitle(String.format(getString(R.string.download_ocr_manager_message), currentEnqueue + 1, maxEnqueue));
                            dlgDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            dlgDownloadProgress.setCancelable(true);
                            dlgDownloadProgress.setIndeterminate(false);
                            // Cancelling the progress dialog removes the download currently in
                            // progress from DownloadManager.
                            dlgDownloadProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dm.remove(enqueues[currentEnqueue]);
                                }
                            });
                            dlgDownloadProgress.show();
                            // Files download one at a time on this thread. Each pass polls the
                            // current download every 200 ms and pushes progress to the dialog
                            // through the handler. On success it copies the file into place and
                            // enqueues the next URI. The loop ends after the last file, on a
                            // failed download or on any exception.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        while (true) {
                                            Thread.sleep(200);
                                            final int dlProgress;
                                            DownloadManager.Query q = new DownloadManager.Query();
                                            q.setFilterById(enqueues[currentEnqueue]);

                                            Cursor cursor = dm.query(q);
                                            cursor.moveToFirst();
                                            int bytes_downloaded = cursor.getInt(cursor
                                                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                                            // A failed download ends the batch, as the last file does.
                                            if (status == DownloadManager.STATUS_FAILED) {
                                                dlgDownloadProgress.dismiss();
                                                cursor.close();
                                                break;
                                            }
                                            // The finished file's local URI is read from a fresh
                                            // query, its content is copied into tessdata under the
                                            // name at the same index, and TessOCR is initialised
                                            // again once its data covers every configured
                                            // language.
                                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                                dlgDownloadProgress.dismiss();

                                                DownloadManager.Query query = new DownloadManager.Query();
                                                query.setFilterById(enqueues[currentEnqueue]);
                                                Cursor c = dm.query(query);
                                                if (c.moveToFirst()) {
                                                    int columnIndex = c
                                                            .getColumnIndex(DownloadManager.COLUMN_STATUS);
                                                    if (DownloadManager.STATUS_SUCCESSFUL == c
                                                            .getInt(columnIndex)) {

                                                        String uriString = c
                                                                .getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                                        //download success
                                                        File tessdataDir = new File(tessOCR.getOcrDir() + "/tessdata/");
                                                        if (!tessdataDir.exists()) {
                                                            tessdataDir.mkdirs();
                                                        }

                                                        try {

                                                            InputStream input = getContentResolver()
                                                                    .openInputStream(Uri.parse(uriString));
                                                            // Copies in 1024-byte chunks until read returns -1;
                                                            // an exception during the copy is printed and the
                                                            // batch goes on to the next file.
                                                            OutputStream output = new FileOutputStream(tessOCR.getOcrDir() + "/tessdata/" + fileList[currentEnqueue]);
                                                            byte[] buffer = new byte[1024];
                                                            int length = input.read(buffer);

                                                            while (length != -1) {
                                                                output.write(buffer, 0, length);
                                                                length = input.read(buffer);
                                                            }
                                                            input.close();
                                                            output.close();
                                                        } catch (Exception e1) {
                                                            e1.printStackTrace();
                                                        }
                                                        // Checked after every copied file, so with three
                                                        // files the initialisation may start only once the
                                                        // last needed one is in place.
                                                        if (tessOCR.checkOCRSupport(dict_languages)) {
                                                            new TessInitOCRAsyncTask().execute(dict_languages);
                                                        }
                                                    }
                                                }
                                                c.close();
                                                dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                                // The next request is enqueued from this worker
                                                // thread, while its progress dialog is built on the
                                                // UI thread, because a dialog needs a thread with a
                                                // Looper.
                                                currentEnqueue++;
                                                if (currentEnqueue >= maxEnqueue) {
                                                    cursor.close();
                                                    break;
                                                }
                                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uriList[currentEnqueue]));
                                                request.setTitle("OCR Data");
                                                enqueues[currentEnqueue] = dm.enqueue(request);
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        dlgDownloadProgress = new ProgressDialog(DictionaryActivity.this);
                                                        dlgDownloadProgress.setMax(100);
                                                        dlgDownloadProgress.setMessage(getString(R.string.download_ocr_manager_title));
                                                        dlgDownloadProgress.setTitle(String.format(getString(R.string.download_ocr_manager_message), currentEnqueue+1, maxEnqueue));
                                                        dlgDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                        dlgDownloadProgress.setCancelable(true);
                                                        dlgDownloadProgress.setIndeterminate(false);
                                                        dlgDownloadProgress.show();
                                                    }
                                                });
                                            }
                                            // Percent complete, computed in long so large files
                                            // cannot overflow int: 30,000,000 bytes times 100
                                            // exceeds the int range, and 512,000 of 2,048,000
                                            // bytes gives 51,200,000 / 2,048,000 = 25.
                                            dlProgress = (int) ((bytes_downloaded * 100L) / bytes_total);
                                            progressBarHandler.post(new Runnable() {
                                                public void run() {
                                                    dlgDownloadProgress.setProgress(dlProgress);
                                                }
                                            });
                                            cursor.close();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    });
            alertDialog.setNegativeButton(getString(R.string.download_ocr_data_no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.create().show();
        }
    }

    /**
     * Checks the specified permission are accepted or not
     *
     * @param context
     * @param permission
     * @return boolean permGranted
     */
    public boolean checkPermission(Context context, String permission)
    {
        // Returns true only for PERMISSION_GRANTED, so a denied and a never-requested permission
        // both give false.
        if (ContextCompat.checkSelfPermission(context,
                permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows user a dialog of permission
     *
     * @param activity
     * @param permission
     * @param requestCode
     */
    public void showPermissionDialogForInitialEntry(Activity activity, String permission, int requestCode)
    {
        // Asks for the single permission with no rationale shown first; the answer arrives in
        // onRequestPermissionsResult under requestCode, which is how the camera and gallery flows
        // resume after a grant.
        ActivityCompat.requestPermissions(activity,
                new String[]{permission},
                requestCode);
    }

    /**
     * Routes drawer selections to camera lookup, several screens, the floating quick-translate
     * service and settings. Every selection is marked checked, closes the drawer and is consumed
     * by returning true.
     */
    private void setupNavigation()
    {

        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                    menuItem.setChecked(true);
                    mDrawerLayout.closeDrawers();
                    switch (menuItem.getItemId())
                    {
                        case R.id.nav_cameralookup:
                            // A positive balance opens camera lookup and spends one point; at zero
                            // or below, the action is saved and the user is asked whether to watch
                            // an ad.
                            if (userConfig.getRewardedPoint() > 0) {
                                Intent intent = new Intent(DictionaryActivity.this, OcrCaptureActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                userConfig.setRewardedPoint(userConfig.getRewardedPoint() - 1);
                            } else {
                                adActionIntent = ACTION_INTENT_CAMERA_LOOKUP;
                                confirmAdShow();
                            }

                            break;
                        case R.id.nav_learnings: {
                            Intent intent = new Intent(DictionaryActivity.this, YourLessonsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            break;
                        }
                        case R.id.nav_manage_folder: {
                            Intent intent = new Intent(DictionaryActivity.this, FoldersActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            break;
                        }
                        case R.id.nav_yourwords: {
                            Intent intent = new Intent(DictionaryActivity.this, YourWordsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            break;
                        }
                        // Quick translate runs CBWatcherService, which draws over other apps; from
                        // Android M this needs the overlay permission, so without it the settings
                        // screen opens and onActivityResult starts the service once the user
                        // grants it. Older versions start it directly.
                        case R.id.nav_quick_translate:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!Settings.canDrawOverlays(DictionaryActivity.this)) {
                                    Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(myIntent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
                                } else {
                                    startCBWatcherService();
                                }
                            } else {
                                startCBWatcherService();
                            }
                            break;
                        case R.id.nav_privacy:
                        {
                                Intent intent = new Intent(DictionaryActivity.this, PrivacyActivity.class);
                                startActivity(intent);
                        }
                            break;
                        case R.id.nav_moresettings:
                        {
                            Intent intent = new Intent(DictionaryActivity.this, MoreSettingsActivity.class);
                            startActivity(intent);
                        }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                });
    }

    /**
     * Asks whether to watch a rewarded ad for more points. The dialog is built once and reused,
     * and its Yes handler calls showRewardedAd, which reads adActionIntent when called, so a
     * reused dialog still resumes the action requested last; builders made on later calls are
     * discarded.
     */
    private void confirmAdShow() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.label_confirm));
        builder.setMessage(getString(R.string.main_camera_dont_enough_point));
        builder.setPositiveButton(getString(R.string.label_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showRewardedAd();

                    }
                });
        builder.setNegativeButton(getString(R.string.label_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if (alert == null) {
            alert = builder.create();
        }
        alert.show();
    }

    /**
     * The home button, shown with the menu icon set in setupUI, opens the navigation drawer; other
     * items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Wires the toolbar's search, voice and camera items. Opening search hides the home panels and
     * shows wordListView, typing filters it live, and collapsing restores the panels that have
     * content. mSearch and mSearchView stay null until this method runs, which is why other
     * methods check them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("LOG_TTMA", "onCreateOptionsMenu()");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        mSearch = menu.findItem(R.id.action_search);
        MenuItem item_voice_search = menu.findItem(R.id.action_mic);
        MenuItem cameraItem = menu.findItem(R.id.action_camera);

        mSearchView = (SearchView) mSearch.getActionView();
        mSearchView.setQueryHint(getString(R.string.main_search_hint));
        mSearchView.setIconifiedByDefault(true);

        // Every text change re-runs the word search; returning false on submit leaves submission
        // to the SearchView's default behaviour.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                wordListView.searchWord(s);
                return true;
            }
        });
        // Tapping the search icon shows the word list filtered by whatever query the view already
        // holds.
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llMain.setVisibility(View.GONE);
                llFlashCard.setVisibility(View.GONE);
                wordListView.setVisibility(View.VISIBLE);
                wordListView.searchWord(mSearchView.getQuery().toString());
            }
        });

        mSearch.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                llMain.setVisibility(View.GONE);
                llFlashCard.setVisibility(View.GONE);
                wordListView.setVisibility(View.VISIBLE);
                wordListView.searchWord("");
                return true;
            }
        });
        // Expanding starts the list with an empty query. Collapsing brings back llMain, the recent
        // panel only when lAdapter has items, the flash cards only when the slider has items, and
        // the translate panel, and resets the title set by voice or OCR input to the app name.
        mSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                llMain.setVisibility(View.GONE);
                llFlashCard.setVisibility(View.GONE);
                wordListView.setVisibility(View.VISIBLE);
                wordListView.searchWord("");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                llMain.setVisibility(View.VISIBLE);
                wordListView.setVisibility(View.GONE);
                if (lAdapter.getCount() > 0)
                    llRecent.setVisibility(View.VISIBLE);
                if (sliderAdapter.getCount() > 0)
                    llFlashCard.setVisibility(View.VISIBLE);
                llTranslate.setVisibility(View.VISIBLE);
                getSupportActionBar().setTitle(R.string.app_name);
                return true;
            }
        });
        // Starts voice recognition; the recognised text comes back through onActivityResult.
        item_voice_search.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                promptSpeechInput();
                return false;
            }
        });
        // With points left the camera option sheet opens expanded; otherwise the pick action is
        // saved and an ad is offered, after which showRewardedAd reopens this sheet.
        cameraItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem items) {
                if (userConfig.getRewardedPoint() > 0) {
                    if (cameraOptionDialog != null) {
                        cameraOptionDialog.show();
                        cameraOptionDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                } else {
                    adActionIntent = ACTION_INTENT_OPEN_CAMERA_PICK;
                    confirmAdShow();
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Reloads the slider from the same favourite query setupData uses and hides the panel when
     * there are none; rows and the recent adapter call it through FlashCardRefresher.
     */
    @Override
    public void refresh()
    {
        final List<TSHistory> histories = mydb.getRecentHistoriesByType("", DBHelper.DB_FAVORITE_TYPE, 0, 5);
        if (histories.size() > 0)
        {
            llFlashCard.setVisibility(View.VISIBLE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sliderAdapter.renewItems(histories);
                }
            });
        } else {
            llFlashCard.setVisibility(View.GONE);
        }
    }
    /**
     * Loading dialog shown during dictionary extraction; hideDialog, onPause and onStop dismiss
     * it.
     */
    private AlertDialog progressDialog;

    /**
     * Show loading dialog with a message
     *
     * @param message
     */
    public void showDialog(String message) {
        // Builds the dialog's content in code: an indeterminate spinner followed by the message in
        // black 20 sp text, centred, with 30 px padding.
        LinearLayout progressbarContent = new LinearLayout(this);
        progressbarContent.setOrientation(LinearLayout.HORIZONTAL);
        progressbarContent.setPadding(30, 30, 30, 30);
        progressbarContent.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams parentLL = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parentLL.gravity = Gravity.CENTER;
        progressbarContent.setLayoutParams(parentLL);

        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, 30, 0);
        progressBar.setLayoutParams(parentLL);

        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llParam.gravity = Gravity.CENTER;
        TextView tvText = new TextView(this);
        tvText.setText(message);
        tvText.setTextColor(Color.parseColor("#000000"));
        tvText.setTextSize(20);
        tvText.setLayoutParams(llParam);

        progressbarContent.addView(progressBar);
        progressbarContent.addView(tvText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(progressbarContent);
        // Each call creates a new dialog and overwrites progressDialog, so only the latest one can
        // be hidden by hideDialog.
        progressDialog = builder.create();
        progressDialog.show();

        // The window exists only after show, and its size is then set to wrap the content instead
        // of the default dialog width.
        if (progressDialog.getWindow() != null) {
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(progressDialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            progressDialog.getWindow().setAttributes(layoutParams);
        }

    }

    public void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the extracting message and then loads the dictionaries off the UI thread; initDicts
     * hides the dialog when done.
     */
    private void initDictData()
    {
        showDialog(getString(R.string.main_extracting_data));
        new InitDictsAsyncTask().execute();
    }

    /**
     * Shown when unpacking the dictionary archive fails; it cannot be cancelled by back or outside
     * taps, and its only button closes the activity.
     */
    private void showNotEnoughMemoryDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        AlertDialog.Builder builder = alertDialog.setMessage(getString(R.string.dictionary_data_low_storage_error));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

    /**
     * Runs initDicts off the UI thread and logs any exception message; its pre and post hooks are
     * empty because initDicts posts its own UI work.
     */
    class InitDictsAsyncTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                initDicts();
            } catch (Exception e) {
                Log.d("LOG_TTMA", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Unpacks the bundled dictionary archive from raw resources into the files directory, then
     * loads QDictions. The DICT_DIR folder acts as the marker: on a fresh install it is missing
     * and the archive is unzipped, while on later launches it exists and unpacking is skipped.
     */
    private void initDicts() {
        File dictFolder = new File(getFilesDir() + Constants.DATA_DIR);
        if (!dictFolder.exists())
            dictFolder.mkdirs();
        File f = new File(getFilesDir() + Constants.DATA_DIR + Constants.DICT_DIR);
        if (!f.exists()) {
            ZipInputStream dictArchive = new ZipInputStream(getApplicationContext()
                    .getResources().openRawResource(R.raw.dictfolder));
            try {
                ZipUtil.unzip(dictArchive, dictFolder);
            }catch (Exception e){
                // Any failure while unzipping is treated as lack of storage. The dialog is built
                // on the UI thread, and nothing is loaded.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog();
                        showNotEnoughMemoryDialog();
                    }
                });
                return;
            }
        }
        // The dictionaries are built into a local variable first, so the field is assigned only
        // after loading completes.
        final QDictions loaded = new QDictions(this);
        loaded.initDicts();

        // Dictionary loading runs on the background thread, and view work is posted back to the UI
        // thread. dictions is set there too, so onResume never sees it loaded before setupData ran.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dictions = loaded;
                hideDialog();
                setupData();
                toggleUI();
                showHomeOrSearch();
            }
        });
    }
    /**
     * Offers camera or gallery as the image source. Both require write-storage permission and
     * available Play services: without permission the request carries the flow's own request code
     * so onRequestPermissionsResult can resume that flow, and without Play services showDialogGPS
     * explains the problem.
     */
    private void openPickImageDialog() {
        CharSequence items[] = new CharSequence[]{getResources().getString(R.string.from_camera),
                getResources().getString(R.string.from_gallery)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name)).setIcon(R.drawable.app_icon);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The choice is found by comparing the tapped label with the resource strings, so
                // the two labels must stay distinct.
                if (items[which].equals(getResources().getString(R.string.from_camera))) {
                    if (checkPermission(DictionaryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                        int result = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
                        if (result != ConnectionResult.SUCCESS) {
                            showDialogGPS();
                        } else {
                            startCamera();
                        }
                    } else {
                        showPermissionDialogForInitialEntry(DictionaryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CAPTURE_BY_CAMERA);
                    }
                } else if (items[which].equals(getResources().getString(R.string.from_gallery))) {
                    if (checkPermission(DictionaryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                        int result = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
                        if (result != ConnectionResult.SUCCESS) {
                            showDialogGPS();
                        } else {
                            startGallery();
                        }
                    } else {
                        showPermissionDialogForInitialEntry(DictionaryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PICK_FROM_ALBUM);
                    }
                }
            }
        });
        builder.create().show();
    }

    /**
     * Starts free-form speech recognition in the language chosen in settings. If no activity
     * handles recognition, a toast appears and the voice search store page is opened, and any
     * failure there is ignored.
     */
    private void promptSpeechInput() {
        String value_speech_input = userConfig.getSettingVoiceInput();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, value_speech_input);

        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.device_not_support_tts),
                    Toast.LENGTH_SHORT).show();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_VOICE_SEARCH)));
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Releases the slider adapter, dictionaries and TessOCR, dismisses the sheets and the ad
     * dialog so their windows are not leaked, and cancels the TessOCR initialisation task if it is
     * not already cancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sliderAdapter != null) {
            sliderAdapter.onDestroy();
        }
        if (dictions != null)
            dictions.destroy();
        if (tessOCR != null) {
            tessOCR.onDestroy();
        }
        if (translatorDialog != null && translatorDialog.isShowing()) {
            translatorDialog.dismiss();
        }
        if (cameraOptionDialog != null && cameraOptionDialog.isShowing()) {
            cameraOptionDialog.dismiss();
        }
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
        if (tessInitOCRAsyncTask != null && !tessInitOCRAsyncTask.isCancelled())
        {
            tessInitOCRAsyncTask.cancel(true);
        }
        Log.d("LOG_TTMA", "onDestroy()");
    }

    /**
     * Explains why Play services cannot be used by mapping the availability code to a message;
     * other codes show an empty message. OK opens the Play services store page for the missing and
     * update-required cases, trying the market scheme first and falling back to the web page when
     * no app handles it, and does nothing else for other codes.
     */
    private void showDialogGPS() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
        String message = "";
        switch (result) {
            case ConnectionResult.SERVICE_MISSING:
                message = getResources().getString(R.string.google_service_missing);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = getResources().getString(R.string.google_service_version_update_required);
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = getResources().getString(R.string.google_service_disabled);
                break;
            case ConnectionResult.SERVICE_INVALID:
                message = getResources().getString(R.string.google_service_invalid);
                break;
            case ConnectionResult.SERVICE_UPDATING:
                message = getResources().getString(R.string.google_service_updating);
                break;
            default:
                message = "";
                break;

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.main_gps_out_of_date)).setIcon(R.drawable.app_icon);
        builder.setPositiveButton(getResources().getString(R.string.showgps_dialog_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (result) {
                            case ConnectionResult.SERVICE_MISSING:
                                try {
                                    Uri marketUri = Uri.parse("market://details?id=com.google.android.gms");
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                    startActivity(marketIntent);
                                } catch (ActivityNotFoundException ex) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms")));
                                }
                                break;
                            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                                try {
                                    Uri marketUri = Uri.parse("market://details?id=com.google.android.gms");
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                    startActivity(marketIntent);
                                } catch (ActivityNotFoundException ex) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms")));
                                }
                                break;
                        }
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.showgps_dialog_button_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setView(createGPSDialogView(message));
        builder.create().show();
    }

    /**
     * Inflates the message layout with the application context and puts the message into its text
     * view.
     */
    private View createGPSDialogView(String message) {
        View dialogIndicator = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
        dialogIndicator = layoutInflater.inflate(R.layout.gps_dialog_message,
                null);
        TextView txt_gps_message = dialogIndicator.findViewById(R.id.txt_gps_message);
        txt_gps_message.setText(message);
        return dialogIndicator;
    }

    /**
     * Launches the camera to write a full-size photo to a temp file whose URI is saved in
     * imageUri. Camera permission is asked for first, and onRequestPermissionsResult calls this
     * again after a grant. From Android N a FileProvider content URI is used, since handing a file
     * URI to another app there throws FileUriExposedException; older versions use a file URI in
     * the external cache.
     */
    private void startCamera()
    {
        if (!checkPermission(this, Manifest.permission.CAMERA))
        {
            showPermissionDialogForInitialEntry(this, Manifest.permission.CAMERA, REQUEST_PERMISSION_CAMERA);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // A null file, which createTempImageFile returns after an IOException, skips the
                // capture with no message.
                File tempImageFile = createTempImageFile(this);
                if (tempImageFile != null) {
                    Intent takePictureIntent;
                    try {
                        takePictureIntent = createTakePictureIntent(this, tempImageFile);
                        startActivityForResult(takePictureIntent, REQUEST_CAPTURE_BY_CAMERA);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, getString(R.string.device_not_support_activity), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                try {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File tempImageFile = createTempImageFileVersionBelowN();
                    if (tempImageFile != null) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, getString(R.string.main_orc_cache));
                        values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.main_language_translator_OCR_recognizer));
                        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        // imageUri ends up holding the temp file's file URI, which
                        // onActivityResult passes to the cropper.
                        imageUri = Uri.fromFile(tempImageFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(intent, REQUEST_CAPTURE_BY_CAMERA);
                    }
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

    /**
     * Uses a fixed name, so every capture below N reuses the same file in the external cache.
     * Returns null when that path is a directory or createNewFile returns false; an IOException is
     * ignored and the file is returned anyway.
     */
    public File createTempImageFileVersionBelowN() {
        File tempImageFile = new File(getExternalCacheDir(), "temp_" + "." + "jpg");
        if (tempImageFile.exists()) {
            if (tempImageFile.isDirectory()) {
                return null;
            }
        } else {
            try {
                if (!tempImageFile.createNewFile()) {
                    return null;
                }
            } catch (IOException e1) {

            }
        }
        return tempImageFile;
    }

    /**
     * Creates a uniquely named file such as temp_ followed by digits and .jpg in an images folder
     * of the internal cache, making the folder if needed; returns null if creation throws
     * IOException.
     */
    public File createTempImageFile(Context context)
    {
        File image = null;
        try {
            File cacheDir = new File(context.getCacheDir(), "images/");
            if (!cacheDir.exists())
            {
                cacheDir.mkdir();
            }
            image = File.createTempFile("temp_", ".jpg", cacheDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }
    /**
     * Also stores the content URI in imageUri as a side effect, which onActivityResult needs once
     * the capture finishes.
     */
    public Intent createTakePictureIntent (Context context, File tempImageFile)
    {
        imageUri = FileProvider.getUriForFile(context, APP_FILE_PROVIDER, tempImageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        return intent;
    }

    /**
     * Opens the system image picker; the chosen image's URI returns in onActivityResult under
     * REQUEST_PICK_FROM_ALBUM.
     */
    private void startGallery()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            startActivityForResult(intent, REQUEST_PICK_FROM_ALBUM);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs OCR on a cropped image and puts the recognised text into the search. The engine follows
     * setupData's choice, the Play services recognizer when checkOCRSupport passes for
     * dict_languages and TessOCR otherwise, so the recognizer must already have been built by
     * setupData.
     */
    class OCRAsyncTask extends AsyncTask<Uri, String, String> {

        ProgressDialog prgDialog;

        @Override
        protected void onPreExecute() {
            prgDialog = new ProgressDialog(DictionaryActivity.this);
            prgDialog.setMessage("Please wait...");
            prgDialog.setIndeterminate(false);
            prgDialog.setMax(100);
            prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prgDialog.setCancelable(true);
            // Cancelling the spinner stops TessOCR recognition when TessOCR is the engine, then
            // cancels the task.
            prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (! (checkOCRSupport(dict_languages))) {
                        if (tessOCR != null)
                        {
                            tessOCR.stopRecognition();
                        }
                    }
                    cancel(true);
                }
            });
            prgDialog.show();
        }

        @Override
        protected String doInBackground(Uri... sUri) {
            Bitmap bitmap = null;
            StringBuilder sb = new StringBuilder();
            String result = "";
            try {
                // The bitmap is loaded from the crop result URI; an IOException leaves the result
                // empty.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), sUri[0]);
                if (checkOCRSupport(dict_languages)) {
                    if (bitmap != null) {
                        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                        // Text blocks are appended in key order with no separator, so blocks hello
                        // and world give helloworld.
                        SparseArray<TextBlock> items = textRecognizer.detect(frame);
                        for (int i = 0; i < items.size(); i++) {
                            TextBlock item = items.get(items.keyAt(i));
                            sb.append(item.getValue());
                        }
                    }
                    result = sb.toString();
                } else {
                    if (bitmap != null && tessOCR != null) {
                        result = tessOCR.getOCRResult(bitmap);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String resultText) {
            prgDialog.dismiss();
            // onPostExecute already runs on the UI thread, so this runnable executes at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!"".equals(resultText)) {
                        if (mSearch != null)
                        {
                            mSearch.expandActionView();
                        }
                        // The recognised text is lowercased and submitted to the search view,
                        // which runs the word search, while the toolbar title shows it as
                        // recognised.
                        mSearchView.setQuery(resultText.toLowerCase(), true);
                        mSearchView.requestFocus();
                        mSearchView.setIconified(false);
                        mSearchView.setFocusable(true);
                        mSearchView.requestFocusFromTouch();
                        getSupportActionBar().setTitle(resultText);
                    } else {
                        Toast.makeText(DictionaryActivity.this, "Does not recognize text in image!!", Toast.LENGTH_LONG).show();
                    }
                }
            });

        }
    }

    /**
     * Completes the flows started with startActivityForResult: speech fills the search, the
     * overlay permission starts the watcher service, camera and gallery images go to the cropper,
     * and a crop result starts OCR.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == RESULT_OK && null != data) {
                    if (mSearch != null)
                    {
                        mSearch.expandActionView();
                    }
                    // The first entry of EXTRA_RESULTS is taken as the recognised phrase.
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    getSupportActionBar().setTitle(result.get(0));
                    if (mSearchView != null) {
                        mSearchView.setQuery(result.get(0).toLowerCase(), true);
                        mSearchView.setIconified(false);
                        mSearchView.setFocusable(true);
                        mSearchView.requestFocusFromTouch();
                    }
                }
                break;
            }
            case CODE_DRAW_OVER_OTHER_APP_PERMISSION: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        Toast.makeText(this, "Draw over other app permission not available. You can not use this translation service outside our application!!!!", Toast.LENGTH_SHORT).show();
                    } else {
                        startCBWatcherService();
                    }
                } else {
                    startCBWatcherService();
                }
                break;
            }
            case REQUEST_CAPTURE_BY_CAMERA:
                {
                    // The camera result carries no image data; the photo is read from imageUri,
                    // set before launch, and errors starting the cropper are ignored.
                    if (resultCode == RESULT_OK) {
                        try {
                            CropImage.activity(imageUri)
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .start(DictionaryActivity.this);
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            case REQUEST_PICK_FROM_ALBUM:
                if (resultCode == RESULT_OK) {
                    // The gallery result's data URI is the picked image, passed to the cropper.
                    CropImage.activity(data.getData())
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(this);
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // A successful crop starts OCR on the cropped image; a crop error is printed.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    new OCRAsyncTask().execute(resultUri);
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                    error.printStackTrace();
                }
        }
    }
    /**
     * Chooses between home panels and the search list on every resume, so history changed on
     * another screen shows on return.
     */
    @Override
    public void onResume() {
        showHomeOrSearch();
        super.onResume();
    }

    /**
     * When search is not open, a history with no entries at all opens search with an empty query
     * so the word list is the first screen; otherwise recents and the favourite slider are
     * refreshed. When search is open, the translate and flash-card panels stay hidden.
     */
    private void showHomeOrSearch() {
        // Does nothing until the dictionaries are loaded. On the very first launch, initDicts calls
        // this once they are.
        if (dictions != null && dictions.isInitialized()) {
            Log.d("LOG_TTMA", "Search view: " + mSearchView + ", " + (mSearchView != null ? mSearchView.isIconified() : "") + ", " + (mSearch != null ? mSearch.isActionViewExpanded(): ""));
            // Search counts as open only when the search view exists, is not iconified and its
            // menu item is expanded; a null mSearchView short-circuits to the home branch.
            if ((mSearchView == null || mSearchView.isIconified()) || !mSearch.isActionViewExpanded()) {
                Log.d("LOG_TTMA", "onResume() searchview not expanded");
                // No history of any type, as on first use, sends the user straight to the word
                // list.
                if (mydb.getAllTypeRecentHistories("", HISTORY_SIZE).size() == 0) {
                    llRecent.setVisibility(View.GONE);
                    Log.d("LOG_TTMA", "onResume() recent gone");
                    getSupportActionBar().setTitle(getString(R.string.default_word));
                    llMain.setVisibility(View.GONE);
                    llFlashCard.setVisibility(View.GONE);
                    if (mSearch != null) {
                        mSearch.expandActionView();
                    }
                    wordListView.setVisibility(View.VISIBLE);
                    wordListView.searchWord("");
                } else {
                    // The same rebuild setupData does, rows in llRecentItems plus the lAdapter
                    // list, with toggleUI reapplying the saved section layout.
                    final List<TSHistory> histories = mydb.getAllTypeRecentHistories("", HISTORY_SIZE);
                    Log.d("LOG_TTMA", "onResume() history size " + histories.size());
                    if (histories.size() > 0) {
                        llRecent.setVisibility(View.VISIBLE);
                        toggleUI();
                    } else {
                        llRecent.setVisibility(View.GONE);
                        Log.d("LOG_TTMA", "onResume() recent gone");
                    }

                    if (mListView != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dataModels.clear();
                                dataModels.addAll(Utils.convert(histories));
                                lAdapter.notifyDataSetChanged();
                                Log.d("LOG_TTMA", "onResume() reload recent history");
                            }
                        });
                    }
                    if (llRecentItems != null) {
                        llRecentItems.removeAllViews();
                        llRecent.setVisibility(View.VISIBLE);
                        for (TSHistory history : histories) {
                            WordRowItemView wordRowItemView = new WordRowItemView(DictionaryActivity.this, null, mydb);
                            wordRowItemView.refresher = DictionaryActivity.this;
                            llRecentItems.addView(wordRowItemView);
                            wordRowItemView.initData(history);
                        }
                    }
                }
                // The favourite slider is refreshed whether or not there are recent entries.
                final List<TSHistory> histories = mydb.getRecentHistoriesByType("", DBHelper.DB_FAVORITE_TYPE, 0, 5);
                if (histories.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            llFlashCard.setVisibility(View.VISIBLE);
                            sliderAdapter.renewItems(histories);
                        }
                    });
                } else {
                    llFlashCard.setVisibility(View.GONE);
                }
            } else {
                llTranslate.setVisibility(View.GONE);
                Log.d("LOG_TTMA", "onResume() recent gone search view not expanded");
                llFlashCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passed to the history queries for the recent list.
     */
    private static final int HISTORY_SIZE = 3;
    /**
     * Starts the clipboard watcher only when it is not already running; from Android O a start
     * from the background must use startForegroundService.
     */
    private void startCBWatcherService() {
        if (!checkCBServiceRunning()) {
            Intent startIntent = new Intent(this, CBWatcherService.class);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(startIntent);
            } else {
                startForegroundService(startIntent);
            }
        }
    }

    /**
     * Removes the notification with this id through NotificationManager.
     */
    private void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }

    /**
     * Stops the watcher service; below O, its notification, posted under
     * CBWatcherService.FOREGROUND_ID, is removed here as well.
     */
    private void stopCBWatcherService() {
        Intent stopIntent = new Intent(this, CBWatcherService.class);
        stopService(stopIntent);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            cancelNotification(this, CBWatcherService.FOREGROUND_ID);
        }
    }

    /**
     * Looks for CBWatcherService by class name among the running services reported by
     * ActivityManager.
     */
    public boolean checkCBServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CBWatcherService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Swaps source and target languages for the translator sheet and spins the swap icon once
     * around its centre over 700 ms. When fromLanguage equals the app's source id the first label
     * shows the source name and the second the target name; otherwise the names are reversed.
     */
    private void toggleLanguageTranslator()
    {
        String temp = fromLanguage;
        fromLanguage = toLanguage;
        toLanguage = temp;

        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(700);
        imgRotate.startAnimation(rotate);

        if (getString(R.string.src_language_id).equals(fromLanguage))
        {
            tvFirstLanguage.setText(getResources().getString(R.string.src_language_name));
            tvSecondLanguage.setText(getResources().getString(R.string.dst_language_name));
        } else {
            tvFirstLanguage.setText(getResources().getString(R.string.dst_language_name));
            tvSecondLanguage.setText(getResources().getString(R.string.src_language_name));
        }
        Animation slideInLeft = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.anim_slide_in_left);

        Animation slideOutLeft = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.anim_slide_out_left);

        Animation slideInRight = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.anim_slide_in_right);

        Animation slideOutRight = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.anim_slide_out_right);

        tvFirstLanguage.startAnimation(slideOutLeft);
        tvFirstLanguage.startAnimation(slideInLeft);

        tvSecondLanguage.startAnimation(slideOutRight);
        tvSecondLanguage.startAnimation(slideInRight);
    }

    /**
     * Resumes the flow that asked for a permission. Write storage for the OCR data download
     * continues with createDirAndDownloadFile, and a denial there finishes the activity. An empty
     * grantResults, which the platform delivers when a request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createDirAndDownloadFile();
                } else {
                    finish();
                }
                break;
            }
            case REQUEST_PERMISSION_CAMERA:
            case REQUEST_CAPTURE_BY_CAMERA:
            {
                // Granting the camera permission, or storage asked for by the camera picker,
                // re-enters startCamera, which checks the camera permission itself.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                }
                break;
            }
            case REQUEST_PICK_FROM_ALBUM:
            {
                // Storage asked for by the gallery picker.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGallery();
                }
                break;
            }
        }
    }


    /**
     * Loads TessOCR for all given language codes on a background thread and prints any exception.
     */
    class TessInitOCRAsyncTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                tessOCR.initMultipleOCR(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Fetches a translation over HTTP in the background and shows it in the sheet; onPostExecute
     * also stores the input and output as the recent translation in UserConfig and in the home
     * preview.
     */
    private class TranslateAsyncTask extends AsyncTask<String, String, Void>
    {
        InputStream inputStream = null;
        String taskInputText;
        String taskFromLanguage;
        String taskToLanguage;
        /**
         * Raw response body with a newline added after each line read; stays empty if the request
         * or the read fails.
         */
        String result = "";
        @Override
        protected void onPreExecute() {
            pbTranslating.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {
            taskInputText = params[0];
            taskFromLanguage = params[1];
            taskToLanguage = params[2];
            try{
                // Builds the request from TRANSLATE_TO_URL; from en to fr with the text good
                // morning, the URL ends in sl=en, tl=fr and q=good+morning.
                String geturl = TRANSLATE_TO_URL.replace("{1}", params[1]).replace("{2}", params[2]);
                URL url = new URL(geturl + URLEncoder.encode(params[0], "UTF-8"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                //optional request header
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                // A failure anywhere above leaves inputStream null, so building the reader below
                // throws; that is caught too and result stays empty.
                inputStream = urlConnection.getInputStream();
            }catch (Exception e) {
                e.printStackTrace();
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        inputStream, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                inputStream.close();
                result = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Parses the body as a JSON array whose first element lists translated segments, each an
         * array whose first string is that segment's translation, and joins them in order until an
         * empty-string element. A body starting [[["Ciao","Hello"],[" mondo"," world"]] gives Ciao
         * mondo. An empty or non-JSON body throws JSONException, which only hides the spinner.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                JSONArray jsonArray = new JSONArray(TranslateAsyncTask.this.result);
                JSONArray textValue = jsonArray.getJSONArray(0);
                StringBuilder translateResult = new StringBuilder();
                for (int i = 0; i < textValue.length(); i++) {
                    if (!"".equals(textValue.get(i))) {
                        translateResult.append(textValue.getJSONArray(i).getString(0));
                    } else {
                        break;
                    }
                }
                // Already on the UI thread, so this runs at once; the recent texts are saved so
                // setupUI can show them on the next launch.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        edtDst.setText(translateResult.toString());
                        userConfig.setRecentSrcText(taskInputText);
                        userConfig.setRecentDstText(edtDst.getText().toString());
                        tvSourceLangText.setText(taskInputText);
                        tvDestLangText.setText(edtDst.getText());
                        pbTranslating.setVisibility(View.GONE);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                pbTranslating.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dismisses the loading dialog when the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Saves whether the translator sheet is open and the text of both fields, so a recreated
     * activity can restore them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(Constants.INSTANCE_STATE_DICTIONARY_TRANSLATOR_DIALOG, translatorDialog!= null ? translatorDialog.isShowing() : false);
        outState.putString(Constants.INSTANCE_STATE_DICTIONARY_TRANSLATOR_DIALOG_SRC_TEXT, edtSrc != null ? edtSrc.getText().toString() : "");
        outState.putString(Constants.INSTANCE_STATE_DICTIONARY_TRANSLATOR_DIALOG_DEST_TEXT, edtDst != null ? edtDst.getText().toString() : "");
    }

    /**
     * Runs after onStart, when setupUI has already rebuilt the sheet, so the saved state can be
     * applied to it: the sheet reopens expanded and both fields are refilled.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.getBoolean(Constants.INSTANCE_STATE_DICTIONARY_TRANSLATOR_DIALOG))
        {
            if (translatorDialog != null) {
                translatorDialog.show();
                translatorDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
        String src_text = savedInstanceState.getString(Constants.INSTANCE_STATE_DICTIONARY_TRANSLATOR_DIALOG_SRC_TEXT);
        String dst_text = savedInstanceState.getString(Constants.INSTANCE_STATE_DICTIONARY_TRANSLATOR_DIALOG_DEST_TEXT);
        if (edtSrc != null)
            edtSrc.setText(src_text);
        if (edtDst != null)
            edtDst.setText(dst_text);
    }

    /**
     * Dismisses the translator sheet and the loading dialog and stops slider auto-cycling;
     * setupData restarts cycling on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (translatorDialog != null && translatorDialog.isShowing()) {
            translatorDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (sliderView != null) {
            sliderView.stopAutoCycle();
        }
    }
}
