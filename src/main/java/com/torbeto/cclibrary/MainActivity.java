/*
 * Runs the main library screen, with a sliding grouping drawer on the left and a book pane on the
 * right that shows a list or a cover grid. The drawer lists the top-level groups, first letters or
 * category values. Navigation through the drawer is a small state machine held in a StateManager:
 * onListItemClick pushes levels onto its stack and onBackPressed pops them. applyDisplaySettings
 * turns the current mode into FilterMethods calls that receive this activity, and the public
 * setTwolineListData and setBookListData fill the drawer and the book pane. Neither pane is filled
 * until the global layout listener has fitted the drawer to the screen and set
 * globalLayoutFinished, so every path that can change the geometry clears that flag and requests a
 * layout. Menu choices start connections, sorts, view switches and searches, and onActivityResult
 * reacts to the book details, settings and cloud screens through the request and result codes
 * declared at the top.
 */
package com.torbeto.cclibrary;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Cloud.CloudAPIBase;
import com.torbeto.cclibrary.Cloud.CloudActivity;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.BookList;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.Books.Sorter;
import com.torbeto.cclibrary.LocalData.Preferences;
import com.torbeto.cclibrary.MainActivityHelpers.CheckableExplanationDialog;
import com.torbeto.cclibrary.MainActivityHelpers.FilterMethods;
import com.torbeto.cclibrary.MainActivityHelpers.MainActivityDialogs;
import com.torbeto.cclibrary.MainActivityHelpers.StateManager;
import com.torbeto.cclibrary.Network.Communicator;
import com.torbeto.cclibrary.Opds.OpdsActivity;
import com.torbeto.cclibrary.Widgets.UpdateReaderWidgets;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the database change callback and the search dialog callback, so MetadataManager and
 * the search dialog both call back into this activity.
 */
public class MainActivity extends BaseActivity
        implements MetadataManager.OnDbChangeListener, MainActivityDialogs.SearchDialogCallback
{
    /**
     * The dialog offering to remove the pane buttons appears when the count of pane openings, kept
     * in onPanelOpened while pane buttons are in use, reaches this value. The test is an equality,
     * so the dialog appears at the third opening and not at later ones.
     */
    private static int SHOW_PANE_DIALOG_AFTER_OPENED_COUNT = 3;
    /**
     * Stands in for an empty value in the drawer. setTwolineListData puts it in place of empty
     * primary lines, and the click, long-click and selection code turn it back into an empty
     * string before the value reaches the state manager or a search.
     */
    private static final String EMPTY_CELL_PLACEHOLDER = "<<>>";

   /**
    * Drawer modes held by the StateManager. MODE_UNSPECIFIED lists the top-level groups, the two
    * ALL_FL modes list first letters, and the FL_CHOSEN modes follow a tapped letter.
    * MODE_CATEGORY_ALL lists every value of a category, and MODE_BOOKS_IN_CATEGORY follows a
    * tapped value. onListItemClick moves between these modes.
    */
   public static final int MODE_UNSPECIFIED = 0;
   public static final int MODE_TITLES_ALL_FL = 1;
   public static final int MODE_TITLES_FL_CHOSEN = 2;
   public static final int MODE_CATEGORY_ALL_FL = 3;
   public static final int MODE_CATEGORY_FL_CHOSEN = 4;
   public static final int MODE_BOOKS_IN_CATEGORY = 5;
   public static final int MODE_CATEGORY_ALL = 6;

   /**
    * Request codes for startActivityForResult, and the key that onActivityResult branches on. Book
    * details, the missing books screen and the content server screen all use
    * REQ_POSSIBLE_BOOK_CHANGER.
    */
   public static final int REQ_POSSIBLE_BOOK_CHANGER = 1;
   public static final int REQ_SETTINGS_MENU = 2;
   public static final int REQ_CLOUD_ACTIVITY = 3;

   /**
    * Result codes returned by the child screens. All are positive, so they stay apart from
    * Activity.RESULT_OK, which is -1. onActivityResult treats any non-negative code other than
    * RESULT_READ_INFO_CHANGED as a reason to run a new layout pass.
    */
   public static final int RESULT_BOOK_LIST_CHANGED = 1;
   public static final int RESULT_SETTINGS_CALLED = 2;
   public static final int RESULT_VIEW_PREVIOUS = 3;
   public static final int RESULT_VIEW_NEXT = 4;
   public static final int RESULT_CATEGORY_CLICKED = 5;
   public static final int RESULT_READ_INFO_CHANGED = 6;

   /**
    * Holds whichever of the list and grid widgets is current. changeViewType swaps it, so code
    * casts it to ListView or GridView only after an instanceof check.
    */
   protected AbsListView booklist;
   private ListView twoLineView;
   /**
    * Rows now shown in the drawer, including a header row at index 0 when there is one. The click
    * handlers index this list by adapter position.
    */
   private ArrayList<TwoLine> currentTwoLineListData;
   /**
    * Books last passed to setBookListData. showBookDetails indexes this list with the same
    * positions that the book adapter uses.
    */
   private BookList currentBookListData;
   private boolean useGridView = false;
   /**
    * Value highlighted in the drawer. applyDisplaySettings clears it and sets it again only in the
    * modes that highlight a tapped value, and recomputeTwoLinePane selects it again after
    * rebuilding the drawer.
    */
   private String lastTwoLineTapped;
   /**
    * Number of header rows that setTwolineListData put in front of the values, either 0 or 1. A
    * tap at a position below this count means going back one level.
    */
   private int twoLineHeaderElementCount;

   private FilterMethods filterMethods;

   /**
    * Top-level group names in display form and in drawer order, plus the maps between display
    * names and internal names. getTopLevelGroupNames rebuilds all of them.
    */
   private ArrayList<String> displayableGroupNames;
   private HashMap<String, String> internalToDisplayGroupNames;
   private HashMap<String, String> displayToInternalGroupNames;

   private View emptyLibraryLayout;
   private TextView emptyLibraryTextView;
   private ImageView emptyLibraryImage;

   /**
    * Kept across recreation through the saved state. While it is false, the fake grouping view
    * replaces the real drawer and taps on drawer rows are ignored.
    */
   private boolean groupingEnabled = true;
   /**
    * globalLayoutFinished gates applyDisplaySettings and recomputeTwoLinePane. The layout listener
    * sets it when it finishes, and it is cleared wherever the geometry may change.
    * globalLayoutPassCount limits the retries while the pane width has not yet settled.
    */
   private boolean globalLayoutFinished;
   private int globalLayoutPassCount;
   private SlidingPaneLayout slidingPaneLayout;
   private CheckBox groupDrawerFirstLetterGrouping;
   private LinearLayout paneOpenButton;
   private PulsingImageView paneCloseButton;
   /**
    * Set when the pane buttons must be evaluated again. setupPaneButtons clears it after one
    * evaluation.
    */
   private boolean needComputePaneButtons;
   private FrameLayout adContainerView;

   /**
    * Book pane scroll position to restore after a rebuild: the adapter position of the first
    * visible row and the pixel top of that row. positionBooklist uses it once and then sets the
    * position to -1.
    */
   private int firstVisibleItem;
   private int firstVisibleItemOffset;
   private TextView headerText1;
   private TextView headerText2;


   /**
    * Limits how many layout passes wait for the pane width to match the screen width. After 10
    * mismatches in a row the listener continues with whatever width it has.
    */
   private static final int MAX_GLOBAL_LAYOUT_PASSES = 10;
   /**
    * Completes the first layout in stages. Each stage ends with requestLayout and a return, so the
    * next global layout call carries on: first make the pane visible, then wait until its width
    * equals the screen width, then set up the pane buttons, then narrow the drawer. Only when no
    * stage changed anything does it set globalLayoutFinished and fill both panes. After that it
    * returns at once on every later layout until something clears the flag.
    */
   ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
   {
     @Override
     public void onGlobalLayout()
     {
        // A pane that is GONE has no width to measure, so making it visible is the first stage.
        // The next layout call continues with the width check.
        if ( slidingPaneLayout.getVisibility() == View.GONE )
        {
           Data.l(1, "GlobalLayout: spl made visible");
           slidingPaneLayout.setVisibility(View.VISIBLE);
           globalLayoutFinishedPrinted = false;
        } else if ( globalLayoutFinished )
        {
           if ( !globalLayoutFinishedPrinted )
              Data.l(1, "GlobalLayout: globalLayoutFinished=true");
           globalLayoutFinishedPrinted = true;
           return;
        } else
        {
           globalLayoutFinishedPrinted = false;
           int sw = getResources().getDisplayMetrics().widthPixels;
           Data.l(1, "GlobalLayout: slpw=%d, sw=%d", slidingPaneLayout.getWidth(), sw);
           // A mismatch, such as a pane still 0 px wide on a 1080 px screen, requests another
           // layout. On the tenth mismatch in a row the counter is reset and control falls
           // through, so the listener cannot keep requesting layouts forever.
           if ( sw != slidingPaneLayout.getWidth() )
           {
              globalLayoutPassCount++;
              if ( globalLayoutPassCount < MAX_GLOBAL_LAYOUT_PASSES )
              {
                 slidingPaneLayout.requestLayout();
                 return;
              }
              Data.l(1, "GlobalLayout max pass count exceeded");
              globalLayoutPassCount = 0;
           }
           Data.l(1, "GlobalLayout before setupPaneButtons slp width=%d, ncpb=%b", slidingPaneLayout.getWidth(), needComputePaneButtons);
           // setupPaneButtons returns true only when it evaluated the buttons. Hiding them can
           // change the layout, so another pass is requested before the drawer is measured.
           if ( setupPaneButtons() )
           {
              Data.l(1, "GlobalLayout pane buttons processing done");
              slidingPaneLayout.requestLayout();
              return;
           }
           Data.l(1, "GlobalLayout after pane buttons slp width=%d", slidingPaneLayout.getWidth());

           // We have to make sure the slidingPaneLayout layout is sensible
           // The best way appears to be to set the grouping drawer width
           // to at most the screen width less some space for the book list to be visible.

           if ( groupingEnabled && slidingPaneLayout.isSlideable() )
           {
              Data.l(1, "GlobalLayout is slide");
           }
           LinearLayout lynew = (LinearLayout)findViewById(R.id.realGroupingView);
           LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)lynew.getLayoutParams();
           float density = getResources().getDisplayMetrics().density;
           // At density 2.0 the overhang is 64 px. On a 720 px screen, a drawer specified at 800
           // px is cut to min(800, 656) = 656, which leaves 64 px of the book list showing. A
           // drawer that is already narrow enough keeps its width, and the listener finishes.
           int overhangSize = (int) (32*density + 0.5f);  // 32 dip space
           int width = lp.width;
           int newWidth = Math.min(width, sw - overhangSize);
           Data.l(1, "GlobalLayout grouping view widths specified=%d, overhang=%d, new=%d", width, overhangSize, newWidth);
           if ( newWidth != width )
           {
              lp.width = newWidth;
              slidingPaneLayout.requestLayout();
              Data.l(1, "GlobalLayout resetting width to %d", newWidth);
              return;
           }
           // The flag is set before the panes are filled because applyDisplaySettings and
           // recomputeTwoLinePane both return at once while it is false.
           globalLayoutFinished = true;
           setupScrollThumb();

           recomputeTwoLinePane();
           applyDisplaySettings();
           Data.l(1, "GlobalLayout done");
        }
     }
   };

   /**
    * Set by the preference listener for settings that only take effect in a fresh activity.
    * onActivityResult then recreates the activity instead of updating it in place.
    */
   private boolean recreateActivityOnResume;

   /**
    * Records whether the finished branch of the layout listener has already run since the flag was
    * last reset.
    */
   private boolean globalLayoutFinishedPrinted;

   /**
    * Internal keys of the built-in columns, read from string resources in onCreate. They are null
    * until then, and every comparison of a category or sort key against a built-in column uses
    * them.
    */
   public String AUTHORS;
   public String SERIES;
   public String TAGS;
   public String TITLE;
   public String PUBLISHER;
   public String RATING;
   public String READ;
   public String DATE_READ;
   public String ACCESSED;
   public String NONE;


   /**
    * Builds the screen. It reads the internal column keys, picks the list or grid widget for the
    * book pane, and wires the header, page, pane and first-letter controls. It then creates the
    * state manager and applies a startup group if one is configured. Both panes stay empty here;
    * the global layout listener fills them after the first layout.
    */
   @Override
   protected void onCreate(Bundle bundle)
   {
      super.onCreate(bundle);
      Data.l(2, "OnCreate");

      // These keys are loaded before anything compares against them, including the startup group
      // handling later in this method.
      AUTHORS = getString(R.string.internalKeyAuthors);
      SERIES = getString(R.string.internalKeySeries);
      TAGS = getString(R.string.internalKeyTags);
      PUBLISHER = getString(R.string.internalKeyPublisher);
      RATING = getString(R.string.internalKeyRating);
      READ = getString(R.string.internalKeyIsRead);
      TITLE = getString(R.string.internalKeyTitle);
      NONE = getString(R.string.internalKeyNone);
      ACCESSED = getString(R.string.internalKeyDateAccessedCC);
      DATE_READ = getString(R.string.internalKeyDateReadCC);

      recreateActivityOnResume = false;
      // Registered here and unregistered in onDestroy, so preference changes are seen for the
      // whole life of the activity, including while a child screen is on top.
      AppSettings.registerOnChangeListener(this, preferenceListener);

      // The same detector is given to the drawer list below, so a leftward fling over the drawer
      // closes the pane (see GestureListener).
      gestureDetector = new GestureDetector(this, new GestureListener());

      setContentView(R.layout.activity_main);

      CCAnalytics.logOpenLibrary("Full Version", MetadataManager.getInstance().getNumberOfBooks());
      CCAnalytics.logStringValue("View Type", AppSettings.getViewAsGrid(this) ? "View Grid" : "View List");

      // The view type preference decides which of the two widgets in the layout becomes booklist.
      useGridView = AppSettings.getViewAsGrid(this);

      if ( useGridView )
      {
         booklist = (AbsListView)findViewById(R.id.bookgrid);
      } else
      {
         booklist = (AbsListView)findViewById(R.id.booklist);
      }

      if ( !AppSettings.getOpenGroupingDrawerOnWideDevices(this)  )
      {
         // Make the book pane very wide so the grouping drawer does not stay open
         View flb = findViewById(R.id.mainBooksView);
         flb.getLayoutParams().width = 10000;
      }

      ImageButton ldown = (ImageButton)findViewById(R.id.scrollUpButton);
      ImageButton rdown = (ImageButton)findViewById(R.id.scrollDownButton);

      scrollUpButton = ldown;
      scrollDownButton = rdown;

      if ( !AppSettings.getShowPageButtons(this) )
      {
         ldown.setVisibility(View.GONE);
         rdown.setVisibility(View.GONE);
      }
      // The page buttons scroll the book pane by one full visible height, up or down, with a
      // duration argument of 0.
      ldown.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            booklist.smoothScrollBy(-booklist.getHeight(), 0);
         }
      });
      rdown.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            booklist.smoothScrollBy(booklist.getHeight(), 0);
         }
      });

      setupListHeader();
      booklist.setVisibility(View.VISIBLE);

      // The layout listener is added and the layout flags are cleared here, before the first
      // layout pass runs after onCreate returns.
      slidingPaneLayout = (SlidingPaneLayout)findViewById(R.id.sliding_pane);

      slidingPaneLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
      globalLayoutFinished = false;
      globalLayoutPassCount = 0;
      // A fade color of 0 is fully transparent, so the book pane is not tinted while the drawer
      // overlaps it.
      slidingPaneLayout.setSliderFadeColor(0);

      doingBookDetailsSwipe = false;

      emptyLibraryLayout = findViewById(R.id.noBooksInLibrary);
      emptyLibraryTextView = (TextView)findViewById(R.id.empty_library_textview);
      emptyLibraryImage = (ImageView)findViewById(R.id.emptyLibraryHelpImage);

      paneOpenButton = (LinearLayout)findViewById(R.id.openPaneButton);

      CheckBox checkbox = (CheckBox)findViewById(R.id.groupDrawerFirstLetters);
      Data.setCheckboxTextColor(this, checkbox);

      groupDrawerFirstLetterGrouping = checkbox;
      // Switches first-letter grouping for the group now shown in the drawer. It adds or removes
      // the group's internal name in the stored set and then rebuilds the drawer and the book
      // pane. Nothing happens when no category is current.
      groupDrawerFirstLetterGrouping.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            String current = stateManager.getCurrentCategory();
            if ( current ==  null )
               return;
            HashSet<String> groupsWithFirstLettersShown = AppSettings.getShowFirstLettersForGroupAsSet(MainActivity.this);
            if ( groupsWithFirstLettersShown.contains(current) )
            {
               groupsWithFirstLettersShown.remove(current);
               groupDrawerFirstLetterGrouping.setChecked(false);
            } else
            {
               groupDrawerFirstLetterGrouping.setChecked(true);
               groupsWithFirstLettersShown.add(current);
            }
            // The set is copied into a list because the setter takes a list. The list follows the
            // set's iteration order.
            ArrayList<String> tmpList = new ArrayList<String>(groupsWithFirstLettersShown);
            AppSettings.setShowFirstLettersForGroup(MainActivity.this, tmpList);
            recomputeTwoLinePane();
            applyDisplaySettings();
         }
      });
      if ( !AppSettings.getShowFirstLetterBoxInGroupPane(this) )
         groupDrawerFirstLetterGrouping.setVisibility(View.GONE);

      filterMethods = new FilterMethods();

      InterceptingListView listview = (InterceptingListView)findViewById(R.id.twoline_list);
      twoLineView = listview;

      listview.setGestureDetector(gestureDetector);

      // The drawer moves by up to 50 pixels while the pane slides over it.
      slidingPaneLayout.setParallaxDistance(50);

      displayableGroupNames = new ArrayList<String>();
      displayToInternalGroupNames = new HashMap<String, String>();
      internalToDisplayGroupNames = new HashMap<String, String>();

      // The group names are built before the state manager is created and initialized, because the
      // drawer's top level is drawn from them.
      getTopLevelGroupNames();
      stateManager = new StateManager();
      stateManager.clearStack();
      stateManager.initializeState(this);

      // Runs on every creation; the check itself returns at once after the dialog has been shown.
      checkWhetherRateUsDialogShouldBeShown();

      // The group header above the drawer. Tapping it returns to the top-level group list with an
      // empty stack, disables the first-letter checkbox and applies the sort chosen for ungrouped
      // viewing.
      final TextView tv = (TextView)findViewById(R.id.am_group_text);
      FontSizeControl.setFontSize(tv, AppSettings.getFontSize(this, 0));
      tv.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            tv.setBackgroundColor(0);
            groupDrawerFirstLetterGrouping.setChecked(false);
            groupDrawerFirstLetterGrouping.setEnabled(false);

            stateManager.clearStack();
            stateManager.setCurrentDisplayMode(MainActivity.this, MODE_UNSPECIFIED);
            Sorter.getInstance().setSortBy(MainActivity.this, AppSettings.getSortWhenNotGrouping(MainActivity.this), false);
            applyDisplaySettings();
         }
      });
      // Only gives press feedback: it sets a background color when the finger goes down and clears
      // it on cancel. It returns false so the click listener still runs, and the click handler
      // clears the color.
      tv.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View v, MotionEvent event)
         {
            switch ( event.getAction() )
            {
            case MotionEvent.ACTION_DOWN:
               tv.setBackgroundColor(1715055055);
               break;
            case MotionEvent.ACTION_CANCEL:
               tv.setBackgroundColor(0);
            }
            return false;
         }
      });

      // Subgroup header showing the current category. Its tag holds the display name set in
      // setTwolineListData, so a tap reopens that category from its first level through
      // topLevelGroupClicked.
      final TextView tvsub = (TextView)findViewById(R.id.am_subgroup_text);
      FontSizeControl.setFontSize(tvsub, AppSettings.getFontSize(this, 0));
      tvsub.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            tvsub.setBackgroundColor(0);
            topLevelGroupClicked((String)tvsub.getTag());
         }
      });
      tvsub.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View v, MotionEvent event)
         {
            switch ( event.getAction() )
            {
            case MotionEvent.ACTION_DOWN:
               tvsub.setBackgroundColor(1715055055);
               break;
            case MotionEvent.ACTION_CANCEL:
               tvsub.setBackgroundColor(0);
            }
            return false;
         }
      });

      // The title starts empty and is later set from the current category. The home button shows
      // the drawer icon and opens or closes the pane in onOptionsItemSelected.
      ActionBar ab = getSupportActionBar();
      if ( ab != null )
      {
         ab.setTitle("");
         ab.setDisplayShowTitleEnabled(true);
         ab.setHomeAsUpIndicator(R.drawable.action_bar_show_drawer);
         ab.setHomeActionContentDescription(R.string.group);
         ab.setDisplayHomeAsUpEnabled(true);
      } else
         Data.l("No action bar!");

      // Animated chevrons
      int[] ids = {R.drawable.open_pane_chevron_1, R.drawable.open_pane_chevron_2, R.drawable.open_pane_chevron_3};
      // Both open chevrons get the same three frames. The close chevron gets the close frames
      // starting from its third frame.
      PulsingImageView chevron1 = (PulsingImageView)findViewById(R.id.paneOpenChevronLeft);
      chevron1.setImageResources(ids, 500, 500);
      PulsingImageView chevron2 = (PulsingImageView)findViewById(R.id.paneOpenChevronRight);
      chevron2.setImageResources(ids, 500, 500);
      PulsingImageView chevronc = (PulsingImageView)findViewById(R.id.pulsingImageViewClose);
      int[] idsc = {R.drawable.close_pane_chevron_3, R.drawable.close_pane_chevron_1, R.drawable.close_pane_chevron_2};
      chevronc.setImageResources(idsc, 500, 500);
      paneCloseButton = chevronc;

      final PulsingImageView chevron1f = chevron1;
      final PulsingImageView chevron2f = chevron2;

      // Makes the first layout pass evaluate the pane buttons.
      needComputePaneButtons = true;

      // Keeps the open and close pane buttons in step with the pane: opening hides the open button
      // and shows the close button, and closing does the reverse. The visibility tests mean that
      // buttons set to GONE by setupPaneButtons stay hidden.
      SlidingPaneLayout.PanelSlideListener listener = new SlidingPaneLayout.PanelSlideListener()
      {
         @Override
         public void onPanelSlide(View panel, float slideOffset)
         {
         }

         @Override
         public void onPanelOpened(View panel)
         {
            if ( paneOpenButton.getVisibility() == View.VISIBLE )
            {
               paneOpenButton.setVisibility(View.INVISIBLE);
               paneOpenButton.setEnabled(false);
               paneCloseButton.setVisibility(View.VISIBLE);
            }

            chevron1f.stopPulsingAndReset();
            chevron2f.stopPulsingAndReset();

            // Openings are counted only while pane buttons are in use. For example, a stored count
            // of 2 becomes 3 and brings up the dialog; later openings keep counting without
            // showing it again.
            if ( groupingEnabled && AppSettings.getUsePaneButtons(MainActivity.this) )
            {
               int callCount = AppSettings.getOpenPaneButtonPressedCount(MainActivity.this);

               AppSettings.setOpenPaneButtonPressedCount(MainActivity.this, callCount+1);
               if ( callCount+1 == SHOW_PANE_DIALOG_AFTER_OPENED_COUNT )
                  MainActivityDialogs.showRemoveGroupPaneButtonsDialog(MainActivity.this);
            }
            // The checkbox applies only to a current category that allows first letters. Otherwise
            // it is unchecked and disabled; when it applies, it mirrors the stored set.
            String currentCategory = stateManager.getCurrentCategory();
            if ( currentCategory == null || Data.isGroupNeverFirstLetter(MainActivity.this, currentCategory) )
            {
               groupDrawerFirstLetterGrouping.setChecked(false);
               groupDrawerFirstLetterGrouping.setEnabled(false);
            } else
            {
               groupDrawerFirstLetterGrouping.setEnabled(true);
               HashSet<String> groupsWithFirstLettersShown = AppSettings.getShowFirstLettersForGroupAsSet(MainActivity.this);
               groupDrawerFirstLetterGrouping.setChecked(groupsWithFirstLettersShown.contains(currentCategory));
            }
         }

         @Override
         public void onPanelClosed(View panel)
         {
            if ( paneOpenButton.getVisibility() == View.INVISIBLE )
            {
               paneOpenButton.setVisibility(View.VISIBLE);
               paneOpenButton.setEnabled(true);
               paneCloseButton.setVisibility(View.GONE);
            }
            paneCloseButton.stopPulsingAndReset();
         }
      };
      slidingPaneLayout.setPanelSlideListener(listener);

      // Runs only on a fresh start with no saved state. The stored startup state is JSON, and its
      // first object names currentCategory. The state is applied only if that category is empty or
      // still among the selected group keys; otherwise the user is told and the startup group is
      // switched off. Any failure while reading the stored value is caught, so a bad value only
      // skips this step.
      if ( bundle == null && AppSettings.getUseStartupGroup(this) )
      {
         try
         {
            String gb = AppSettings.getStartupGroupBy(this);
            HashSet<String> keys = new HashSet<String>(AppSettings.getSelectedGroupKeys(this));
            JSONArray arr = new JSONArray(gb);
            JSONObject o = (JSONObject)arr.get(0);
            String possStartup = o.optString("currentCategory");
            if ( possStartup.length() == 0 || keys.contains(possStartup) )
            {
               stateManager.setStateFromJson(AppSettings.getStartupGroupBy(this));
               String currentCategory = stateManager.getCurrentCategory();
               // An empty category means no grouping, so the ungrouped sort is used. Otherwise the
               // group's own autosort is used, such as the series autosort preference for the
               // series key.
               String sortto = (currentCategory.length() == 0) ? AppSettings.getSortWhenNotGrouping(this) :
                  getAutosortKeyFromInternalCategoryName(currentCategory);
               Sorter.getInstance().setSortBy(this, sortto, false);
               Data.l(2, "Applying startup group sort: %s, JSON: %s", sortto, gb);
            } else
            {
               Data.l("startup group went away %s", possStartup);
               MainActivityDialogs.showGroupOnStartupReset(this, possStartup);
               AppSettings.setUseStartupGroup(this, false);
            }
         } catch ( Throwable t )
         {
            Data.l("attempting to process startupGroup", t);
         }
      }
      // Shows the statistics explanation dialog under its key string. Its settings button opens
      // Preferences with REQ_SETTINGS_MENU, so the return from that screen goes through the
      // settings branch of onActivityResult.
      CheckableExplanationDialog ced = new CheckableExplanationDialog();
      ced.show(this,
              R.string.allowStatisticsTitle,
              Data.formatString(getString(R.string.allowStatisticsDialogSummary), getString(R.string.privacyPolicySummary)),
              "allowStatisticsMessage",
              R.string.privacyPolicyTitle,
              "http://faq-site.example/privacy_policy",
              android.R.string.ok, null,
              R.string.settings,
              new Runnable()
              {
                 @Override
                 public void run()
                 {
                    startActivityForResult(new Intent(MainActivity.this, Preferences.class), REQ_SETTINGS_MENU);
                 }
              });
   };


   /**
    * Runs after onCreate and after state restore, so the menu is rebuilt with the restored
    * groupingEnabled. recomputeTwoLinePane does nothing until the first layout pass has finished.
    */
   protected void onPostCreate(Bundle savedInstanceState)
   {
      Data.l(2, "OnPostCreate");
      super.onPostCreate(savedInstanceState);
      invalidateOptionsMenu();
      recomputeTwoLinePane();
   };

   /**
    * Handles rotation and size changes in place. The drawer width goes back to the resource
    * dimension, and the layout flags are cleared so that the global layout listener fits the
    * drawer again, evaluates the pane buttons and refills both panes for the new width. The first
    * visible book is kept; in grid mode the pixel offset is dropped.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      Data.l(2, "onConfigurationChanged");
      Data.checkLanguage(this);
      LinearLayout l = (LinearLayout)findViewById(R.id.realGroupingView);
      LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)l.getLayoutParams();

      llp.width = (int)getResources().getDimension(R.dimen.groupingPaneLeftSideWidth);
      Data.l(1, "onConfigurationChanged slp width=%d, groupPaneWidth=%d", slidingPaneLayout.getWidth(), llp.width);
      globalLayoutFinished = false;
      globalLayoutPassCount = 0;
      needComputePaneButtons = true;
      firstVisibleItem = booklist.getFirstVisiblePosition();
      if ( useGridView )
      {
         firstVisibleItemOffset = 0;
      }
   }

   /**
    * Binds the two header text views. A tap on the header shows the search help and then the
    * search dialog, filled with the last search string and type; MissingBooksActivity instances
    * skip this. changeViewType calls this again when the view type changes.
    */
   private void setupListHeader()
   {
      View infoline = findViewById(R.id.headerView);
      headerText1 = (TextView)findViewById(R.id.infoRowText1);
      headerText2 = (TextView)findViewById(R.id.infoRowText2);
      final MainActivity activity = this;
      infoline.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            if ( !(activity instanceof MissingBooksActivity) )
            {
               CheckableExplanationDialog ced = new CheckableExplanationDialog();
               ced.show(activity, R.string.searchHelpTitle, R.string.searchHelpMessage, "mainSearchHelp",
                       new Runnable()
                       {
                          @Override
                          public void run()
                          {
                             MainActivityDialogs.showSearchDialog(activity, AppSettings.getLastSearchString(activity),
                                     AppSettings.getLastSearchWasSimple(activity), activity);
                          }
                       });
            }
         }
      });
      setFontSizes();
   }

   /**
    * Saves the grouping flag and the book pane scroll. firstVisibleItem is the value recorded
    * earlier, in onPause or on a configuration change, while the offset is read fresh from the
    * first child and is 0 when the list has no children. Any exception is swallowed, so a failed
    * read does not stop the save.
    */
   protected void onSaveInstanceState(Bundle outState)
   {
      Data.l(2, "onSaveInstanceState");
      super.onSaveInstanceState(outState);
      try
      {
         outState.putBoolean("menuGroupingEnabled", groupingEnabled);
         outState.putInt("firstVisibleItem", firstVisibleItem);
         View firstChild = booklist.getChildAt(0);
         outState.putInt("firstVisibleItemOffset", (firstChild == null) ? 0 : firstChild.getTop());
      } catch ( Throwable t )
      {
      }

   }
   /**
    * The defaults match a fresh start: grouping on and the list scrolled to the top.
    */
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      Data.l(2, "onRestoreInstanceState");
      super.onRestoreInstanceState(savedInstanceState);
      if ( savedInstanceState == null )
         return;

      groupingEnabled = savedInstanceState.getBoolean("menuGroupingEnabled", true);
      firstVisibleItem = savedInstanceState.getInt("firstVisibleItem", 0);
      firstVisibleItemOffset = savedInstanceState.getInt("firstVisibleItemOffset", 0);
   };

   /**
    * True while book details have been opened again for the next or previous book. onResume then
    * returns early and skips listener registration and the checks while the next details screen is
    * being launched.
    */
   private boolean doingBookDetailsSwipe;
   protected synchronized void onResume()
   {
      Data.l(2, "onResume");
      super.onResume();

      // When the app opened a book in the background, the activity is rebuilt from scratch and the
      // rest of onResume is skipped.
      if ( AppSettings.getAppOpenedBookInBackground(this) )
      {
         AppSettings.setAppOpenedBookInBackground(this, false);
         this.recreate();
         return;
      }

      if ( doingBookDetailsSwipe )
         return;

      // Registered on every full resume, so database changes reach onDatabaseChange.
      MetadataManager.registerOnDatabaseChangeListener(this);

      LicenseManager.onResume(this);

      // If we're not the missing books activity, check if a database upgrade is needed
      if ( !(this instanceof MissingBooksActivity) )
      {
         DatabaseUpgradeChecker.getAndBind(this).go();
      }
      // Coming back to the screen cancels a pending double-back exit.
      exitOnBackTap = false;

      setupScrollThumb();
      Data.setOnConnectAlarm(this);
      Data.setDeleteNewsAlarm(this);
   }

   /**
    * Records the book pane scroll so that positionBooklist can restore it and onSaveInstanceState
    * can save it. The top of the first child is 0, or negative when that row is partly scrolled
    * off.
    */
   protected synchronized void onPause()
   {
      Data.l(2, "onPause");

      if ( booklist != null )
      {
         firstVisibleItem = booklist.getFirstVisiblePosition();
         View firstChild = booklist.getChildAt(0);
         firstVisibleItemOffset = (firstChild == null) ? 0 : firstChild.getTop();
      }

      super.onPause();
   }


   protected void onDestroy()
   {
      Data.l(2, "onDestroy");
      // Matches the registration in onCreate.
      AppSettings.unregisterOnChangeListener(this, preferenceListener);
      super.onDestroy();
   }


   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      Data.l(2, "onActivityResult req=%d, res=%d", requestCode, resultCode);
      // A preference that needs a new activity takes priority over every other result.
      if ( Build.VERSION.SDK_INT >= 11 && recreateActivityOnResume )
      {
         recreate();
         return;
      }
      setFontSizes();
      // The position is the book list index that the details screen reports, or 0 when no data
      // came back.
      int position = 0;
      CustomBaseAdapter<BookList> adapter = (CustomBaseAdapter<BookList>)booklist.getAdapter();
      if ( data != null )
         position = data.getIntExtra("com.torbeto.cclibrary.bookListPosition", 0);
      doingBookDetailsSwipe = false;

      // Next book: for example, details reported position 4, so the position becomes 5. If
      // getRealCount is 5, that is past the end and a toast is shown. Otherwise details open for
      // book 5 with the changed flag carried over, and the method returns.
      if ( resultCode == RESULT_VIEW_NEXT )
      {
         if ( adapter == null )
            Toast.makeText(this, R.string.cannotGetBookDetailsNext, Toast.LENGTH_SHORT).show();
         else
         {
            position++;
            int chk = adapter.getRealCount();
            Data.l(2, "VIEW NEXT: position=%d, max=%d, fv=%d", position, chk, booklist.getFirstVisiblePosition());
            if ( position < chk )
            {
               if ( data != null )
                  showBookDetails(position, data.getBooleanExtra("com.torbeto.cclibrary.somethingChangedBefore", false), true);
               return;
            }
            Toast.makeText(this, R.string.atEndOfBookList, Toast.LENGTH_SHORT).show();
            if ( adapter.getLastPositionTapped() != position )
               booklist.smoothScrollToPosition(position);
         }
      } else if ( resultCode == RESULT_VIEW_PREVIOUS )
      {
         if ( adapter == null )
            Toast.makeText(this, R.string.cannotGetBookDetailsPrevious, Toast.LENGTH_SHORT).show();
         else
         {
            // Previous book: the search stops below index 0, so a reported position of 0 becomes
            // -1 and gives the beginning-of-list toast.
            position--;
            Data.l(2, "VIEW PREVIOUS: position=%d, v=%d", position, booklist.getFirstVisiblePosition());
            if ( position >= 0 )
            {
               if ( data != null )
                  showBookDetails(position, data.getBooleanExtra("com.torbeto.cclibrary.somethingChangedBefore", false), true);
               return;
            }
            Toast.makeText(this, R.string.atBeginningOfBookList, Toast.LENGTH_SHORT).show();
            if ( adapter.getLastPositionTapped() != position )
               booklist.smoothScrollToPosition(position);
         }
      }

      // Returning from the cloud screen only needs a new layout pass, which refills the panes when
      // the listener finishes.
      if ( requestCode == REQ_CLOUD_ACTIVITY )
      {
         slidingPaneLayout.requestLayout();
         globalLayoutFinished = false;
         globalLayoutPassCount = 0;
         return;
      } else if ( requestCode == REQ_POSSIBLE_BOOK_CHANGER )
      {
         // A category value tapped inside book details. The drawer state is rebuilt as if the user
         // had drilled down to that value. If the category is shown by first letters, a
         // first-letter level is pushed first, so back returns to the letter list; the letter
         // comes from the details extra.
         if ( resultCode == RESULT_CATEGORY_CLICKED && data != null )
         {
            if ( AppSettings.getClearSearchOnTap(this) )
               MetadataManager.getInstance().clearSearchResults();
            stateManager.clearStack();

            String c1 = data.getStringExtra("com.torbeto.cclibrary.clickedCategory");
            String c2 = data.getStringExtra("com.torbeto.cclibrary.clickedCategoryValue");
            String c3 = data.getStringExtra("com.torbeto.cclibrary.clickedCategoryFL");
            HashSet<String> groupsWithFirstLettersShown = AppSettings.getShowFirstLettersForGroupAsSet(this);
            if ( groupsWithFirstLettersShown.contains(c1) )
            {
               stateManager.setCurrentDisplayMode(this, MODE_CATEGORY_ALL_FL);
               stateManager.setCurrentCategory(this, c1);
               stateManager.setCurrentCategoryFirstLetter(this, c3, -1, -1);
               stateManager.pushStack();
            }
            stateManager.setCurrentDisplayMode(this, MODE_BOOKS_IN_CATEGORY);
            stateManager.setCurrentCategory(this, c1);
            stateManager.setCurrentCategoryValue(this, c2);

            String sortto = getAutosortKeyFromInternalCategoryName(c1);
            Sorter.getInstance().setSortBy(this, sortto, false);

            CCAnalytics.log("Grouped On", "In Details", translateGroupForAnalytics(c1));

            // Changing the result code makes the code below treat this like a changed book list,
            // which requests a new layout pass.
            resultCode = RESULT_BOOK_LIST_CHANGED;
         }
         if ( adapter != null )
         {
            // Check the position anyway to make sure the list has reloaded if necessary
            if (adapter.getLastPositionTapped() != position)
               booklist.setSelection(position);
         }
         String lastSortString = Sorter.getInstance().getSortBy(this);
         // RESULT_READ_INFO_CHANGED redraws fully only when the sort depends on read state;
         // otherwise the rows are just redrawn. Other non-negative codes, including
         // RESULT_CANCELED (0), request a full layout pass. RESULT_OK (-1) reaches the last
         // branch, which redraws only under the date-accessed sort and otherwise just rebuilds the
         // menu.
         if ( resultCode == RESULT_READ_INFO_CHANGED )
         {
            // Ok, checking for READ is a fudge for read/not read, but lets be lazy here
            if ( READ.equals(lastSortString) || DATE_READ.equals(lastSortString) )
               applyDisplaySettings();
            else
            {
               if ( adapter != null )
                  adapter.notifyDataSetChanged();
            }
            recomputeTwoLinePane();
         } else if ( resultCode >= 0 )
         {
            slidingPaneLayout.requestLayout();
            globalLayoutFinished = false;
            globalLayoutPassCount = 0;
         } else
         {
            if ( ACCESSED.equals(lastSortString) )
            {
               applyDisplaySettings();

            } else
            {
               invalidateOptionsMenu();
            }
         }

      } else if ( requestCode == REQ_SETTINGS_MENU )
      {
         // The settings screen can ask for the current drawer state to be stored as the startup
         // group. It is stored only while that option is on.
         if ( data != null && data.getBooleanExtra("com.torbeto.cclibrary.setGroupOnStartup", false)  && AppSettings.getUseStartupGroup(this) )
         {
            AppSettings.setStartupGroupBy(this, stateManager.getStateAsJson());
         }
         slidingPaneLayout.requestLayout();
         globalLayoutFinished = false;
         globalLayoutPassCount = 0;

      } else
         super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Opens book details for a list position, passing the book's primary key, the position, and
    * whether an earlier details screen changed something. A bad position fails in
    * currentBookListData.get and is reported with a toast instead of crashing the activity.
    */
   private void showBookDetails(int position, boolean somethingChangedBefore, boolean showingSecondPlus)
   {
      try
      {
         Intent intent = new Intent(this, BookDetails.class);
         Book book = currentBookListData.get(position);
         intent.putExtra("com.torbeto.cclibrary.bookPrimaryKey", book.getPriKey());
         intent.putExtra("com.torbeto.cclibrary.bookListPosition", position);
         intent.putExtra("com.torbeto.cclibrary.somethingChangedBefore", somethingChangedBefore);
         doingBookDetailsSwipe = showingSecondPlus;
         startActivityForResult(intent, REQ_POSSIBLE_BOOK_CHANGER);
      } catch ( Throwable t )
      {
         Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * Evaluates the pane buttons once per needComputePaneButtons request. Both buttons are hidden
    * when grouping is off, when pane buttons are turned off, or when the pane cannot slide.
    * Otherwise they are wired to open and close the pane, and the open button matches the pane
    * state. Returns true when it did this work, so the layout listener requests one more pass.
    */
   public boolean setupPaneButtons()
   {
      if ( !needComputePaneButtons )
         return false;

      if ( !groupingEnabled || !AppSettings.getUsePaneButtons(this) )
      {
         Data.l(1, "Removing pane buttons user request");
         paneCloseButton.setVisibility(View.GONE);
         paneOpenButton.setVisibility(View.GONE);

      } else if ( !slidingPaneLayout.isSlideable() )
      {
         Data.l(1, "Removing pane buttons not slidable");
         paneCloseButton.setVisibility(View.GONE);
         paneOpenButton.setVisibility(View.GONE);

      } else
      {
         Data.l(1, "Adding pane buttons");
         paneCloseButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               slidingPaneLayout.closePane();
               paneCloseButton.setVisibility(View.GONE);
            }
         });

         // While the pane is open the open button is only made INVISIBLE, not GONE, because
         // onPanelClosed shows it again only when it is INVISIBLE.
         int visibility = (slidingPaneLayout.isOpen()) ? View.INVISIBLE : View.VISIBLE;
         paneOpenButton.setVisibility(visibility);
         paneOpenButton.setEnabled(!slidingPaneLayout.isOpen());
         paneOpenButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               slidingPaneLayout.openPane();
            }
         });
      }
      needComputePaneButtons = false;
      return true;
   }

   /**
    * Reacts to preference changes. Changes to group selection or first-letter grouping clear the
    * navigation stack, because stored positions no longer match the drawer. The keys in the last
    * branch only mark the activity for recreation, which happens in onActivityResult when the
    * settings screen returns.
    */
   private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
   {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
      {
         // A null key, which SharedPreferences can pass when all preferences are cleared, is
         // ignored.
         if (key == null) return;
         if (key.equals(getString(R.string.pref_firstLetterGrouping)) ||
                 key.equals(getString(R.string.pref_selectedGroupsToShow)))
         {
            // Clear the state stack, it will be all wrong!
            stateManager.clearStack();
            getTopLevelGroupNames();

         } else if ( key.equals(getString(R.string.pref_usePaneButtons)) )
         {
            needComputePaneButtons = true;

         } else if ( key.equals(getString(R.string.pref_showPageButtons)) )
         {
            if ( !AppSettings.getShowPageButtons(MainActivity.this) )
            {
               scrollUpButton.setVisibility(View.GONE);
               scrollDownButton.setVisibility(View.GONE);
            } else
            {
               scrollUpButton.setVisibility(View.VISIBLE);
               scrollDownButton.setVisibility(View.VISIBLE);
            }
         } else if ( key.equals(getString(R.string.pref_showFirstLetterBoxInGroupPane)) )
         {
            int visibility = (AppSettings.getShowFirstLetterBoxInGroupPane(MainActivity.this)) ? View.VISIBLE : View.GONE;
            groupDrawerFirstLetterGrouping.setVisibility(visibility);

         } else if ( key.equals(getString(R.string.pref_groupOnCustomColumns1)) )
         {
            getTopLevelGroupNames();

         } else if ( key.equals(getString(R.string.pref_userDefinedSort1)) )
         {
            Sorter.getInstance().updateUserDefinedSort(MainActivity.this, 0);

         } else if ( key.equals(getString(R.string.pref_userDefinedSort2)) )
         {
            Sorter.getInstance().updateUserDefinedSort(MainActivity.this, 1);

         } else if ( key.equals(getString(R.string.pref_orientationLock)) )
         {
            Data.checkOrientationLock(MainActivity.this);

         } else if ( key.equals(getString(R.string.pref_showScrollThumbOnLeft)) ||
                 key.equals(getString(R.string.pref_showScrollThumbInBookList)) ||
                 key.equals(getString(R.string.pref_showScrollThumbInBookGrid)) ||
                 key.equals(getString(R.string.pref_showScrollThumbInGroupDrawer)) ||
                 key.equals(getString(R.string.pref_showScrollThumbPermanently)) ||
                 key.equals(getString(R.string.pref_openGroupingDrawerOnWideDevices)) ||
                 key.equals(getString(R.string.pref_ccApplicationLanguage)) ||
                 key.equals(getString(R.string.pref_attemptEinkCorrections)) ||
                 key.equals(getString(R.string.pref_booklistUseDeviceDateFormat)) )
         {
            recreateActivityOnResume = true;
         }
      }
   };



   // Called when the connection ends
   @Override
   protected void onDisconnect()
   {
      // After a connection ends, a book pane holding at most one row is reloaded through
      // onDatabaseChange. Whenever a book pane exists, the reader widgets are also updated.
      if ( booklist != null )
      {
         ListAdapter adapter = booklist.getAdapter();
         if ( adapter != null )
         {
            if ( adapter.getCount() <= 1 )
            {
               onDatabaseChange();
            }
         }

         // Get the widgets to go back to original pictures if disconnect
         // implicitly happens with us still alive
         UpdateReaderWidgets.updateReaderWidgets(this);
      }
   }

   private void setFontSizes()
   {
      FontSizeControl.setFontSize(headerText1, AppSettings.getFontSize(this, 1));
      FontSizeControl.setFontSize(headerText2, AppSettings.getFontSize(this, 1));
   }

   /**
    * Posted by onDatabaseChange, so the redraw runs wherever the handler runs instead of on the
    * caller's thread.
    */
   private Runnable updateList = new Runnable()
   {
      public void run()
      {
         applyDisplaySettings();
      }
   };

   /**
    * Only queues the redraw, and any failure while posting is caught, so the caller of the change
    * notification is not affected.
    */
   @Override
   public void onDatabaseChange()
   {
      try
      {
         handler.post(updateList);
      } catch (Throwable t)
      {
         Data.l("OnDatabaseChanged tossed exception", t);
      }
   }



   

   /**
    * A null display name, for example for a key missing from the group info, falls back to the
    * internal name. Every entry therefore has a display form, and the two maps hold the pair in
    * both directions.
    */
   private void addGroupToLists(String displayName, String internalName)
   {
      if ( displayName == null )
         displayName = internalName;
      displayableGroupNames.add(displayName);
      internalToDisplayGroupNames.put(internalName, displayName);
      displayToInternalGroupNames.put(displayName, internalName);
   }

   /**
    * Rebuilds the top-level list in the order of the selected group keys; the LinkedHashSet drops
    * duplicates and keeps the first occurrence. User collections are added at the end when the
    * metadata has any and the group info does not already list them.
    */
   private void getTopLevelGroupNames()
   {
      displayableGroupNames.clear();
      displayToInternalGroupNames.clear();
      LinkedHashMap<String, String> allColumns = AppSettings.getAllGroupInfo(this);
      LinkedHashSet<String> columnsWanted = new LinkedHashSet<String>(AppSettings.getSelectedGroupKeys(this));
      for ( String s : columnsWanted )
         addGroupToLists(allColumns.get(s), s);

      if ( MetadataManager.getInstance().hasUserCollections() )
      {
         if ( !allColumns.containsKey("userCollections") )
         {
            String display = getString(R.string.userCategories);
            addGroupToLists(display, "userCollections");
         }
      }
   }

   /**
    * Builds the sort submenu at run time from the sorts chosen for the menu. Each item is
    * checkable, and the two user-defined sorts stay disabled until they are defined. Group names
    * are refreshed first.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      Data.l(2, "onCreateOptionsMenu");
      getMenuInflater().inflate(R.menu.activity_main, menu);
      getTopLevelGroupNames();

      SubMenu sortMenu = menu.addSubMenu(0, R.id.menu_sort_bar_title, 2, R.string.sort);
      sortMenu.setIcon(R.drawable.ic_sort);
      sortMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

      Sorter.getInstance().initializeColumnKeys(this);
      Sorter sorter = Sorter.getInstance();
      for ( String key: AppSettings.getSortsToShowInMenu(this) )
      {
         int id = sorter.getSortMenuId(key);
         String name = sorter.getColumnName(key);
         MenuItem item = sortMenu.add(R.id.menu_sort_bar_group, id, 0, name).setCheckable(true);
         if ( id == R.id.menu_sort_custom_1 &&
             !AppSettings.getUserDefinedSortIsDefined(this, R.string.pref_userDefinedSort1) )
         {
            Data.setMenuItemEnabledOrDisabled(item, false);
         } else if ( id == R.id.menu_sort_custom_2 &&
                 !AppSettings.getUserDefinedSortIsDefined(this, R.string.pref_userDefinedSort2) )
         {
            Data.setMenuItemEnabledOrDisabled(item, false);
         }

      }

      // The exclusive flag makes checking one sort uncheck all the others.
      sortMenu.setGroupCheckable(R.id.menu_sort_bar_group, true, true);

      // Make sure this is initialized
      Sorter.getInstance().updateUserDefinedSort(this, 0);
      Sorter.getInstance().updateUserDefinedSort(this, 1);

      return true;
   }

   /**
    * A visible item always sits in the action bar with its text; otherwise it appears only in the
    * overflow menu.
    */
   private void setMenuItemInActionBar(MenuItem m, boolean visible)
   {
      if ( visible )
         m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      else
         m.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
   }

   /**
    * Runs after each invalidateOptionsMenu, which applyDisplaySettings calls on every redraw, so
    * the menu follows the current sort, view type and connection state.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      Data.l(2, "onPrepareOptionsMenu");
      setupConnectDisconnectMenus(menu);

      MenuItem rootSort = menu.findItem(R.id.menu_sort_bar_title);
      setMenuItemInActionBar(rootSort, !AppSettings.getSortOffActionBar(this));

      // Sorting is hidden while the user collections group is current. Otherwise the item for the
      // current sort is checked.
      if ( stateManager.getCurrentCategory() != null && stateManager.getCurrentCategory().equals(MetadataManager.getInstance().getUserCollectionsKey()) )
      {
         rootSort.setVisible(false);
      } else
      {
         rootSort.setVisible(true);
         rootSort.getIcon().setAlpha(255);
         MenuItem m = menu.findItem(Sorter.getInstance().getSortMenuId(Sorter.getInstance().getSortBy(this)));
         if ( m != null )
            m.setChecked(true);
      }

      // Night theme
      MenuItem mnt = menu.findItem(R.id.menu_nightTheme);
      // E-ink corrections hide the night theme item even when the setting asks to show it.
      boolean correctEinkToNight = Data.applyEinkCorrections(this);

      if ( !correctEinkToNight && AppSettings.getShowNightViewInMenu(this) )
      {
         mnt.setChecked(AppSettings.getNightViewSelected(this));
      } else
      {
         mnt.setEnabled(false);
         mnt.setVisible(false);
      }

      // Random book
      MenuItem mrb = menu.findItem(R.id.menu_random_book);
      mrb.setVisible(AppSettings.getShowRandomBookInMenu(this));

      MenuItem infom = menu.findItem(R.id.menu_about);
      String infotitle = Data.formatString("%s / %s", getString(R.string.about), getString(R.string.help));
      infom.setTitle(infotitle);

      MenuItem m = menu.findItem(R.id.menu_list_grid_toggle);
      m.setIcon(R.drawable.menu_list_grid_toggle_grid);
      setMenuItemInActionBar(m, !AppSettings.getViewOffActionBar(this));
      if ( AppSettings.getViewAsGrid(this) )
      {
         m.setIcon(R.drawable.menu_list_grid_toggle_list);
         m.setTitle(R.string.showBookList);
      } else
      {
         m.setIcon(R.drawable.menu_list_grid_toggle_grid);
         m.setTitle(R.string.showBookCovers);
      }

      // Grouping enabled?
      setGroupingEnabled(groupingEnabled);

      return true;
   }

   /**
    * Counted afresh in setupConnectDisconnectMenus. When exactly one connection item is enabled,
    * its id is kept so that the connect group item can start that connection directly.
    */
   private int numberOfConnectionsEnabled;
   private int menuIdForConnectIfOnlyOne;

   /**
    * Shows or hides one connection item. Each enabled item increments the count and replaces the
    * remembered id, so after all calls the id is that of the last enabled item.
    */
   private MenuItem prepareOneConnectionMenuItem(Menu menu, int menuId, boolean enabled)
   {
      MenuItem m = menu.findItem(menuId);
      if ( enabled )
      {
         m.setVisible(true);
         numberOfConnectionsEnabled++;
         menuIdForConnectIfOnlyOne = menuId;
      } else
         m.setVisible(false);
      return m;
   }

   /**
    * While connected, only disconnect is offered. Otherwise the connect group is shown, enabled
    * only while grouping is on, and every connection type is counted. For example, with only the
    * content server enabled the count is 1, its sub item is hidden and tapping connect starts it;
    * with none enabled the group item is disabled.
    */
   protected void setupConnectDisconnectMenus(Menu menu)
   {

      if ( Communicator.getInstance().isConnected() )
      {
         MenuItem mm = menu.findItem(R.id.menu_connect_group);
         mm.setVisible(false);
         setMenuItemInActionBar(mm, !AppSettings.getConnectOffActionBar(this));

         mm = menu.findItem(R.id.menu_disconnect);
         mm.setVisible(true);
         setMenuItemInActionBar(mm, !AppSettings.getDisconnectOffActionBar(this));

      } else
      {
         MenuItem mm = menu.findItem(R.id.menu_connect_group);
         mm.setVisible(true);
         Data.setActionBarItemEnabledOrDisabled(mm, groupingEnabled);
         setMenuItemInActionBar(mm, !AppSettings.getConnectOffActionBar(this));

         numberOfConnectionsEnabled = 0;

         // With format syncing on, the plain wireless item gets a new title and the syncing
         // variant appears as well, so both are counted.
         mm = prepareOneConnectionMenuItem(menu, R.id.menu_connect_wireless_device, AppSettings.getWirelessDeviceConnectionEnabled(this));
         if ( AppSettings.getSyncBookFormats(this) )
            mm.setTitle(R.string.asWirelessDeviceNotSyncing);
         prepareOneConnectionMenuItem(menu, R.id.menu_connect_wireless_device_syncing, AppSettings.getSyncBookFormats(this));
         prepareOneConnectionMenuItem(menu, R.id.menu_connect_content_server, AppSettings.getContentServerConnectionEnabled(this));

         if ( AppSettings.getCloudConnectionEnabled(this) )
         {
            Set<String> cloudProviders = AppSettings.getCloudProviders(this);
            // The generic cloud item counts only when no provider is chosen. When providers are
            // chosen it is hidden, and the item of each chosen provider is shown and counted
            // instead. Those items are found by index through parallel arrays of values, entries
            // and menu ids.
            MenuItem cc = prepareOneConnectionMenuItem(menu, R.id.menu_connect_cloud, cloudProviders.size() == 0);
            if ( cloudProviders.size() > 0 )
            {
               cc.setVisible(false);
               String[] cpv = getResources().getStringArray(R.array.pref_cloudProviderValues);
               String[] cpe = getResources().getStringArray(R.array.pref_cloudProviderEntries);
               TypedArray arr = getResources().obtainTypedArray(R.array.pref_cloudProviderMenus);
               for ( int i = 0; i < cpv.length; i++ )
               {
                  if ( cloudProviders.contains(cpv[i]) )
                  {
                     // getResourceId falls back to the index itself when the entry is not a
                     // resource.
                     int menuIDi = arr.getResourceId(i, i);
                     cc = prepareOneConnectionMenuItem(menu, menuIDi, true);
                     String name;
                     if ( menuIDi == R.id.menu_connect_cloud_google )
                        name = String.format("%s (%s)", getString(R.string.cloudConnectTo), getString(R.string.cloudProviderGoogleShort));
                     else
                        name = String.format("%s (%s)", getString(R.string.cloudConnectTo), cpe[i]);
                     cc.setTitle(name);
                     cc.setVisible(true);
                  }
               }
               // A TypedArray from obtainTypedArray must be recycled once it is no longer needed.
               arr.recycle();
            }
         } else
         {
            prepareOneConnectionMenuItem(menu, R.id.menu_connect_cloud, false);
         }

         if ( numberOfConnectionsEnabled == 0 )
         {
            MenuItem mc = menu.findItem(R.id.menu_connect_group);
            Data.setMenuItemEnabledOrDisabled(mc, false);

         } else if ( numberOfConnectionsEnabled == 1 )
         {
            // The connect group item connects directly, so hide the single sub item
            MenuItem mc = menu.findItem(menuIdForConnectIfOnlyOne);
            mc.setVisible(false);
         }
         mm = menu.findItem(R.id.menu_disconnect);
         mm.setVisible(false);
         setMenuItemInActionBar(mm, !AppSettings.getDisconnectOffActionBar(this));
      }
   }

   /**
    * Set by the first back press at the top level; a second back press while it is set exits. Menu
    * taps, drawer taps and onResume clear it.
    */
   protected boolean exitOnBackTap;
   private Toast quitToast;
   GestureDetector gestureDetector;

   /**
    * Package-private wrappers around setGroupingEnabled.
    */
   void disableGrouping()
   {
      setGroupingEnabled(false);
   }

   void enableGrouping()
   {
      setGroupingEnabled(true);
   }

   /**
    * Does nothing when the state is unchanged. Disabling swaps in the fake grouping view, resets
    * navigation to the top level and sets a new bar title. Enabling restores the real drawer and
    * rebuilds it. Both paths rebuild the menu, because whether the connect group is enabled
    * depends on grouping.
    */
   private void setGroupingEnabled(boolean isEnabled)
   {
      Data.l(1, "setGroupingEnabled isEnabled=%b", isEnabled);
      if ( groupingEnabled == isEnabled )
         return;

      groupingEnabled = isEnabled;
      if ( !groupingEnabled )
      {
         findViewById(R.id.fakeGroupingView).setVisibility(View.VISIBLE);
         findViewById(R.id.realGroupingView).setVisibility(View.GONE);

         // Clear the state stack, it will be all wrong!
         stateManager.clearStack();
         stateManager.setCurrentDisplayMode(this, MODE_UNSPECIFIED);

         getSupportActionBar().setTitle(R.string.groupingDisabled);

         invalidateOptionsMenu();

      } else
      {
         findViewById(R.id.fakeGroupingView).setVisibility(View.GONE);
         findViewById(R.id.realGroupingView).setVisibility(View.VISIBLE);

         getSupportActionBar().setTitle("");

         recomputeTwoLinePane();

         // Setup of devices can depend on grouping enabled/disabled
         invalidateOptionsMenu();
      }
   }


   /**
    * Back first walks the navigation stack: a stack that is not at the bottom is popped and
    * redrawn. At the bottom, in the root task, back resets a drilled-down mode to the top level
    * with the ungrouped sort. Otherwise it closes an open slideable drawer; failing that, it asks
    * for a second press, and on that press it disconnects and exits. Without a state manager, or
    * when the activity is not the task root, the normal back behavior applies.
    */
   @Override
   public void onBackPressed()
   {
      if ( stateManager == null )
      {
         super.onBackPressed();
         return;
      }
      Data.l(2, "Back pressed. depth = %d", stateManager.stackDepth());
      if ( stateManager.stackAtBottom() )
      {
         if ( isTaskRoot() )
         {
            if ( stateManager.getCurrentDisplayMode() != MODE_UNSPECIFIED )
            {
               stateManager.resetCurrentDisplayMode(this);
               Sorter.getInstance().setSortBy(this, AppSettings.getSortWhenNotGrouping(this), false);
               applyDisplaySettings();

            } else
            {
               if ( slidingPaneLayout.isSlideable() && slidingPaneLayout.isOpen() )
               {
                  slidingPaneLayout.closePane();
               } else
               {
                  if ( !exitOnBackTap )
                  {
                     quitToast = Toast.makeText(this, R.string.tapBackAgainToExit, Toast.LENGTH_SHORT);
                     quitToast.show();
                     exitOnBackTap = true;
                  } else
                  {
                     performDisconnect();
                     if ( quitToast != null )
                     {
                        quitToast.cancel();
                        quitToast = null;
                     }
                     exitOnBackTap = false;

                     super.onBackPressed();
                  }
               }
            }
         } else
            super.onBackPressed();

      } else
      {
         stateManager.popStack(this);
         applyDisplaySettings();
      }
   }

   /**
    * Picks the first-letter listing or the full listing for a category from the stored
    * first-letter set, then makes that category current.
    */
   private void setDisplayMode(String targetCategory)
   {
      HashSet<String> groupsWithFirstLettersShown = AppSettings.getShowFirstLettersForGroupAsSet(this);
      if ( groupsWithFirstLettersShown.contains(targetCategory) )
      {
         stateManager.setCurrentDisplayMode(this, MODE_CATEGORY_ALL_FL);
      } else
      {
         stateManager.setCurrentDisplayMode(this, MODE_CATEGORY_ALL);
      }
      stateManager.setCurrentCategory(this, targetCategory);
   }

   /**
    * Applies the scroll thumb settings to both panes: which side the thumb is on (API 11 and up),
    * whether fast scroll is on for the current list or grid, and, when the thumb is permanent,
    * keeps it always visible and draws the bars outside the content. For the drawer, the side and
    * permanence are set only on API 11 and up.
    */
   private void setupScrollThumb()
   {
      Data.l(2, "setupScrollThumb onLeft=%b, inGrid=%b, inList=%b, inDrawer=%b, always=%b",
         AppSettings.getShowScrollThumbOnLeft(this), AppSettings.getShowScrollThumbInBookGrid(this),
              AppSettings.getShowScrollThumbInBookList(this), AppSettings.getShowScrollThumbInGroupDrawer(this),
              AppSettings.getShowScrollThumbPermanently(this));

      if ( Build.VERSION.SDK_INT >= 11 )
      {
         if ( AppSettings.getShowScrollThumbOnLeft(this) )
            booklist.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
         else
            booklist.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
      }

      if ( (useGridView && AppSettings.getShowScrollThumbInBookGrid(this)) ||
              (!useGridView && AppSettings.getShowScrollThumbInBookList(this)) )
      {
         booklist.setFastScrollEnabled(true);
         if ( AppSettings.getShowScrollThumbPermanently(this) )
         {
            if (Build.VERSION.SDK_INT >= 11)
               booklist.setFastScrollAlwaysVisible(true);
            booklist.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
         } else
         {
            if ( Build.VERSION.SDK_INT >= 11 )
               booklist.setFastScrollAlwaysVisible(false);
            booklist.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
         }
      } else
      {
         booklist.setFastScrollEnabled(false);
      }

      if ( AppSettings.getShowScrollThumbInGroupDrawer(this) )
      {
         twoLineView.setFastScrollEnabled(true);
         if ( Build.VERSION.SDK_INT >= 11 )
         {
            if (AppSettings.getShowScrollThumbOnLeft(this))
               twoLineView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
            else
               twoLineView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);

            if (AppSettings.getShowScrollThumbPermanently(this))
            {
               twoLineView.setFastScrollAlwaysVisible(true);
               twoLineView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            } else
            {
               twoLineView.setFastScrollAlwaysVisible(false);
               twoLineView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            }
         }
      } else
      {
         twoLineView.setFastScrollEnabled(false);
      }
   }

   private void changeViewType()
   {
      // Toggle the view selected
      if ( emptyLibraryLayout.getVisibility() == View.VISIBLE )
      {
         Toast.makeText(this, Data.formatString("Can't show %s with empty library", useGridView ? "list" : "covers"),
                                                                           Toast.LENGTH_SHORT).show();
         return;
      }

      globalLayoutFinished = false;
      globalLayoutPassCount = 0;

      // Only the first visible position carries over to the other view type; the pixel offset is
      // reset to 0.
      firstVisibleItem = booklist.getFirstVisiblePosition();
      firstVisibleItemOffset = 0;

      setupListHeader();
      // The assignment inside the call flips useGridView and stores the new value in one step.
      AppSettings.setViewAsGrid(this, useGridView = !useGridView);

      AbsListView aw1 = (AbsListView)findViewById(R.id.bookgrid);
      AbsListView aw2 = (AbsListView)findViewById(R.id.booklist);
      booklist = useGridView ? aw1 : aw2;
      aw2.setVisibility(useGridView ? View.GONE : View.VISIBLE);
      aw1.setVisibility(useGridView ? View.VISIBLE : View.GONE);

      setupScrollThumb();
      // applyDisplaySettings returns at once while globalLayoutFinished is false, so both view
      // types are actually filled when the layout listener finishes.
      if ( !useGridView )
         applyDisplaySettings();
      
      CCAnalytics.logStringValue("View Type", AppSettings.getViewAsGrid(this) ? "View Grid" : "View List");
   }

   /**
    * An empty library, detected by the empty-library panel being visible, gives a toast and hides
    * the sort choices.
    */
   private boolean checkSortOk()
   {
      if ( emptyLibraryLayout.getVisibility() == View.VISIBLE )
      {
         Toast.makeText(this, "Can't sort an empty library", Toast.LENGTH_SHORT).show();
         return false;
      }
      return true;
   }

   /**
    * Returns true only when every selected storage folder is writable, and also when no folder is
    * selected. Otherwise it shows the read-only dialog listing the folders and returns false.
    */
   private boolean checkStorageFoldersWritable()
   {
      ArrayList<String> extensionFolders = AppSettings.getSelectedExtensions(this);
      ArrayList<String> roFolders = new ArrayList<>();

      for ( String ext : extensionFolders )
      {
         if ( !FileManager.folderIsWritable(this, ext) )
            roFolders.add(ext);
      }
      Log.d("READONLU", "" +roFolders.size());

      if ( roFolders.size() > 0 )
         MainActivityDialogs.showReadOnlyLibraryDialog(this, roFolders);
      else
         return true;
      return false;
   }


   /**
    * Starts the connection for a menu id and reports whether the id was a connection id. A
    * read-only library breaks out of the switch, so the id still counts as handled and the final
    * true is returned without connecting.
    */
   private boolean doConnectIfNeeded(int id)
   {
      switch ( id )
      {
         case R.id.menu_connect_content_server:
            if ( !checkStorageFoldersWritable() )
               break;

            // The content server is opened over Wi-Fi, or over mobile data when that is allowed.
            // Without either, the Wi-Fi dialog is shown; it receives the target class and the
            // request code so it can open the screen itself.
            if ( AppSettings.getCsAllow3g(this) || Data.isWiFiConnected()	 )
               startActivityForResult(new Intent(this, OpdsActivity.class), REQ_POSSIBLE_BOOK_CHANGER);
            else
               MainActivityDialogs.showTurnOnWifiDialog(this, OpdsActivity.class, REQ_POSSIBLE_BOOK_CHANGER);
            return true;
         case R.id.menu_connect_wireless_device:
         case R.id.menu_connect_wireless_device_syncing:
            // The syncing flag is stored before the writability check, so it matches the item that
            // was chosen.
            AppSettings.setSyncBookFormatsThisTime(this, (id == R.id.menu_connect_wireless_device_syncing));
            if ( !checkStorageFoldersWritable() )
               break;
            performConnect();
            invalidateOptionsMenu();
            return true;

         case R.id.menu_connect_cloud_onedrive:
         case R.id.menu_connect_cloud_google:
         case R.id.menu_connect_cloud_amazon:
         case R.id.menu_connect_cloud_dropbox:
         case R.id.menu_connect_cloud_box:
         case R.id.menu_connect_cloud_local:
            doCloudConnect(id);
            return true;

         case R.id.menu_connect_cloud:
            onNoProviderChosen();
            return true;

         default:
            return false;
      }
      return true;
   }

   /**
    * Selects the cloud provider whose menu id matches the tapped item, then opens the cloud screen
    * under REQ_CLOUD_ACTIVITY. If the provider needs a network, mobile data is not allowed and
    * Wi-Fi is off, the Wi-Fi dialog is shown instead. Nothing happens while a storage folder is
    * read-only, and an id with no match leaves the stored provider unchanged.
    */
   private void doCloudConnect(int id)
   {
      if ( checkStorageFoldersWritable() )
      {

      String[] cpv = getResources().getStringArray(R.array.pref_cloudProviderValues);
      TypedArray arr = getResources().obtainTypedArray(R.array.pref_cloudProviderMenus);
      for (int i = 0; i < cpv.length; i++)
      {
         int menuIDi = arr.getResourceId(i, i);
         if ( menuIDi == id )
         {
            AppSettings.setCurrentCloudProvider(this, cpv[i]);
            break;
         }
      }
      arr.recycle();

      if ( CloudAPIBase.getCurrentProvider().needsNetwork() && !AppSettings.getCloudAllowConnectionOver3G(this) && !
              Data.isWiFiConnected() )
      {
         MainActivityDialogs.showTurnOnWifiDialog(this, CloudActivity.class, REQ_CLOUD_ACTIVITY);
      } else
      {
         startActivityForResult(new Intent(this, CloudActivity.class), REQ_CLOUD_ACTIVITY);
      }
      }
   }


   /**
    * The order of the tests matters: the connect group item connects directly only when exactly
    * one connection is enabled, and connection ids are tried before disconnect and sort ids. Every
    * path returns true.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      exitOnBackTap = false;
      int id = item.getItemId();
      if ( id == android.R.id.home )
      {
         if ( slidingPaneLayout.isOpen() )
            slidingPaneLayout.closePane();
         else
            slidingPaneLayout.openPane();
         return true;

      } else if ( id == R.id.menu_connect_group && numberOfConnectionsEnabled == 1 )
      {
         doConnectIfNeeded(menuIdForConnectIfOnlyOne);
         return true;

      } else if ( id == R.id.menu_nightTheme )
      {
         // The theme is applied when the activity is created, so the activity is recreated after
         // the toggled value is stored.
         boolean val = item.isChecked();
         item.setChecked(!val);
         AppSettings.setNightViewSelected(this, !val);
         recreate(); // Destroy and recreate this activity because the theme changes
         return true;
      } else if ( id == R.id.menu_sort_bar_title )
      {
         // With an empty library, checkSortOk shows a toast and the sort choices are hidden inside
         // the submenu.
         if ( checkSortOk() )
            item.getSubMenu().setGroupVisible(R.id.menu_sort_bar_group, true);
         else
            item.getSubMenu().setGroupVisible(R.id.menu_sort_bar_group, false);

      } else if ( id == R.id.menu_list_grid_toggle )
      {
         changeViewType();

      } else if (doConnectIfNeeded(id))
      {
         return true;

      } else if ( id == R.id.menu_disconnect )
      {
         performDisconnect();
         invalidateOptionsMenu();

      } else if ( Sorter.getInstance().isSortMenuId(id) )
      {
         // A sort picked from the menu passes true as the last argument; the automatic sorts
         // chosen by grouping pass false.
         String key = Sorter.getInstance().getKeyFromMenuId(id);
         Sorter.getInstance().setSortBy(this, key, true);

         CCAnalytics.logStringValue("Sort", translateGroupForAnalytics(key));

         applyDisplaySettings();

      } else if ( id == R.id.menu_about )
      {
         MainActivityDialogs.showAboutDialog(this);

      } else if ( id == R.id.menu_privacy_policy )
      {
         Uri uri = Uri.parse("https://app-site.example/privacy-policy/");
         Intent showPrivacy = new Intent(Intent.ACTION_VIEW, uri );
         // Opening the browser fails when no installed activity handles the view intent; that case
         // is reported with a toast.
         try
         {
            startActivity(showPrivacy);
         } catch ( Throwable t )
         {

            Toast.makeText(this, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
         }

      } else if ( id == R.id.menu_translators )
      {
         MainActivityDialogs.showTranslationCreditDialog(this);

      } else if ( id == R.id.menu_settings )
      {
         startActivityForResult(new Intent(this, Preferences.class), REQ_SETTINGS_MENU);

      } else if ( id == R.id.menu_missing_books )
      {
         // Always sort by author, then title
         Sorter.getInstance().setSortBy(this, AUTHORS, true);
         Sorter.getInstance().setSortBy(this, TITLE, true);
         MetadataManager.getInstance().clearBooksMissingFilesCache();
         startActivityForResult(new Intent(this, MissingBooksActivity.class), REQ_POSSIBLE_BOOK_CHANGER);

      } else if ( id == R.id.menu_random_book )
      {
         try
         {
            // Math.random() is below 1, so the index falls in 0 to count-1; for example, 0.73 with
            // 200 books gives 146. The list is scrolled there and marked as tapped, and details
            // open. Any failure, such as an empty list, ends in a toast.
            int i = (int)(Math.random()*((CustomBaseAdapter)booklist.getAdapter()).getRealCount());
            Data.l(0, "Find random book. List length=%d, choice=%d", currentBookListData.size(), i);
            CCAnalytics.logStringValue("Find Random Book", "no label");
            booklist.setSelection(i);
            CustomBaseAdapter cba = (CustomBaseAdapter)booklist.getAdapter();
            cba.setLastPositionTapped(i);
            showBookDetails(i, false, false);

         } catch ( Throwable t )
         {
            Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_SHORT).show();
            Data.l("Find random book exception", t);
         }
      }

      return true;
   }

   /**
    * Offers the settings screen when the cloud is enabled but no provider is set. A
    * BadTokenException, thrown when the window is no longer valid, is swallowed so the dialog is
    * simply not shown.
    */
   public void onNoProviderChosen()
   {
      AlertDialog.Builder ad = Data.getBuilder(this);
      ad.setTitle(R.string.cloudProviderNotSet);
      ad.setMessage(getString(R.string.cloudNoProviderChosenSummary));

      ad.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            startActivityForResult(new Intent(MainActivity.this, Preferences.class), REQ_SETTINGS_MENU);
         }
      });
      ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
         }
      });
      try
      {
         ad.show();
      } catch (WindowManager.BadTokenException e)
      {
      }
   }

   /**
    * An empty string only clears an active search and sends the change notification. A non-empty
    * string resets navigation to the top level, runs Searcher, and stores the string and its type
    * for the next search dialog. The drawer is recomputed in both cases.
    */
   @Override
   public void performSearch(String searchString, boolean isSimple)
   {
      Data.l(3, "MainActivity: doing search %b, %s", isSimple, searchString);
      if ( searchString.length() == 0 )
      {
         MetadataManager meta = MetadataManager.getInstance();
         if ( meta.isSearchActive() )
         {
            meta.clearSearchResults();
            meta.notifyDbChange();
         }
      } else
      {
         CCAnalytics.logStringValue("Search", isSimple ? "Simple Search" : "Complex Search");
         stateManager.clearStack();
         stateManager.setCurrentDisplayMode(this, MODE_UNSPECIFIED);
         Searcher.search(this, searchString, isSimple);
         AppSettings.setLastSearchString(this, searchString);
         AppSettings.setLastSearchWasSimple(this, isSimple);
      }
      recomputeTwoLinePane();
   }


   /**
    * Opens a top-level group from its display name. It resets the stack, hides the subgroup
    * header, sets up the first-letter checkbox for the group, and picks the mode and the autosort.
    * Titles always start at first letters, and user collections clear any search first. An unknown
    * display name gives a toast after the stack has already been cleared.
    */
   private void topLevelGroupClicked(String groupName)
   {
      stateManager.clearStack();
      findViewById(R.id.am_subgroup_layout).setVisibility(View.GONE);
      String internalCategoryName = translateDisplayCategoryToInternal(groupName);
      if ( internalCategoryName == null )
      {
         Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_SHORT).show();
      } else
      {
         if ( !Data.isGroupNeverFirstLetter(this, internalCategoryName) )
         {
            groupDrawerFirstLetterGrouping.setEnabled(true);
            groupDrawerFirstLetterGrouping.setChecked(AppSettings.getShowFirstLettersForGroupAsSet(this).contains(internalCategoryName));
         } else
         {
            groupDrawerFirstLetterGrouping.setEnabled(false);
            groupDrawerFirstLetterGrouping.setChecked(false);
         }
         if ( internalCategoryName.equals(TITLE) )
         {
            stateManager.setCurrentDisplayMode(this, MODE_TITLES_ALL_FL);
            stateManager.setCurrentCategory(this, TITLE);
            Sorter.getInstance().setSortBy(this, AppSettings.getGroupPaneAutosort(this, getString(R.string.pref_gdAutosortTitle)), false);
         } else if ( internalCategoryName.equals(getString(R.string.userCategories)) )
         {
            performSearch("", false);
            setDisplayMode(MetadataManager.getInstance().getUserCollectionsKey());
         } else
         {
            String autosortKey;
            if ( internalCategoryName.equals(AUTHORS) )
            {
               autosortKey = AppSettings.getGroupPaneAutosort(this, getString(R.string.pref_gdAutosortAuthors));
            } else if ( internalCategoryName.equals(SERIES) )
            {
               autosortKey = AppSettings.getGroupPaneAutosort(this, getString(R.string.pref_gdAutosortSeries));
            } else if ( internalCategoryName.equals(TAGS) )
            {
               autosortKey = AppSettings.getGroupPaneAutosort(this, getString(R.string.pref_gdAutosortTags));

            } else if ( internalCategoryName.equals(PUBLISHER) )
            {
               autosortKey = AppSettings.getGroupPaneAutosort(this, getString(R.string.pref_gdAutosortPublisher));

            } else if ( internalCategoryName.equals(RATING) )
            {
               autosortKey = AppSettings.getGroupPaneAutosort(this, getString(R.string.pref_gdAutosortRating));

            } else if ( internalCategoryName.equals(READ) )
            {
               autosortKey = AppSettings.getGroupPaneAutosort(this, getString(R.string.pref_gdAutosortRead));

            } else // otherwise it's a custom column
            {
               // A custom column's autosort is read from a preference name made of a prefix and
               // the internal column name.
               autosortKey = AppSettings.getGroupPaneAutosort(this, getString(R.string.gdAutosortPrefNamePrefix) + internalCategoryName);
            }

            Sorter.getInstance().setSortBy(this, autosortKey, false);

            CCAnalytics.log("Grouped On", "In Drawer", translateGroupForAnalytics(internalCategoryName));
            setDisplayMode(internalCategoryName);
         }

         applyDisplaySettings();
      }
   }

   /**
    * Internal names that start with # are reported under one generic label, so #genre becomes
    * Custom Column and the column name itself is not sent.
    */
   private String translateGroupForAnalytics(String internalCategoryName)
   {
      if ( internalCategoryName.startsWith("#") )
         return "Custom Column";
      return internalCategoryName;
   }

   /**
    * Taps are ignored while grouping is off. At the top level a tap opens that group. Below it, a
    * tap either goes back through the header row or drills one level deeper, and then the panes
    * are redrawn.
    */
   public void onListItemClick(int position)
   {
      if ( !groupingEnabled )
         return;
      exitOnBackTap = false;
      if ( stateManager.getCurrentDisplayMode() == MODE_UNSPECIFIED )
      {
         topLevelGroupClicked(currentTwoLineListData.get(position).getPrimaryLine());
      } else
      {
         Data.l(3, "onListItemClick Tap: stack depth=%d, mode=%d", stateManager.stackDepth(), stateManager.getCurrentDisplayMode());
         String tappedCat = currentTwoLineListData.get(position).getPrimaryLine();
         if ( tappedCat.equals(EMPTY_CELL_PLACEHOLDER) )
            tappedCat = "";
         boolean goBackTapped = false;
         // The header row comes before the values, so a tap on it pops one level before the mode
         // change below runs.
         if ( position < twoLineHeaderElementCount )
         {
            goBackTapped = true;
            stateManager.popStack(this);
         }

         // When leaving a letter list, the letter's scroll state is stored and the level is
         // pushed, so back returns to the same list at the same place.
         if ( stateManager.getCurrentDisplayMode() == MODE_TITLES_ALL_FL || stateManager.getCurrentDisplayMode() == MODE_CATEGORY_ALL_FL )
         {
            if ( !goBackTapped )
            {
               // Remember the scroll position of the first letter list
               View wantedView = twoLineView.getChildAt(0);

               if ( wantedView == null )
               {
                  stateManager.setCurrentCategoryFirstLetter(this, tappedCat, -1, -1);
               } else
               {
                  int pos = twoLineView.getFirstVisiblePosition();
                  int offset = wantedView.getTop();
                  stateManager.setCurrentCategoryFirstLetter(this, tappedCat, pos, offset);
               }
            }
            stateManager.pushStack();
         }

         boolean restoreSort = false;
         Data.l(3, "onListItemClick Setting current cat to '%s'", tappedCat);
         stateManager.setCurrentCategoryValue(this, tappedCat);
         // Titles: tapping a letter moves to the title letter-chosen mode. Categories shown by
         // first letter: tapping a letter moves to the values under it. In any value list, tapping
         // a value opens its books. restoreSort marks the taps that show books, which may close
         // the drawer.
         switch ( stateManager.getCurrentDisplayMode() )
         {
         case MODE_TITLES_ALL_FL:
         case MODE_TITLES_FL_CHOSEN:
            stateManager.setCurrentDisplayMode(this, MODE_TITLES_FL_CHOSEN);
            stateManager.setCurrentCategoryFirstLetter(this, tappedCat, -1, 0);
            restoreSort = true;
            break;

         case MODE_CATEGORY_ALL_FL:
            stateManager.setCurrentDisplayMode(this, MODE_CATEGORY_FL_CHOSEN);
            stateManager.setCurrentCategoryFirstLetter(this, tappedCat, -1, 0);
            break;

         case MODE_CATEGORY_FL_CHOSEN:
         case MODE_BOOKS_IN_CATEGORY:
         case MODE_CATEGORY_ALL:
            stateManager.setCurrentDisplayMode(this, MODE_BOOKS_IN_CATEGORY);
            restoreSort = true;
            break;

         case MODE_UNSPECIFIED:
         default:
            break;
         }
         applyDisplaySettings();

         if ( restoreSort )
         {
            if (AppSettings.getCloseGroupingPaneOnSelect(this))
            {
               slidingPaneLayout.closePane();
            }
         }
      }
   }

   /**
    * Turns a long-pressed drawer row into a search: a prefix search for first letters and an
    * exact-value search for values. For example, the value Fiction in category tags with match
    * false stores not tags:"=Fiction" as the last search. With match true the row is also opened
    * as a normal tap; with false the book pane is refilled through filterNone.
    */
   private void doLongClickSearch(int position, boolean match)
   {
      String selectedValue = currentTwoLineListData.get(position).getPrimaryLine();
      Data.l(3, "MainActivity: doing longClick search. position=%d, match=%b, value=%s", position, match, selectedValue);

      MetadataManager meta = MetadataManager.getInstance();
      meta.clearSearchResults();

      BookList searchResults = null;
      String searchStr = "";
      if ( selectedValue.equals(EMPTY_CELL_PLACEHOLDER) )
         selectedValue = "";
      switch ( stateManager.getCurrentDisplayMode() )
      {
      case MODE_TITLES_ALL_FL:
      case MODE_TITLES_FL_CHOSEN:
         // Do search of all titles starting with this first letter(s)
         searchStr = Data.formatString("%s:\"%s%s\"", "title", "~^", selectedValue);
         searchResults = meta.getAllTitlesStartingWith(selectedValue, -1, match);
         break;

      case MODE_CATEGORY_ALL_FL:
         // Do search of all books from selected category starting with this first letter(s)
         searchStr = Data.formatString("%s:\"%s%s\"", stateManager.getCurrentCategory(), "~^", selectedValue);
         searchResults = meta.getAllBooksStartingWith(stateManager.getCurrentCategory(), selectedValue, -1, match);
         break;

      case MODE_CATEGORY_FL_CHOSEN:
         // Do search of all books from selected category with exactly this value
         searchStr = Data.formatString("%s:\"%s%s\"", stateManager.getCurrentCategory(), "=", selectedValue);
         searchResults = meta.getAllBooks(stateManager.getCurrentCategory(), selectedValue, match);
         break;

      case MODE_CATEGORY_ALL:
         searchStr = Data.formatString("%s:\"%s%s\"", stateManager.getCurrentCategory(), "=", selectedValue);
         searchResults = meta.getAllBooks(stateManager.getCurrentCategory(), selectedValue, match);
         break;

      case MODE_BOOKS_IN_CATEGORY:
         searchStr = Data.formatString("%s:\"%s%s\"", stateManager.getCurrentCategory(), "=", selectedValue);
         searchResults = meta.getAllBooks(stateManager.getCurrentCategory(), selectedValue, match);
         break;

      case MODE_UNSPECIFIED:
      default:
         break;
      }
      // MODE_UNSPECIFIED leaves the search string empty, so nothing is changed in that mode.
      if ( searchStr.length() > 0 )
      {
         if ( !match )
            searchStr = "not " + searchStr;
         meta.setSearchResults(searchResults);
         AppSettings.setLastSearchString(this, searchStr);
         if ( match )
            onListItemClick(position);
         else
            filterMethods.filterNone(this);
         recomputeTwoLinePane();
      }
   }

   /**
    * Refused for user collections and at the top level. Otherwise a dialog offers a matching
    * search, a not-matching search or cancel; position is final so the button handlers can use it.
    */
   public void onTwoLineListItemLongClick(final int position)
   {
      Data.l(3, "onTwoLineListItemLongClick: position=%d, mode=%d", position, stateManager.getCurrentDisplayMode());
      exitOnBackTap = false;
      if ( stateManager.getCurrentCategory() != null && stateManager.getCurrentCategory().equals(MetadataManager.getInstance().getUserCollectionsKey()) )
      {
         Toast.makeText(this, R.string.searchCantLongPressUserCollections, Toast.LENGTH_SHORT).show();
         return;
      }
      if ( stateManager.getCurrentDisplayMode() == MODE_UNSPECIFIED )
      {
         Toast.makeText(this, R.string.cannotLongPressSearch, Toast.LENGTH_SHORT).show();
         return;
      }
      AlertDialog.Builder ad = Data.getBuilder(this);
      ad.setTitle(R.string.search);
      ad.setMessage(getString(R.string.howToSearchText));
      ad.setPositiveButton(R.string.searchMatching, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            // Do a search of all books matching what is in the line pane
            doLongClickSearch(position, true);
         }
      });
      ad.setNeutralButton(R.string.searchNotMatching, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            // Do a search of all books not matching what is in the line pane
            doLongClickSearch(position, false);
         }
      });
      ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
         }
      });
      ad.show();
   }


   /**
    * Returns the display name of the autosort column for a drawer group, or null when the setting
    * to show it is off or the autosort is NONE.
    */
   private String getAutosortString(String category)
   {
      String ret = null;
      if ( AppSettings.getShowAutosortSpecInGroupingDrawer(this) )
      {
         String internalCategoryName = translateDisplayCategoryToInternal(category);
         String autosortKey = getAutosortKeyFromInternalCategoryName(internalCategoryName);
         if ( !NONE.equals(autosortKey) )
         {
            ret = Sorter.getInstance().getColumnName(autosortKey);
         }
      }
      return ret;
   }

   // Called to redo the lists at the top level when the screen details have changed
   void applyDisplaySettings()
   {
      // Returns at once until the first layout pass has finished; computeGridViewParams sizes the
      // columns from booklist.getWidth(). Otherwise it clears the highlighted value, rebuilds the
      // menu, fills the drawer and the book pane for the current mode, and then restores the book
      // scroll.
      if ( !globalLayoutFinished )
         return;

      Data.l(3, "ApplyDisplaySettings: setting=%d, stack depth=%d", stateManager.getCurrentDisplayMode(), stateManager.stackDepth());
      lastTwoLineTapped = null;
      invalidateOptionsMenu();

      switch ( stateManager.getCurrentDisplayMode() )
      {
      case MODE_UNSPECIFIED:
         findViewById(R.id.am_subgroup_layout).setVisibility(View.GONE);
         ArrayList<TwoLine> twolineList = new ArrayList<TwoLine>();
         // Each group row can carry its autosort column. The group header adds the ungrouped sort
         // when that setting is on, and filterNone fills the book pane.
         for ( String s: displayableGroupNames )
         {
            String autoSort = getAutosortString(s);
            twolineList.add(new TwoLine(s, 0, false, 0, null, autoSort));
         }
         String autoSort = "";
         if ( AppSettings.getShowAutosortSpecInGroupingDrawer(this) )
         {
            String act =  AppSettings.getSortWhenNotGrouping(this);
            if ( !NONE.equals(act) )
            {
               String st = Data.formatString(getString(R.string.autosortBy), Sorter.getInstance().getColumnName(act));
               autoSort = " " + st;
            }
         }
         TextView tv = (TextView)findViewById(R.id.am_group_text);
         tv.setText(getString(R.string.group)+autoSort);
         FontSizeControl.setFontSize(tv, AppSettings.getFontSize(this, 0));
         setTwolineListData(twolineList, "", "");
         filterMethods.filterNone(this);
         break;

      case MODE_TITLES_ALL_FL:
         filterMethods.filterTitle(this, true);
         positionFirstLetter();
         break;

      case MODE_TITLES_FL_CHOSEN:
         lastTwoLineTapped = stateManager.getCurrentCategoryValue();
         filterMethods.expandTitleFirstLetter(this, lastTwoLineTapped);
         selectTappedItem(lastTwoLineTapped);
         break;

      case MODE_CATEGORY_ALL_FL:
         // filterCategory returns non-null when the category should be listed whole; in that case
         // the mode is switched and control runs on into MODE_CATEGORY_ALL with no break.
         String restoreFirstLetter = filterMethods.filterCategory(this, stateManager.getCurrentCategory(), AppSettings.getShowEmptyValuesInGroupingDrawer(this));
         if ( restoreFirstLetter != null )
         {
            // Show the whole category instead, falling through to MODE_CATEGORY_ALL
            stateManager.setCurrentCategoryFirstLetter(this, restoreFirstLetter, -1, -1);
            stateManager.setCurrentDisplayMode(this, MODE_CATEGORY_ALL);
         } else
         {
            positionFirstLetter();
            break;
         }

      case MODE_CATEGORY_ALL:
         filterMethods.showAllInCategory(this, stateManager.getCurrentCategory(), true, AppSettings.getShowEmptyValuesInGroupingDrawer(this));
         break;

      case MODE_CATEGORY_FL_CHOSEN:
         filterMethods.expandCategoryFirstLetter(this, stateManager.getCurrentCategory(), stateManager.getCurrentCategoryValue(), true);
         break;

      case MODE_BOOKS_IN_CATEGORY:
         lastTwoLineTapped = stateManager.getCurrentCategoryValue();
         filterMethods.getBooksWithCategoryValue(this, stateManager.getCurrentCategory(), lastTwoLineTapped);
         selectTappedItem(lastTwoLineTapped);
         break;
      }

      positionBooklist();
   }

   /**
    * Restores the letter list scroll saved in onListItemClick. Posting the call puts
    * setSelectionFromTop after the layout of the adapter that was just set. A position of -1 from
    * a reset is passed through unchanged.
    */
   private void positionFirstLetter()
   {
      Data.l(3, "positionFirstLetter category want FL=%s at position %d and offset %d",
              stateManager.getCurrentCategoryFirstLetter(),
              stateManager.getCurrentCategoryFirstLetterPosition(),
              stateManager.getCurrentCategoryFirstLetterOffset());

      final int position = stateManager.getCurrentCategoryFirstLetterPosition();
      final int offset = stateManager.getCurrentCategoryFirstLetterOffset();
      twoLineView.post(new Runnable()
      {
         @Override
         public void run()
         {
            twoLineView.setSelectionFromTop(position, offset);
         }
      });
   }


   /**
    * Restores the saved book scroll once, then sets firstVisibleItem to -1 so later redraws keep
    * the user's own scroll. A ListView takes the position and offset directly. A grid selects the
    * position and, after layout, scrolls by the negated offset; for example, a saved top of -40
    * scrolls 40 pixels further.
    */
   private void positionBooklist()
   {
      Data.l(3, "positionBooklist: first visible=%d, offset=%d", firstVisibleItem, firstVisibleItemOffset);
      if ( firstVisibleItem < 0 )
         return;

      if ( booklist instanceof ListView )
      {
         ((ListView)booklist).setSelectionFromTop(firstVisibleItem, firstVisibleItemOffset);
      } else
      {
         booklist.setSelection(firstVisibleItem);
         booklist.post(new Runnable()
         {
            @Override
            public void run()
            {
               if ( booklist instanceof GridView )
               {
                  booklist.smoothScrollBy(-firstVisibleItemOffset, 0);
               }
            }
         });
      }

      firstVisibleItem = -1;
   }

   /**
    * Rebuilds the drawer for modes that show a parent level around a chosen value. It switches to
    * the parent mode for the FilterMethods call, switches back, and sets the bar title. It does
    * nothing before the first layout pass has finished.
    */
   private void recomputeTwoLinePane()
   {
      if ( !globalLayoutFinished )
         return;

      Data.l(3, "recomputeTwoLinePane: curmode=" + stateManager.getCurrentDisplayMode());
      // We also need to recompute the two line pane so the images are correct
      // Implemented by backing up thru the mode list
      // Careful because breaking a mode sometimes reinitializes other variables
      groupDrawerFirstLetterGrouping.setText(R.string.firstLettersWhenGrouping);
      switch ( stateManager.getCurrentDisplayMode() )
      {
      case MODE_BOOKS_IN_CATEGORY:
         String currentCategory = stateManager.getCurrentCategory();
         HashSet<String> groupsWithFirstLettersShown = AppSettings.getShowFirstLettersForGroupAsSet(this);
         if ( !groupsWithFirstLettersShown.contains(currentCategory) || stateManager.getCurrentCategoryFirstLetter() == null )
         {
            filterMethods.showAllInCategory(this, currentCategory, false, AppSettings.getShowEmptyValuesInGroupingDrawer(this));
         } else
         {
            // The mode is switched to MODE_CATEGORY_FL_CHOSEN only for this call and restored
            // right after, so the current mode ends as it started.
            stateManager.setCurrentDisplayMode(this, MODE_CATEGORY_FL_CHOSEN);
            filterMethods.expandCategoryFirstLetter(this, currentCategory, stateManager.getCurrentCategoryFirstLetter(), false);
            stateManager.setCurrentDisplayMode(this, MODE_BOOKS_IN_CATEGORY);
         }
         setTitle(stateManager.getCurrentCategoryValue());
         break;

      case MODE_TITLES_FL_CHOSEN:
         stateManager.setCurrentDisplayMode(this, MODE_TITLES_ALL_FL);
         filterMethods.filterTitle(this, false);
         stateManager.setCurrentDisplayMode(this, MODE_TITLES_FL_CHOSEN);
         setTitle(stateManager.getCurrentCategoryFirstLetter());
         // After the title letter list is rebuilt, the whole display is redrawn for the chosen
         // letter.
         applyDisplaySettings();
         break;

      case MODE_CATEGORY_ALL_FL:
      case MODE_CATEGORY_ALL:
         setDisplayMode(stateManager.getCurrentCategory());
         break;
      case MODE_TITLES_ALL_FL:
         applyDisplaySettings();
         break;
      }
      if ( lastTwoLineTapped != null )
         selectTappedItem(lastTwoLineTapped);

   }

   /**
    * Marks the row whose primary line equals the value as selected and clears every other row;
    * with duplicates, the last match stays selected. The header row is flagged as a back row only
    * when a match exists, and an empty value matches the placeholder row. The list then scrolls
    * one row past the match, so a match at 12 scrolls to 13; the scroll is posted so it runs after
    * the change notification.
    */
   private void selectTappedItem(String currentVal)
   {
      Data.l(3, "selectTappedItem: currentVal=" + currentVal);
      if ( currentVal.length() == 0 )
         currentVal = EMPTY_CELL_PLACEHOLDER;

      int selectedItem = -1;
      if ( currentTwoLineListData != null )
      {
         if ( twoLineHeaderElementCount > 0 )
            currentTwoLineListData.get(twoLineHeaderElementCount-1).setIsBack(false);
         for ( int i = 0; i < currentTwoLineListData.size(); i++ )
         {
            TwoLine twoLine = currentTwoLineListData.get(i);
            twoLine.setIsSelected(false);
            if ( currentVal.equals(twoLine.getPrimaryLine()) )
            {
               if ( selectedItem >= 0 )
                  currentTwoLineListData.get(selectedItem).setIsSelected(false);
               twoLine.setIsSelected(true);
               if ( twoLineHeaderElementCount > 0 )
                  currentTwoLineListData.get(twoLineHeaderElementCount-1).setIsBack(true);
               selectedItem = i;
            }
         }
         TwoLineListAdapter adapter = (TwoLineListAdapter)twoLineView.getAdapter();
         adapter.notifyDataSetChanged();

         if ( selectedItem >= 0 )
         {
            final int sel = selectedItem;
            twoLineView.post(new Runnable()
            {
               @Override
               public void run()
               {
                  twoLineView.smoothScrollToPosition(sel+1);
               }
            });
         }
      }
   }

   /**
    * While a search is active, the line shows the last search string, the match count and the book
    * word from bookOrBooks; otherwise it shows just the search label.
    */
   private String searchHeaderLine(MetadataManager metadataManager)
   {
      String searchHeader;
      if ( metadataManager.isSearchActive() )
      {
         int searchMatches = metadataManager.getCountOfBooksInSearchResults();
         searchHeader = Data.formatString(getString(R.string.searchHeaderLine),
            AppSettings.getLastSearchString(this), searchMatches, bookOrBooks(searchMatches));
      } else
         searchHeader = getString(R.string.search);
      return searchHeader;
   }

   /**
    * The singular is used only for exactly 1; 0 uses the plural.
    */
   public String bookOrBooks(int n)
   {
      return getString(n == 1 ? R.string.book : R.string.books);
   }

   /**
    * The first header line shows the group or no grouping, the book count and the sort; the second
    * shows the search summary. In grid mode only books with a primary key of 0 or more are
    * counted, so 10 entries with 2 negative keys show 8. The bar title shows the category and the
    * current value, or no grouping while grouping is enabled.
    */
   private void setHeaderLines(BookList bookList, String category, String curCat)
   {
      int matches = bookList.size();
      if ( booklist instanceof GridView )
      {
         matches = 0;
         for ( Book book: bookList )
            if ( book.getPriKey() >= 0 )
               matches++;
      }
      String headerLine1;
      if ( category.length() == 0 )
      {
         headerLine1 = Data.formatString("%s\n%d %s",
            getString(R.string.noGrouping), matches, bookOrBooks(matches));
         if ( groupingEnabled )
            getSupportActionBar().setTitle(R.string.noGrouping);
      } else
      {
         headerLine1 = Data.formatString("%s\n%d %s",
                 category, matches, bookOrBooks(matches));
         setTitle(curCat);
      }

      String sortBy = Sorter.getInstance().getSortBy(this);
      Sorter sorter = Sorter.getInstance();
      // The sort text is one of three forms: not sorted; a user-defined sort name with no
      // direction; or a column name with ascending when getSortDir returns 1 and descending
      // otherwise.
      if ( sorter.isNoneSort(sortBy) )
         headerLine1 = headerLine1 + getString(R.string.notSorted);
      else if ( sorter.isUserDefinedSort(sortBy) )
         headerLine1 = headerLine1 + Data.formatString(" %s %s",
                 getString(R.string.sortedby), Sorter.getInstance().getColumnName(Sorter.getInstance().getSortBy(this)));
      else
         headerLine1 = headerLine1 + Data.formatString(" %s %s (%s)",
                 getString(R.string.sortedby), Sorter.getInstance().getColumnName(Sorter.getInstance().getSortBy(this)),
            Sorter.getInstance().getSortDir(this) == 1 ? getString(R.string.ascending) : getString(R.string.descending));
      headerText1.setText(headerLine1);

      String searchHeader = searchHeaderLine(MetadataManager.getInstance());
      headerText2.setText(searchHeader);
   }

   /**
    * A String argument selects this overload instead of Activity.setTitle(CharSequence). The title
    * is the display name of the current category followed by the value, such as Series: Dune; a
    * null or empty value shows the category alone.
    */
   private void setTitle(String curCat)
   {
      String internalCat = stateManager.getCurrentCategory();
      String displayCat = translateInternalCategoryToDisplay(internalCat);
      String appended = (curCat != null && curCat.length() > 0) ? displayCat + ": " + curCat : displayCat;
      getSupportActionBar().setTitle(appended);
   }

   public void setTwolineListData(ArrayList<TwoLine> twoLineListData, String category, String currentCat)
   {
      // The header lines are refreshed from the last book list before the drawer changes.
      if ( currentBookListData != null )
         setHeaderLines(currentBookListData, category, currentCat);

      // Sanity check for two line places
      for ( int i = 0; i < twoLineListData.size(); i++ )
      {
         TwoLine twoLine = twoLineListData.get(i);
         if ( twoLine.getPrimaryLine().length() == 0 )
            twoLine.setPrimaryLine(EMPTY_CELL_PLACEHOLDER);
      }

      TextView tiv = (TextView)findViewById(R.id.am_group_tap_indicator);
      // Below the top level, the subgroup header shows the category and its autosort, and its tag
      // keeps the display name for the tap handler. In the value list under a chosen letter, a row
      // with that letter is inserted at index 0 and counted as a header row.
      if ( stateManager.getCurrentDisplayMode() != MODE_UNSPECIFIED )
      {
         TextView tv = (TextView)findViewById(R.id.am_subgroup_text);
         FontSizeControl.setFontSize(tv, AppSettings.getFontSize(this, 0));
         String internalCatName = stateManager.getCurrentCategory();
         String displayCat = translateInternalCategoryToDisplay(internalCatName);
         tv.setTag(displayCat);

         String autoSort = getAutosortString(displayCat);
         if ( autoSort != null )
            autoSort = displayCat + " " + Data.formatString(getString(R.string.autosortBy), autoSort);
         else
            autoSort = displayCat;
         tv.setText(autoSort);

         tv.setPadding((int)getResources().getDimension(R.dimen.twoLineLevelPadding), 0, 0, 0);
         findViewById(R.id.am_subgroup_layout).setVisibility(View.VISIBLE);
         twoLineHeaderElementCount = 0;

         if ( stateManager.getCurrentDisplayMode() == MODE_CATEGORY_FL_CHOSEN )
         {
            String currentCategoryValue = stateManager.getCurrentCategoryFirstLetter();
            if ( currentCategoryValue.length() == 0 )
               currentCategoryValue = EMPTY_CELL_PLACEHOLDER;
            twoLineListData.add(0, new TwoLine(currentCategoryValue, 1, true, 0, category, null));
            twoLineHeaderElementCount++;
         }
         tiv.setText("<");
      } else
      {
         tiv.setText("");
      }

      currentTwoLineListData = twoLineListData;
      // The drawer is hierarchical only when a category string was passed and the values under a
      // chosen letter are being listed for a category marked hierarchical in the settings.
      boolean hierarchicalList = (category != null && category.length() > 0 &&
              stateManager.getCurrentCategory() != null &&
              AppSettings.getHierarchicalGroupsAsSet(this).contains(stateManager.getCurrentCategory()) &&
              stateManager.getCurrentDisplayMode() == MODE_CATEGORY_FL_CHOSEN);


      Data.l(3, "creating twoline adapter. Category=%s, currentCat=%s, isHier=%b", category, stateManager.getCurrentCategory(), hierarchicalList);
      // A new adapter is created on every call. Focus moves to the drawer while it is open.
      TwoLineListAdapter adapter = new TwoLineListAdapter(this, hierarchicalList);
      twoLineView.setAdapter(adapter);
      adapter.setData(twoLineListData);
      if ( slidingPaneLayout.isOpen() )
         twoLineView.requestFocus();
   }

   /**
    * Maps an internal category to its autosort preference. A null name throws inside the try, and
    * NONE is returned.
    */
   private String getAutosortKeyFromInternalCategoryName(String internalCatName)
   {
      String ret = NONE;
      try
      {
         if ( internalCatName.equals(TITLE) )
         {
            ret = AppSettings.getGroupPaneAutosort(this, getString(R.string.pref_gdAutosortTitle));
         } else if ( internalCatName.equals(AUTHORS) )
         {
            ret = AppSettings.getGroupPaneAutosort(this, getString(R.string.pref_gdAutosortAuthors));
         } else if ( internalCatName.equals(PUBLISHER) )
         {
            ret = AppSettings.getGroupPaneAutosort(this, getString(R.string.pref_gdAutosortPublisher));
         } else if ( internalCatName.equals(TAGS) )
         {
            ret = AppSettings.getGroupPaneAutosort(this, getString(R.string.pref_gdAutosortTags));
         } else if ( internalCatName.equals(SERIES) )
         {
            ret = AppSettings.getGroupPaneAutosort(this, getString(R.string.pref_gdAutosortSeries));

         } else if ( internalCatName.equals(RATING) )
         {
            ret = AppSettings.getGroupPaneAutosort(this, getString(R.string.pref_gdAutosortRating));

         } else if ( internalCatName.equals(READ) )
         {
            ret = AppSettings.getGroupPaneAutosort(this, getString(R.string.pref_gdAutosortRead));

         } else // otherwise it's a custom column
         {
            ret = AppSettings.getGroupPaneAutosort(this, getString(R.string.gdAutosortPrefNamePrefix) + internalCatName);
         }
      } catch (Throwable t) {
      }

      return ret;
   }

   /**
    * HashMap.get returns null for an unknown name, so callers receive null rather than the input.
    * The fallback return runs only if the lookup throws.
    */
   private String translateInternalCategoryToDisplay(String internalName)
   {
      try
      {
         String displayName = internalToDisplayGroupNames.get(internalName);
         return displayName;
      } catch ( Throwable t ) {}
      return internalName;
   }

   private String translateDisplayCategoryToInternal(String displayName)
   {
      try
      {
         String internalName = displayToInternalGroupNames.get(displayName);
         return internalName;
      } catch ( Throwable t ) {}
      return displayName;
   }

   /**
    * Sizes the cover grid from the pane width. For example, with a 200 px thumbnail, an 8 px
    * margin and a 1080 px pane, each card is 216 px wide, and 140 px when portrait is forced. That
    * gives 7 columns; the adapter then chooses the shelf background.
    */
   private CustomBaseAdapter<BookList> computeGridViewParams()
   {
      BookGridListAdapter bookgridListAdapter = new BookGridListAdapter(this);
      int gridSize = AppSettings.getCoverViewThumbnailSize(this);
      int gridHPad = (int)getResources().getDimension(R.dimen.gridviewImageMargin);
      int adjusteGridHPad = 2* gridHPad;
      int gridCardWidth = gridSize + adjusteGridHPad;
      int containerWidth = booklist.getWidth();
      boolean forcePortrait;
      boolean useAspectRatio;
      String coverAspectRatio = AppSettings.getCoverAspectRatio(this);
      if ( coverAspectRatio.equals(getString(R.string.square_ar)) )
      {
         forcePortrait = false;
         useAspectRatio = true;
      } else if ( coverAspectRatio.equals(getString(R.string.square_noar)) )
      {
         forcePortrait = false;
         useAspectRatio = false;
      } else if ( coverAspectRatio.equals(getString(R.string.portrait_noar)) )
      {
         forcePortrait = true;
         useAspectRatio = false;
      } else
      {
         forcePortrait = true;
         useAspectRatio = true;
      }

      int paneSizeCardWidth = gridCardWidth;
      // The compound assignment truncates to int, so 216 * 0.65 = 140.4 becomes 140.
      if ( forcePortrait )
         paneSizeCardWidth *= 0.65;
      double paneSizeCardWidthD = paneSizeCardWidth;
      double percentHole = 0.25;
      // A column is added once the leftover width reaches 75% of a card: (1080 + 35) / 140 = 7.96
      // gives 7 columns. At least one column is kept on very narrow panes.
      int numberOfColumns = (int)((containerWidth + percentHole*paneSizeCardWidthD) / paneSizeCardWidthD);
      numberOfColumns = Math.max(1, numberOfColumns);
      int columnWidth;
      int columnHeight;
      int columnWidthForOpenPane;
      columnWidth = containerWidth / numberOfColumns;
      columnWidth -= (int)getResources().getDimension(R.dimen.gridviewInterCellPadding);
      // The scale factor compares the card width with the real column slot: 140 / (1080 / 7 =
      // 154.3) = 0.907. The column height becomes 216 / 0.907 = 238, and the open-pane width
      // becomes 140 / 0.907 = 154.
      double scaleFactor = paneSizeCardWidth / ((float)containerWidth / numberOfColumns);
      columnHeight = (int)((double)gridCardWidth / scaleFactor);
      columnWidthForOpenPane = (int)((double)paneSizeCardWidthD / scaleFactor);
      Data.l(3, "computeGridViewParams W=%d, NC=%d, SF=%f, PCW=%d, GCW=%d, GCH=%d, GIS=%d",
              containerWidth, numberOfColumns, scaleFactor, columnWidthForOpenPane, columnWidth, columnHeight, gridSize);
      ((GridView)booklist).setNumColumns(numberOfColumns);
      // A non-negative result is a shelf background resource, otherwise use a single color
      int bgShelf = bookgridListAdapter.setSizes(columnWidth, columnHeight, numberOfColumns, columnWidthForOpenPane, forcePortrait, useAspectRatio);

      if ( bgShelf >= 0 )
         booklist.setBackgroundResource(bgShelf);
      else
         booklist.setBackgroundColor(AppSettings.getSingleShelfColor(this));

      return bookgridListAdapter;
   }

   /**
    * Shows the books for the current mode. It updates the header lines, swaps in the empty-library
    * panel when there are no books, and caps the list at 10,000,000 books. It then builds a list
    * or grid adapter with the right emphasis and records the data for showBookDetails.
    */
   public void setBookListData(BookList data, String category, String currentCategory)
   {
      Data.l(3, "setBookListData: count=%d, line1=%s, category=%s", data.size(), category, currentCategory);
      setHeaderLines(data, category, currentCategory);

      // With no books, the panel shows a help image for a library that is empty, with text that
      // depends on whether a connection is open, or a nothing-to-display message for a filter with
      // no matches. The panel is switched in only while the list is still showing.
      if ( data.size() == 0 )
      {
         if ( booklist.getVisibility() != View.GONE )
         {
            emptyLibraryLayout.setVisibility(View.VISIBLE);
            booklist.setVisibility(View.GONE);
            if ( MetadataManager.getInstance().getNumberOfBooks() == 0 )
            {
               emptyLibraryImage.setImageResource(R.drawable.empty_library_help_graphic);
               if ( Communicator.getInstance().isConnected() )
                  emptyLibraryTextView.setText(R.string.emptyListMessageConnected);
               else
                  emptyLibraryTextView.setText(R.string.emptyListMessage);

            } else
            {
               emptyLibraryImage.setImageResource(R.drawable.no_books_image);
               emptyLibraryTextView.setText(R.string.emptyListNothingToDisplay);
            }
         }

      } else if (booklist.getVisibility() == View.GONE )
      {
         emptyLibraryLayout.setVisibility(View.GONE);
         booklist.setVisibility(View.VISIBLE);
      }

      View bookLimitReached = findViewById(R.id.bookLimitReached);
      // At exactly the limit the notice appears without trimming; above it, removeRange keeps
      // indices 0 to 9,999,999.
      if ( data.size() >= 10000000 )
      {
         if ( bookLimitReached.getVisibility() != View.VISIBLE )
            bookLimitReached.setVisibility(View.VISIBLE);
         if ( data.size() > 10000000 )
         {
            data.removeRange(10000000, data.size());
         }
      } else
      {
         if ( bookLimitReached.getVisibility() != View.GONE )
            bookLimitReached.setVisibility(View.GONE);
      }

      // Author emphasis follows an author sort. In list mode, a chosen title letter or category
      // value always emphasizes titles.
      CustomBaseAdapter.Emphasis emphasis;
      if ( Sorter.getInstance().getSortBy(this).equals(AUTHORS) )
         emphasis = CustomBaseAdapter.Emphasis.AUTHOR;
      else
         emphasis = CustomBaseAdapter.Emphasis.TITLE;

      CustomBaseAdapter<BookList> adapter;
      if ( useGridView )
      {
         adapter = computeGridViewParams();
         adapter.setEmphasis(emphasis);
      } else
      {
         adapter = new BookListAdapter(this);
         if ( stateManager.getCurrentDisplayMode() == MODE_TITLES_FL_CHOSEN ||
              stateManager.getCurrentDisplayMode() == MODE_BOOKS_IN_CATEGORY )
         {
            adapter.setEmphasis(CustomBaseAdapter.Emphasis.TITLE);
         } else
         {
            adapter.setEmphasis(emphasis);
         }
      }
      adapter.setData(data);

      // booklist is always one of the two widgets from the layout, so reaching the exception means
      // that rule has been broken.
      if ( booklist instanceof ListView )
         ((ListView)booklist).setAdapter(adapter);
      else if ( booklist instanceof GridView )
         ((GridView)booklist).setAdapter(adapter);
      else
         throw new IllegalStateException("booklist should only be a ListView or GridView");

      if ( !slidingPaneLayout.isOpen() )
         booklist.requestFocus();

      currentBookListData = data;
   }


   /**
    * 1000 * 60 * 60 * 24 = 86,400,000 ms, well inside the int range.
    */
   private static final int MILLIS_IN_24_HOURS = 1000 * 60 * 60 * 24;
   private static final int CONNECT_COUNT_BEFORE_DIALOG = 3;
   /**
    * Asks only once: when the stored first connection time is at least 24 hours old and wireless
    * plus content server connections total at least 3. The asked flag is stored before the dialog
    * appears, so the dialog is not shown again.
    */
   private void checkWhetherRateUsDialogShouldBeShown()
   {
      if ( AppSettings.getHasBeenAskedToRate(this) )
         return;

      boolean timeMet = System.currentTimeMillis() - AppSettings.getTimeOfFirstConnect(this) >= (MILLIS_IN_24_HOURS);
      boolean countMet = AppSettings.getWdConnectionCount(this) + AppSettings.getCsConnectionCount(this) >= CONNECT_COUNT_BEFORE_DIALOG;

      if ( timeMet && countMet )
      {
         AppSettings.setHasBeenAskedToRate(this, true);
         MainActivityDialogs.showRateUsDialog(this);
      }
   }

   // Ads
   private AdSize getAdSize() {
      // Determine the screen width to use for the ad width.
      Display display = getWindowManager().getDefaultDisplay();
      DisplayMetrics outMetrics = new DisplayMetrics();
      display.getMetrics(outMetrics);

      float widthPixels = outMetrics.widthPixels;
      float density = outMetrics.density;

      // Converts the screen width from pixels to density-independent units, so 1080 px at density
      // 2.625 gives 411. The anchored adaptive banner size for the current orientation is computed
      // from that width.
      int adWidth = (int) (widthPixels / density);

      // Get adaptive ad size for setting on the ad view.
      return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
              this, adWidth);
   }

   private ImageButton scrollUpButton;
   private ImageButton scrollDownButton;

  /**
   * Set in showAd from the ad view in the layout.
   */
  private AdView adView;

   /**
    * Hashes the string's bytes, taken in the platform default charset, with MD5. Each digest byte
    * is masked to 0..255 and appended using Integer.toHexString. Returns an empty string when the
    * MD5 algorithm is not available.
    */
   public String md5(String s) {

      try {
         // Create MD5 Hash
         MessageDigest digest = java.security.MessageDigest
                 .getInstance("MD5");
         digest.update(s.getBytes());
         byte messageDigest[] = digest.digest();

         // Create Hex String
         StringBuffer hexString = new StringBuffer();
         for (int i = 0; i < messageDigest.length; i++)
            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
         return hexString.toString();

      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
      }
      return "";
   }

   /**
    * Builds a default ad request, loads it into the layout's ad view and attaches a listener whose
    * callbacks only write log lines.
    */
   public void showAd () {

      adView = (AdView)findViewById(R.id.adView);
      AdRequest adRequest =  new
              AdRequest.Builder().build();

      adView.loadAd(adRequest);
      adView.setAdListener(new AdListener () {

         @Override
         public void onAdLoaded() {
            Log.d("CalibreAndroid Adview", "ad loaded");
         }

         @Override
         public void onAdOpened() {
            Log.d("CalibreAndroid Adview", "ad opened");
         }

         @Override
         public void onAdClosed() {
            Log.d("CalibreAndroid Adview", "ad closed");
         }


      });
   }



   /**
    * Closes the drawer on a mostly horizontal leftward fling. For example, a fling from x 500 to x
    * 300 moves 200 > 150 pixels left, and with 40 < 100 pixels of vertical drift the pane closes.
    * Other flings return false so the list can still scroll.
    */
   class GestureListener extends GestureDetector.SimpleOnGestureListener
   {
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
      {
         if (e1 != null  && e2 != null)
         {
            // Close the pane on a mostly horizontal leftward fling
            if ( (((int)e1.getX() - (int)e2.getX()) > 150) &&
                    Math.abs(((int)e1.getY() - (int)e2.getY())) < 100 )
            {
               slidingPaneLayout.closePane();
               return true;
            }
         }
         return false;  // Allow scrolling if little sideways motion
      }
   }


   /**
    * Holds the drawer mode, the current category, value and first letter, and the back stack. It
    * is created in onCreate; onBackPressed falls back to the default behavior while it is null.
    */
   private StateManager stateManager;

}
