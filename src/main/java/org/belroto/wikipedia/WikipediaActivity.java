/*
 * Shows the mobile Wikipedia site in one or more WebViews stacked inside a container view, with a
 * side drawer for switching between them. Toolbar buttons, menu items and incoming intents build
 * URLs from the language chosen by detectLanguage. Nearly every URL, including each link the user
 * follows, passes through processUrl, which rewrites Chinese variant paths before loading. Pages
 * can be bookmarked, or saved offline on an AsyncTask that shows a progress notification; both
 * paths capture a thumbnail and insert rows through the content provider. Most actions target
 * whichever view currentWebView points to, and that field is reassigned when a drawer entry is
 * chosen or a link opens in a new window.
 */
package org.belroto.wikipedia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.belroto.wikipedia.v2.utils.WikiConfig;
import org.belroto.wikipedia.v2.utils.WikiUtil;

public class WikipediaActivity extends SherlockActivity {
   static final String LOGTAG = "HTMLViewerActivity";
   static final int MAXFILESIZE = 8096;
   NotificationCompat.Builder mBuilder;
   NotificationManager mNotificationManager;
   Notification notification;
   private Context mApplicationContext;
   private AdView adView = null;
   private FindDialog mFindDialog = null;
   /**
    * Group rows seeded on first run: initialize fills this with eight entries and userAlert
    * inserts each one into the group table.
    */
   private List<ContentValues> data = new ArrayList<ContentValues>(9);
   private static final String CURRENT_FRAGMENT_TAG = "fragmentPosition";
   private DrawerLayout mDrawerLayout;
   private ListView mDrawerList;
   /**
    * The view that toolbar buttons, menu items and intents act on; onCreate, selectItem and the
    * context menu's new-window item reassign it.
    */
   private WebView currentWebView;
   /**
    * The adapter is built on this same list, so its addWindow and removeWindow change it too, and
    * onDestroy destroys every view held here.
    */
   private List<MyWindow> windows = new ArrayList<MyWindow>();
   public ListAdapter windowsAdapter;
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The cookie sync manager has to exist before onResume, onStop and onProgressChanged fetch
      // it with getInstance.
      CookieSyncManager.createInstance(this);
      AnalyticsUtils.getInstance(this).trackPageView("/wikipedia");
      // Window features must be requested before setContentView; this one turns on the progress
      // bar that onProgressChanged drives.
      requestWindowFeature(Window.FEATURE_PROGRESS);
      setContentView(R.layout.main);
      mApplicationContext = getApplicationContext();
      // Although typed as a WebView, this view is used only as a container: WebView is a
      // ViewGroup, so onCreate and createWindows add each page view to it with addView.
      rootWebView = (WebView)findViewById(R.id.webview);

      findViewById(R.id.nav_back).setOnClickListener(new OnClickListener(){

         @Override
         public void onClick(View v) {
            currentWebView.goBack();
         }
         
      });
      findViewById(R.id.nav_forward).setOnClickListener(new OnClickListener(){

         @Override
         public void onClick(View v) {
            currentWebView.goForward();
         }
         
      });
      findViewById(R.id.list).setOnClickListener(new OnClickListener(){

         @Override
         public void onClick(View v) {              
            Intent intent=new Intent(getApplication(),ReadingListFragmentActivity.class);
            startActivity(intent);
         }
         
      });
      findViewById(R.id.search).setOnClickListener(new OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            search();
         }
      });
      findViewById(R.id.random).setOnClickListener(new OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            String lang = detectLanguage();
            String mUrl = String.format("http://%s.m.wikipedia.org/wiki/Special:Random", lang);

            String url = processUrl(mUrl);
            currentWebView.loadUrl(url);
         }
      });
      findViewById(R.id.switch_language).setOnClickListener(new OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            switchTo();
         }
      });
      findViewById(R.id.share).setOnClickListener(new OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            // Shares the current view's title and address as plain text through the system
            // chooser.
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TITLE, currentWebView.getTitle());
            share.putExtra(Intent.EXTRA_TEXT, currentWebView.getUrl());

            startActivity(Intent.createChooser(share, getText(R.string.menu_share)));
         }
      });
      findViewById(R.id.setting).setOnClickListener(new OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            settings();
         }
      });
      // The first page view is built here, and createWindows repeats the same steps for later
      // windows, so shared setup belongs in initWebviewSetting.
      GwikiWebview newWebview = new GwikiWebview(this);
      currentWebView = newWebview;
      initWebviewSetting(newWebview);
     
      rootWebView.addView(newWebview);
      newWebview.bringToFront();
      newWebview.requestFocus();
      // Only this first view is registered here; GwikiWebview adds its link entries in its own
      // onCreateContextMenu.
      registerForContextMenu(currentWebView);

      // restoreState returns null when the bundle holds no usable state, so both a fresh start and
      // a failed restore go through handleIntent. A successful restore keeps the restored page and
      // only re-enables the Up arrow for reading-list launches.
      if (savedInstanceState == null || currentWebView.restoreState(savedInstanceState) == null) {
         handleIntent(getIntent());
      } else if ("load_offline".equals(getIntent().getAction()) || "load_online".equals(getIntent().getAction())) {
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
      // Ads are attached only when the pro key package is not installed.
      if (!WikiUtil.isProInstalled(this))
      {
         attachAdmobAd();
      }
      userAlert();
      // The first view becomes the first window entry, which sits at list position 1 below the
      // header.
      MyWindow rootWindow = new MyWindow();
      rootWindow.setmWebView(currentWebView);
      currentWebView.bringToFront();
      currentWebView.requestFocus();
      mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
      mDrawerList = (ListView)findViewById(R.id.left_drawer);
      
      // The header takes list position 0, which selectItem treats as the new-window action, so
      // each window entry is shifted down by one.
      View header = getLayoutInflater().inflate(R.layout.slide_panel_header, null);
      mDrawerList.setHeaderDividersEnabled(true);
      mDrawerList.addHeaderView(header);
      windowsAdapter = new ListAdapter(this, R.layout.slide_panel_list_item, windows);
      mDrawerList.setAdapter(windowsAdapter);
      windowsAdapter.addWindow(rootWindow);
      mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

   }
   /**
    * Position 0 (the header) opens a new window on the language home page and adds it to the
    * drawer. Any other position p shows windows.get(p - 1), so position 1 is the first window.
    * Switching raises the chosen view with bringToFront instead of removing the others, so every
    * window stays in the container with its page and history.
    */
   private void selectItem(int position) {
      //click header
      if(position == 0){
         currentWebView = createWindows(getInitWikipediaUrl());
         MyWindow window = new MyWindow();
         window.setmWebView(currentWebView);
         windowsAdapter.addWindow(window);
         mDrawerLayout.closeDrawer(mDrawerList);
      }else{
         MyWindow window = windows.get(position-1);
         currentWebView = window.getmWebView();
         currentWebView.bringToFront();
         getSupportActionBar().setTitle(currentWebView.getTitle());
         mDrawerList.setItemChecked(position, true);
         mDrawerLayout.closeDrawer(mDrawerList);
      }
   }
   /**
    * Configures a new page view, starts loading url, stacks it on top of the container and returns
    * it; the callers then make it currentWebView and wrap it in a MyWindow for the drawer.
    */
   private WebView createWindows(String url){
      GwikiWebview newWebview = new GwikiWebview(this);
      initWebviewSetting(newWebview);
      newWebview.loadUrl(url);
      rootWebView.addView(newWebview);
      newWebview.bringToFront();
      newWebview.requestFocus();
      return newWebview;
   }
   /**
    * populate user rating dialog and initialize the database setting.
    */
   private void userAlert(){
      SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
      // The launch counter is updated on each call here, before the one-time seeding below.
      populateRatingAlert();
      // init_data defaults to true, so only the first run seeds the groups; the false flag is
      // committed only after all inserts have run.
      boolean firstRun = setting.getBoolean("init_data", true);
      if(firstRun){
        initialize();
        for(ContentValues values: data){
               getContentResolver().insert(Wikipedia.WikipediaColumns.GROUP_URI, values);
        }
        setting.edit().putBoolean("init_data", false).commit();
      }
   }

   /**
    * Container for all page views; see onCreate.
    */
   private WebView rootWebView;

   /**
    * Applies the shared setup to one page view. JavaScript, DOM storage and geolocation are
    * enabled for the mobile site, a fixed user agent string is sent, and the default font size
    * comes from the text_size preference, stored as a string such as "16" and parsed with
    * Integer.valueOf.
    */
   @SuppressLint("SetJavaScriptEnabled")
   private void initWebviewSetting(WebView mWebView){
      SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
      mWebView.getSettings().setJavaScriptEnabled(true);
      mWebView.getSettings().setGeolocationEnabled(true);
      mWebView.getSettings().setDomStorageEnabled(true);
      mWebView.setWebChromeClient(new WebChrome());
      mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
      // Color 0 is fully transparent, so the container shows through until a theme background is
      // applied.
      mWebView.setBackgroundColor(0);
      mWebView.setHapticFeedbackEnabled(true);
      mWebView.setLongClickable(true);
      disableControls(mWebView);
      WebSettings settings = mWebView.getSettings();
      settings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
      settings.setUseWideViewPort(true);
      settings.setSavePassword(false);
      settings.setSaveFormData(false);
      settings.setSupportZoom(true);
      settings.supportMultipleWindows();
      String textSize = setting.getString("text_size", "16");
      settings.setDefaultFontSize(Integer.valueOf(textSize));

      // setThemeWithBackground colors currentWebView; onProgressChanged also sets the background
      // of each view once its page finishes.
      setThemeWithBackground();

      mWebView.setWebViewClient(new WebViewClient()
      {

         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String mUrl = processUrl(url);
            view.loadUrl(mUrl);

            return true;
         }

      });

   }

   /**
    * disable webview's zoom control buttons
    * 
    * @param mWebview
    */
   @TargetApi(11)
   private void disableControls(WebView mWebview) {
      // setDisplayZoomControls exists only from API 11, so older devices keep the default
      // controls. Newer ones get pinch zoom with the on-screen buttons hidden.
      if (Build.VERSION.SDK_INT >= 11) {
         mWebview.getSettings().setBuiltInZoomControls(true);
         mWebview.getSettings().setDisplayZoomControls(false);
      }
   }

   /**
    * Reads the theme preference, which defaults to "light"; only the exact value "dark" gives
    * black, and any other value gives white.
    */
   public void setThemeWithBackground()
   {
      String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "light");
      if ("dark".equals(theme))
      {
         currentWebView.setBackgroundResource(android.R.color.black);
      }
      else
      {
         currentWebView.setBackgroundResource(android.R.color.white);
      }
   }

   /**
    * initialize data, only init once.
    */
   private void initialize(){
      // Only the "all" group sets group_type (to 1); the other seven rows omit it. Names come from
      // string resources, so they are stored in the language that is active on first run.
      ContentValues all = new ContentValues();
      all.put("group_name", getText(R.string.all).toString());
      all.put("group_type", 1);

      ContentValues history = new ContentValues();
      history.put("group_name", getText(R.string.history).toString());

      ContentValues society = new ContentValues();
      society.put("group_name", getText(R.string.society).toString());

      ContentValues biography = new ContentValues();
      biography.put("group_name", getText(R.string.biography).toString());

      ContentValues mathematics = new ContentValues();
      mathematics.put("group_name", getText(R.string.mathematics).toString());

      ContentValues technology = new ContentValues();
      technology.put("group_name", getText(R.string.technology).toString());
      
      ContentValues geography = new ContentValues();
      geography.put("group_name", getText(R.string.geography).toString());
      
      ContentValues science = new ContentValues();
      science.put("group_name", getText(R.string.science).toString());

      data.add(all);
      data.add(history);
      data.add(society);
      data.add(biography);
      data.add(mathematics);
      data.add(technology);
      data.add(geography);
      data.add(science);
   }

   /**
    * Shows a bare dialog with a single yes button and no title or message.
    */
   private void tellTolovelyUser(){
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
         }
      });
      // Showing Alert Message
      alertDialog.show();
   }

   /**
    * usingCount counts calls to this method, made from userAlert in onCreate. The prompt appears
    * when the stored count is a nonzero multiple of five and isRating is still false: for stored
    * counts 0, 5, 10 it shows for 5 and 10 but not 0. The count is written as count + 1 after the
    * check whether or not the dialog is shown, so the buttons never change it.
    */
   public void populateRatingAlert() {

      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
      final int count = prefs.getInt("usingCount", 0);
      boolean isRating = prefs.getBoolean("isRating", false);

      if (!(count == 0) && (count % 5 == 0) && !isRating) {
         AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);  
         alertDialog.setTitle(R.string.thanks_title);                                                                             
         alertDialog.setMessage(R.string.thanks_content);
         alertDialog.setPositiveButton(R.string.rating, new DialogInterface.OnClickListener() {

           public void onClick(DialogInterface dialog, int which) {  
                AnalyticsUtils.getInstance(WikipediaActivity.this).trackEvent("RatingStat", "Click", "Yes", 0);
                
                // Once isRating is true the prompt never returns. Later and upgrade leave it
                // false, so the prompt comes back five calls later.
                prefs.edit().putBoolean("isRating", true).commit();
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=org.belroto.wikipedia"));
               
                startActivity(marketIntent);               
                return;
           }

         });
         alertDialog.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
               AnalyticsUtils.getInstance(WikipediaActivity.this).trackEvent("RatingStat", "Click", "Later", 0);
               dialog.cancel();
               return;
            }

         });
         alertDialog.setNeutralButton(R.string.menu_upgrade, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
               AnalyticsUtils.getInstance(WikipediaActivity.this).trackEvent("RatingStat", "Click", "upgrade", 0);
               upgradeToPro();
               return;
            }

         });
                    
         alertDialog.show();
      }

      final SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("usingCount", count + 1).commit();
   }
   /**
    * The default is the device language if it appears in language_url, otherwise "en"; a stored
    * default_lang overrides both. For example, device "fr" with no stored choice gives "fr", and
    * stored "zh-tw" gives "zh".
    */
   private String detectLanguage()
   {
      SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
      String locale = Locale.getDefault().getLanguage();
      String defaultLang = "en";
      if(Arrays.asList(getResources().getStringArray(R.array.language_url)).contains(locale)){
         defaultLang = locale;
      }
      
      String lang = setting.getString("default_lang", defaultLang);
      // The result is used as the subdomain, and the traditional variant shares the zh host;
      // processUrl adds the /zh-tw/ path from the same preference.
      if("zh-tw".equals(lang))
      {
         lang = "zh";
      }
     return lang;
   }
   /** admobAdView */
   public void attachAdmobAd(){

      // The banner goes into the adline container of the main layout, and a generic request starts
      // loading it.
      adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");       
      LinearLayout layout = (LinearLayout)findViewById(R.id.adline);

      // Add the adView to it
      layout.addView(adView);
      // Initiate a generic request to load it with an ad

      AdRequest request = new AdRequest();
      adView.loadAd(request);
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Pairs with stopSync in onStop, so cookies are synced only while the activity is visible.
      CookieSyncManager.getInstance().startSync();

   }

   /* save webview state when destroy it */
   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Only currentWebView's history is saved; onCreate restores it into a single new view, and
      // other windows are not kept.
      currentWebView.saveState(outState);
   }

   @Override
   protected void onStop() {
      super.onStop();
     
      // Stopping sync, clearing the container and halting the current load happen each time the
      // activity leaves the screen; the views themselves are destroyed only in onDestroy.
      CookieSyncManager.getInstance().stopSync();
      rootWebView.clearView();
      currentWebView.stopLoading();
   }

   /* when app closed completely,free memory by destroying webview */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      rootWebView.clearView();
      // Each window's WebView is destroyed to free its native resources; after this the windows
      // must not be used.
      for (MyWindow window : windows) {
         window.getmWebView().destroy();
      }
     
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back walks the current view's history first. With no history left it finishes the activity
      // directly, without going through confirmExit. Other keys return false without reaching the
      // superclass.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && currentWebView.canGoBack()) {
         currentWebView.goBack();
         return true;
      } else if ((keyCode == KeyEvent.KEYCODE_BACK)){
         finish();
         return true;
      }
      return false;
   }
   
   /**
    * When last_visited_remember is on, the current URL is stored under last_visted_url, the same
    * key handleIntent reads on a plain launch. After finishing, the home screen intent is started,
    * so the user lands on the launcher.
    */
   public void confirmExit() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.exit_title);
      builder.setMessage(R.string.exit_desc);
      builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(WikipediaActivity.this);
            boolean remember =  setting.getBoolean("last_visited_remember", false);
            if(remember){
               String currentUrl = currentWebView.getUrl();
               setting.edit().putString("last_visted_url", currentUrl).commit();
            }
            finish();
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
         }
      });
      builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
         }
      });
      builder.show();
   }

  
   @Override
   public boolean onSearchRequested() {

      return super.onSearchRequested();
   }

   @Override
   protected void onNewIntent(Intent intent) {
      // setIntent comes first so that later getIntent calls, in restart and in Up navigation, see
      // this intent rather than the launch one.
      setIntent(intent);
      handleIntent(intent);
      super.onNewIntent(intent);
   }
   private void handleIntent(Intent intent) {
      // Actions are checked in order. "justGohome" loads nothing and leaves the current page as it
      // is, and any action not listed falls to the final branch.
      if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
         String query = intent.getStringExtra(SearchManager.QUERY);
         // The raw query text is sent as the analytics label.
         AnalyticsUtils.getInstance(this).trackEvent("GeneralStat", "Search", query, 0);
         doMySearch(query);
      }else if("justGohome".equals(intent.getAction())){
         
      }else if ("load_offline".equals(intent.getAction())) {
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         if (intent.getExtras() != null && intent.getExtras().getBoolean("local_file")) {
            String locator = intent.getExtras().getString("locator");
            String localUrl = String.format("file://%s/droidwikipedia/%s/index.html", Environment.getExternalStorageDirectory(), locator);
            AnalyticsUtils.getInstance(this).trackEvent("GeneralStat", "Click", "From_Offline_Link", 0);
            currentWebView.loadUrl(localUrl);
         }
      }else if("load_online".equals(intent.getAction())){
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         if(intent.getExtras() != null){
            String url = intent.getExtras().getString("url");
            AnalyticsUtils.getInstance(this).trackEvent("GeneralStat", "Click", "From_Online_Link", 0);
            // Online reading-list entries are loaded as stored, without processUrl.
            currentWebView.loadUrl(url);
         }
      }else if(WikiConfig.RANDOM_FLAG.equals(intent.getAction())){
         String lang = detectLanguage();
         String mUrl = String.format("http://%s.m.wikipedia.org/wiki/Special:Random", lang);            
         String url = processUrl(mUrl);    
         currentWebView.loadUrl(url);
      }else if (WikiConfig.NEARBY_FLAG.equals(intent.getAction())){
         String lang = detectLanguage();
         String mUrl = String.format("http://%s.m.wikipedia.org/wiki/Special:Nearby", lang);         
         String url = processUrl(mUrl);  
         currentWebView.loadUrl(url);
      }else{
         // A launch from the widget opens the search dialog and still loads the start page
         // underneath it.
         if (intent.getExtras() != null && "widget".equals(intent.getExtras().get("source"))) {
            AnalyticsUtils.getInstance(this).trackEvent("GeneralStat", "Click", "From_widget", 0);
            search();
         }
         String lang = detectLanguage();
         String contentUri = getInitWikipediaUrl();

         SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
         boolean remember = setting.getBoolean("last_visited_remember", false);
         // The remembered URL falls back to the home page if none was stored, and goes through
         // processUrl so its Chinese variant matches the current preference.
         if(remember){
            String mLastVisitUrl = setting.getString("last_visted_url", contentUri);         
            String lastPage = processUrl(mLastVisitUrl);  
            currentWebView.loadUrl(lastPage);
         }else{          
            currentWebView.loadUrl(contentUri);
         }
      }
   }
   private String getInitWikipediaUrl(){
     String lang = detectLanguage();
     String mContentUri = String.format("http://%s.m.wikipedia.org/", lang);
     return processUrl(mContentUri);
   }

   private void doMySearch(String query) {
      String lang = detectLanguage();
      String url = String.format("http://%s.m.wikipedia.org/wiki/%s", lang, Uri.encode(query));
      String mUrl = processUrl(url);
      currentWebView.loadUrl(mUrl);
   }

   /**
    * Chooses a Chinese variant from default_lang, or from the device locale when none is stored.
    * For a Chinese reader it writes the variant into the path; for everyone else it turns variant
    * paths back into /wiki/. The rewrite branches are tried in order and only the first match
    * applies, though String.replace changes every occurrence in the URL. Other URLs come back
    * unchanged.
    */
   private String processUrl(String url){
      boolean isCN= false;
      boolean isTW= false;
      String mUrl = url;
      SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
      // "not set" marks that no language was ever chosen, as distinct from an explicit choice.
      String local = setting.getString("default_lang", "not set");
      if("not set".equals(local)){
            String currentLang = Locale.getDefault().getLanguage();
         if("zh".equals(currentLang)){
            String country = Locale.getDefault().getCountry();
            // Traditional Chinese for locales with country TW or HK; any other zh locale gets
            // simplified.
            if("TW".equals(country) || "HK".equals(country))
            {
               isTW = true;
            }else{
               isCN = true;
            }
         }
         
      }else if("zh".equals(local)){
         isCN = true;
      }else if("zh-tw".equals(local)){
         isTW = true;
      }
      String zh_local = "zh-tw";
      if(isCN || isTW){         
         if(isCN)
         {
            zh_local = "zh-cn";
         }else if(isTW){
            zh_local = "zh-tw";
         }
      
         if (url.endsWith("wikipedia.org/")){
            mUrl = url.concat(zh_local + "/");
         }else if(url.indexOf("/wiki/") != -1){            
            mUrl = url.replace("/wiki/", "/"+zh_local+"/");
         }else if(url.indexOf("/zh-cn/") != -1){
            mUrl = url.replace("/zh-cn/", "/"+zh_local+"/");
         }else if(url.indexOf("/zh-tw/") != -1){
            mUrl = url.replace("/zh-tw/", "/"+zh_local+"/");
         }
         // A desktop zh host is moved to the mobile host, after the path rewrite above.
         if(mUrl.startsWith("http://zh.wikipedia.org")){
            mUrl = mUrl.replace("http://zh.wikipedia.org", "http://zh.m.wikipedia.org");
         }
      }else{
          if(url.indexOf("/zh-tw/") != -1){            
             mUrl = url.replace("/zh-tw/", "/wiki/");
          }else if(url.indexOf("/zh-cn/") != -1){
             mUrl = url.replace("/zh-cn/", "/wiki/");
          }
      }
      return mUrl;
   }
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getSupportMenuInflater().inflate(R.menu.list_options_menu, menu);
      // The upgrade item is hidden once the pro key is installed.
      if(WikiUtil.isProInstalled(this)){
         menu.findItem(R.id.menu_upgrade).setVisible(false);
      }
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId())
      {
      // Numeric ids 1000 to 1002 are handled as back, forward and reload.
      case 1000:
         currentWebView.goBack();
         break;
      case 1001:
         currentWebView.goForward();
         break;
      case 1002:
         refresh();
         break;
      case android.R.id.home:
         // Up returns to the reading list, passing back the fragment position the list sent, or 0;
         // CLEAR_TOP reuses the existing list activity instead of stacking a new one.
         Intent nav_up_intent = new Intent(this, ReadingListFragmentActivity.class);
         nav_up_intent.putExtra(CURRENT_FRAGMENT_TAG, getIntent().getIntExtra(CURRENT_FRAGMENT_TAG, 0));
         nav_up_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivity(nav_up_intent);
         break;
      case R.id.menu_windows:
         mDrawerLayout.openDrawer(mDrawerList);
         break;
      case R.id.menu_favorite:
         favorite();
         AnalyticsUtils.getInstance(this).trackEvent("GeneralStat", "Menu", "Favorite", 0);
         break;
      case R.id.menu_find:
         AnalyticsUtils.getInstance(this).trackEvent("GeneralStat", "Menu", "Find", 0);
         find();
         break;case R.id.menu_save:
            AnalyticsUtils.getInstance(this).trackEvent("GeneralStat", "Menu", "Save", 0);
            savePage();
         break;
      case R.id.menu_refresh:
         AnalyticsUtils.getInstance(this).trackEvent("GeneralStat", "Menu", "Refresh", 0);
         refresh();
         break;
      case R.id.menu_upgrade:         
         Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=org.belroto.wikipedia.key"));                    
         startActivity(marketIntent);
         break;
      case R.id.menu_exit:
         AnalyticsUtils.getInstance(this).trackEvent("GeneralStat", "Menu", "Exit", 0);
         confirmExit();
         break;

      default:
         return super.onOptionsItemSelected(item);
      }
      // Returning true marks the item as handled; unknown ids go to the superclass.
      return true;
   }

   /**
    * Asks for a name, prefilled with the page title, and a group, then saves the page offline on a
    * background task. An empty or blank name saves nothing.
    */
   private void savePage() {
      final String title = currentWebView.getTitle();

      AlertDialog.Builder alert = new AlertDialog.Builder(this);

      alert.setTitle(R.string.menu_save);

      // Set an EditText view to get user input
      LayoutInflater factory = LayoutInflater.from(this);
      final View view = factory.inflate(R.layout.bookmark_alert, null);
      final EditText nameView = (EditText)view.findViewById(R.id.name);
      final Spinner spinnerView = (Spinner)view.findViewById(R.id.spinner);
      nameView.setText(title);

      Cursor c = getContentResolver().query(Wikipedia.WikipediaColumns.GROUP_URI, new String[] { "_id",
            "group_name"}, null, null, null);
      // The activity manages the cursor, which stays open while the spinner's adapter reads from
      // it.
      startManagingCursor(c);
      String[] from = new String[] {"group_name"};
      int[] to = new int[] { android.R.id.text1 };

      // Now create a simple cursor adapter and set it to display
      SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c, from, to);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinnerView.setAdapter(adapter);
      alert.setView(view);
      alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            String name = nameView.getText().toString().trim();
            // SimpleCursorAdapter uses the _id column as the item id, so this is the chosen group
            // row's _id.
            long id = spinnerView.getSelectedItemId();
            // The screenshot and original URL are read here on the main thread, where WebView has
            // to be used. The four parameters are passed in the order doInBackground unpacks them:
            // name, group id, URL, bitmap.
            if (!TextUtils.isEmpty(name)) {
               (new DownloadingAndToDBTask(name)).execute(name, id, currentWebView.getOriginalUrl(), createScreenshot(currentWebView));
            }
         }
      });

      alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            // Canceled.
         }
      });

      alert.show();
   }
   /**
    * Same dialog as savePage, but the confirm button stores only a link through bookmark,
    * synchronously.
    */
   private void favorite() {
      final String title = currentWebView.getTitle();

      AlertDialog.Builder alert = new AlertDialog.Builder(this);

      alert.setTitle(R.string.menu_favorite);

      // Set an EditText view to get user input
      LayoutInflater factory = LayoutInflater.from(this);
      final View view = factory.inflate(R.layout.bookmark_alert, null);
      final EditText nameView = (EditText)view.findViewById(R.id.name);
      final Spinner spinnerView = (Spinner)view.findViewById(R.id.spinner);
      nameView.setText(title);

      Cursor c = getContentResolver().query(Wikipedia.WikipediaColumns.GROUP_URI, new String[] { "_id",
            "group_name"}, null, null, null);
      startManagingCursor(c);
      String[] from = new String[] {"group_name"};
      int[] to = new int[] { android.R.id.text1 };

      // Now create a simple cursor adapter and set it to display
      SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c, from, to);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinnerView.setAdapter(adapter);
      alert.setView(view);
      alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            String value = nameView.getText().toString().trim();
            long id = spinnerView.getSelectedItemId();
            if (!TextUtils.isEmpty(value)) {
               bookmark(value, id);
            }
         }
      });

      alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            // Canceled.
         }
      });

      alert.show();
   }

   /**
    * Inserts an online-only entry: list_type 2 with online_url and no locator. Download and
    * modified times are the same instant, and the thumbnail is null when capturePicture gave
    * nothing.
    */
   public void bookmark(String name, long id) {
      String  currentUrl = currentWebView.getOriginalUrl();
      Bitmap bitmap = createScreenshot(currentWebView);  

      long now = System.currentTimeMillis();
      ContentValues cvs = new ContentValues();

      cvs.put("title", name);
      cvs.put("download_time", now);
      cvs.put("modified", now);
      cvs.put("list_type", 2);
      cvs.put("thumbnail", bitmapToBytes(bitmap));
      cvs.put("online_url", currentUrl);
      cvs.put("group_id", id);

      getContentResolver().insert(Wikipedia.WikipediaColumns.CONTENT_URI, cvs);
      Toast.makeText(this, R.string.save_favorite, Toast.LENGTH_SHORT).show();
   }

   /**
    * Runs on the background thread of DownloadingAndToDBTask. It returns a localized message,
    * whether success or error, which the task shows as the notification title and as a toast.
    */
   public String downloadingAndStore(String name, long id, String currentUrl, Bitmap bitmap) {

      String result;
      if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
         result = getText(R.string.sd_card_error).toString();
      } else {
         File sdCardDir = Environment.getExternalStorageDirectory();
         final File wikiDir = new File(String.format("%s/droidwikipedia", sdCardDir));
         if (!wikiDir.exists()) {
            // The droidwikipedia folder is the root that handleIntent's load_offline branch reads
            // from.
            wikiDir.mkdir();
         }            
         String locator = WikipediaPageDownloader.download(currentUrl,wikiDir, currentWebView);
         // A null locator from the downloader means the save failed; no row is inserted then.
         if (locator == null) {
            result = getText(R.string.save_error).toString();
         } else {
            long now = System.currentTimeMillis();
            ContentValues cvs = new ContentValues();

            cvs.put("title", name);
            cvs.put("download_time", now);
            cvs.put("modified", now);
            // Unlike bookmark, this row carries a locator and no list_type.
            cvs.put("locator", locator);
            cvs.put("thumbnail", bitmapToBytes(bitmap));
            cvs.put("online_url", currentUrl);
            cvs.put("group_id", id);

            getContentResolver().insert(Wikipedia.WikipediaColumns.CONTENT_URI, cvs);            
            result = getText(R.string.save_success).toString();
         }
      }
      return result;
   }
   /**
    * A page view that adds its own entries to the long-press menu when a link is pressed.
    */
   class GwikiWebview extends WebView{

      public GwikiWebview(Context context) {
         super(context);       
      }
      @Override
      protected void onCreateContextMenu(ContextMenu menu)
      {
         super.onCreateContextMenu(menu);
         // Captured once, when the menu is built, so that getExtra still returns the pressed
         // link's URL when an item is chosen later.
         final HitTestResult result = getHitTestResult();
         android.view.MenuItem.OnMenuItemClickListener handler = new android.view.MenuItem.OnMenuItemClickListener()
         {

            public boolean onMenuItemClick(android.view.MenuItem item)
            {
               // Item ids match those given to menu.add below: 0 opens the link in the current
               // view, and 1 opens it in a new window that is added to the drawer and becomes
               // current.
               switch (item.getItemId())
               {
               case 0:
                  currentWebView.loadUrl(result.getExtra());
                  break;
               case 1:
                 currentWebView = createWindows(result.getExtra());
                 MyWindow window = new MyWindow();
                 window.setmWebView(currentWebView);
                 windowsAdapter.addWindow(window);
                  break;
               case 2:
                  favorite();
                  break;
               }
               return true;
            }
         };
         // Only links, plain or image links, get entries; other long-presses show just the
         // superclass menu.
         if (result.getType() == HitTestResult.ANCHOR_TYPE || result.getType() == HitTestResult.SRC_ANCHOR_TYPE)
         {
            menu.setHeaderTitle(result.getExtra());
            menu.add(0, 0, 0, R.string.browser_menu_open).setOnMenuItemClickListener(handler);
            menu.add(0, 1, 1, R.string.browser_menu_new_window).setOnMenuItemClickListener(handler); 
         }
      }
   }
   /**
    * Pixel sizes are computed lazily and cached across instances; 0 means not computed yet.
    */
   private static int THUMBNAIL_WIDTH = 0;
   private static int THUMBNAIL_HEIGHT = 0;
   /**
    * Sizes are 90 by 80 density-independent pixels, so at density 2.0 the thumbnail is 180 by 160
    * pixels. The height is set together with the width here.
    */
   static int getDesiredThumbnailWidth(Context context) {
      if (THUMBNAIL_WIDTH == 0) {
         float density = context.getResources().getDisplayMetrics().density;
         THUMBNAIL_WIDTH = (int)(90 * density);
         THUMBNAIL_HEIGHT = (int)(80 * density);
      }
      return THUMBNAIL_WIDTH;
   }

   static int getDesiredThumbnailHeight(Context context) {
      // The call fills the cache when needed, so the height is never read while still 0.
      getDesiredThumbnailWidth(context);
      return THUMBNAIL_HEIGHT;
   }

   /**
    * Draws the whole page picture into a fixed-size thumbnail, scaled so the page width fits the
    * thumbnail width; whatever lies below the thumbnail height is cut off. Returns null when there
    * is no picture.
    */
   private Bitmap createScreenshot(WebView view) {
      Picture thumbnail = view.capturePicture();
      Bitmap bitmap;
      if (thumbnail == null) {
         bitmap = null;
      } else {
         bitmap = Bitmap.createBitmap(getDesiredThumbnailWidth(this), getDesiredThumbnailHeight(this),
               Bitmap.Config.ARGB_4444);
         Canvas canvas = new Canvas(bitmap);

         int thumbnailWidth = thumbnail.getWidth();

         if (thumbnailWidth > 0) {
            // A page 720 pixels wide with a 180-pixel thumbnail gives a factor of 0.25. A
            // zero-width picture is drawn unscaled.
            float scaleFactor = (float)getDesiredThumbnailWidth(this) / thumbnailWidth;
            canvas.scale(scaleFactor, scaleFactor);
         }

         thumbnail.draw(canvas);

      }
      return bitmap;
   }

   /**
    * PNG is lossless, so the quality argument of 100 has no effect on it. A null bitmap gives null
    * bytes, and the thumbnail column then gets null.
    */
   private static byte[] bitmapToBytes(Bitmap bitmap) {
      byte[] bytes;
      if (bitmap == null) {
         bytes = null;
      } else {
         ByteArrayOutputStream os = new ByteArrayOutputStream();
         bitmap.compress(CompressFormat.PNG, 100, os); // Lossless
         bytes = os.toByteArray();
      }
      return bytes;
   }
   /**
    * From API 14 on, the WebView's own find bar is opened through reflection on showFindDialog,
    * with no initial text and the keyboard shown. Older devices use FindDialog.
    */
   private void find() {
      if (Build.VERSION.SDK_INT >= 14) //ICS
      {
         Method findDialog = null;
         try
         {
            findDialog = currentWebView.getClass().getMethod("showFindDialog", String.class, boolean.class);
         }
         catch (SecurityException e)
         {
            e.printStackTrace();
         }
         catch (NoSuchMethodException e)
         {
            e.printStackTrace();
         }

         try
         {
            findDialog.setAccessible(true);
            findDialog.invoke(currentWebView, null, true);
         }
         catch (IllegalArgumentException e)
         {
            e.printStackTrace();
         }
         catch (IllegalAccessException e)
         {
            e.printStackTrace();
         }
         catch (InvocationTargetException e)
         {
            e.printStackTrace();
         }
      }
      else
      {
         // The dialog is created once and stays tied to the view that was current at that moment.
         if (mFindDialog == null)
         {
            mFindDialog = new FindDialog(this);
            mFindDialog.setWebView(currentWebView);
         }
         mFindDialog.show();
      }
   }
   /**
    * Loads the language home page without processUrl, so no Chinese variant path is added.
    */
   private void goHome() {
      currentWebView.loadUrl(String.format("http://%s.m.wikipedia.org/", detectLanguage()));
   }
   private void refresh() {
   currentWebView.reload(); 
   }
   /**
    * Lists the languages picked in the multi_lang_switch preference, plus the current one, and on
    * confirm stores the chosen code as default_lang and reloads the current article on that
    * language's host.
    */
   private void switchTo() {
      String currentLang = detectLanguage();
      SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
      String rawval = setting.getString("multi_lang_switch", currentLang);
      // parse user's choices.
      String[] selected = ListPreferenceMultiSelect.parseStoredValue(rawval);
      // current selected lang
      final List<String> switchUrlList = new ArrayList<String>(selected.length);
      for (String select : selected) {
         switchUrlList.add(select);
      }
      // user visible list
      List<String> switchLangList = new ArrayList<String>();
      List<String> langList = Arrays.asList(getResources().getStringArray(R.array.language));
      List<String> langUrlList = Arrays.asList(getResources().getStringArray(R.array.language_url));
      // language and language_url are parallel arrays: the display name for a code sits at the
      // code's index. Each stored code must appear in language_url, since an index of -1 makes get
      // throw.
      for (String url : switchUrlList) {
         int index = langUrlList.indexOf(url);
         String lang = langList.get(index);
         switchLangList.add(lang);
      }
      
      int selectedIndex;
      boolean containCurrentLang = switchUrlList.contains(currentLang);
      // If the current language was not picked, it is added last and preselected; otherwise its
      // existing entry is preselected.
      if (!containCurrentLang) {
         switchUrlList.add(currentLang);
         int index = langUrlList.indexOf(currentLang);
         String lang = langList.get(index);
         switchLangList.add(lang);
         selectedIndex = switchLangList.size() - 1;
      } else {
         selectedIndex = switchUrlList.indexOf(currentLang);
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.quick_switch_dialog_title);
      builder.setSingleChoiceItems(switchLangList.toArray(new String[] {}), selectedIndex, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
         }
      });
      builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            // The checked row indexes switchUrlList, which is in the same order as the displayed
            // names.
            int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
            String lang = switchUrlList.get(selectedPosition);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
            prefs.edit().putString("default_lang", lang).commit();
            String url = currentWebView.getUrl();
            if (url == null || !url.startsWith("http")) {
               url = getInitWikipediaUrl();
            }
            int index = url.indexOf(".");
            String mContentUri = new StringBuffer().append("http://").append(detectLanguage()).append(url.substring(index)).toString();
            String contentUri = processUrl(mContentUri);           
            currentWebView.loadUrl(contentUri);
         }
      });
      builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
         }
      });
      builder.create().show();
   }

   private void upgradeToPro() {
      Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=org.belroto.wikipedia.key"));
      startActivity(marketIntent);
   }

   /**
    * Opens a chooser for mail apps, using the message/rfc822 type, with the feedback subject and
    * an empty body.
    */
   private void feedback() {
      final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      emailIntent.setType("message/rfc822");
      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@example.com" });
      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.feedback));
      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
      startActivity(Intent.createChooser(emailIntent, ""));
   }

   private void search() {
      // Opens the activity's search dialog with no initial text; the submitted query comes back as
      // ACTION_SEARCH through onNewIntent and handleIntent.
      startSearch(null, false, null, false);
   }
   private void settings() {
      Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
      // Request code 1 is the one onActivityResult checks.
      startActivityForResult(intent, 1);
   }

   public void closeFind() {
      // Applies only to the dialog created on the pre-API 14 path of find.
      mFindDialog.hide();
   }

   /**
    * Posts an ongoing notification with an indeterminate progress bar under the id index; tapping
    * it reopens this activity with its parent stack built by TaskStackBuilder. The builder and
    * manager are kept in fields for cancelNotification.
    */
   private void createNotification(int index, String name) {
      // prepare intent which is triggered if the
      // notification is selected
      mBuilder = new NotificationCompat.Builder(this).setProgress(0, 0, true).setOngoing(true)
            .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getText(R.string.notification_start_prefix))
            .setContentText(name).setOngoing(true);

      Intent resultIntent = new Intent(this, WikipediaActivity.class);
      
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
      stackBuilder.addParentStack(WikipediaActivity.class);      
      stackBuilder.addNextIntent(resultIntent);
      // FLAG_UPDATE_CURRENT reuses a matching pending intent with its extras refreshed instead of
      // creating another one.
      PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
      mBuilder.setContentIntent(resultPendingIntent);

      mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

      mNotificationManager.notify(index, mBuilder.build());

   }

   /**
    * Reposting under the same id replaces the progress notification with a finished one titled
    * with the result, which the user can dismiss and which clears when tapped.
    */
   private void cancelNotification(int index, String result) {
      mBuilder.setAutoCancel(true).setProgress(0, 0, false).setSmallIcon(R.drawable.icon).setOngoing(false)
            .setContentTitle(result);
      mNotificationManager.notify(index, mBuilder.build());

   }
   /**
    * Saves a page offline off the main thread, bracketed by a notification: shown in onPreExecute
    * and replaced in onPostExecute.
    */
   private class DownloadingAndToDBTask extends AsyncTask<Object, Void, String>{
      ProgressDialog pd = null;
      private String name = "";
      public DownloadingAndToDBTask(String name) {
         this.name = name;   
      }
      
      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         // hashCode is the task object's, so onPostExecute updates the same notification id that
         // is posted here.
         createNotification(hashCode(), name);
      }
      
      @Override
      protected String doInBackground(Object... params) {
         String name = String.valueOf(params[0]);
         // The group id arrives boxed as a Long and is converted back through its string form.
         long id = Long.valueOf(params[1].toString());
         return downloadingAndStore(name, id, (String) params[2], (Bitmap) params[3]);
      }

      @Override
      protected void onPostExecute(String result) {
         super.onPostExecute(result);
         cancelNotification(hashCode(), result);
         Toast.makeText(WikipediaActivity.this, result, Toast.LENGTH_SHORT).show();
      }
      
   }
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Only results from settings, request code 1, are handled; a null result means the settings
      // screen sent no flags.
      if (1 == requestCode)
      {
         if (data != null)
         {
            String lang = detectLanguage();
            boolean homepageChange = data.getBooleanExtra("homepage", false);
            boolean langChange = data.getBooleanExtra("lang", false);
            boolean sizeChange = data.getBooleanExtra("size", false);
            boolean themeChange = data.getBooleanExtra("themeChange", false);
            SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
            if (homepageChange)
            {
               boolean homepage = setting.getBoolean("homepage", false);
               if (homepage)
               {                  
                  // This URL uses the desktop host; processUrl moves it to the mobile host only
                  // for zh.
                  String  mUrl = String.format("http://%s.wikipedia.org/wiki/Special:Random", lang);
                  String url = processUrl(mUrl);
                  currentWebView.loadUrl(url);
               }
            }
            if (langChange)
            {
               String url = currentWebView.getUrl();
               if (url == null || !url.startsWith("http")) {
                  url = getInitWikipediaUrl();
               }
               // Same subdomain swap as in switchTo: the part from the first dot is kept after the
               // new language.
               int index = url.indexOf(".");
               String  mContentUri = new StringBuffer().append("http://").append(lang).append(url.substring(index)).toString();         
               String contentUri = processUrl(mContentUri);         
               currentWebView.loadUrl(contentUri);
            }
            if (sizeChange)
            {
               String size = setting.getString("text_size", "16");
               // The new size applies only to the current view; other windows keep the size they
               // were created with.
               currentWebView.getSettings().setDefaultFontSize(Integer.valueOf(size));
            }
            if(themeChange){
               setThemeWithBackground();
               // A theme change recreates the activity so the new colors are applied from the
               // start.
               restart();

            }
         }

      }

   }
   private void restart()
   {
      // finish comes before startActivity with the current intent, which onNewIntent keeps up to
      // date.
      finish();
      startActivity(getIntent());
   }
   /**
    * Handles geolocation prompts, titles, new-window requests and load progress for every page
    * view.
    */
   public class WebChrome extends WebChromeClient
   {

      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
      {
         // Asks the user for each origin; the third argument false means the answer is not
         // retained, so the prompt returns on later requests.
         new AlertDialog.Builder(WikipediaActivity.this).setTitle(origin).setMessage(R.string.geolocation_prompt)
               .setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     callback.invoke(origin, true, false);
                  }
               }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     callback.invoke(origin, false, false);
                  }
               }).show();
         super.onGeolocationPermissionsShowPrompt(origin, callback);
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
         // The action bar shows currentWebView's title even when a background window reports one,
         // and the drawer is redrawn so every entry picks up its view's latest title.
         WikipediaActivity.this.setTitle(view.getTitle()); 
         getSupportActionBar().setTitle(currentWebView.getTitle());
         windowsAdapter.notifyDataSetChanged();
     }

      @Override
      public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
         Log.e("new window", resultMsg.toString());
         // The new view is handed back through the transport message; it is not added to the
         // container or to the window list.
         WebView newWebView = new WebView(WikipediaActivity.this);
         WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;         
         transport.setWebView(newWebView);
         resultMsg.sendToTarget();
         return true;
     }
     @Override
     public void onProgressChanged(WebView view, int newProgress)
     {
        // WebView reports 0 to 100 while the window progress bar spans 0 to 10000, so 37 percent
        // becomes 3700.
        WikipediaActivity.this.setSupportProgress(newProgress * 100);
        if (newProgress == 100)
        {
           // Cookies are flushed once a page finishes loading.
           CookieSyncManager.getInstance().sync();
           String theme = PreferenceManager.getDefaultSharedPreferences(WikipediaActivity.this).getString("theme", "light");
           if ("dark".equals(theme))
           {
              // The dark theme recolors the page center, text and links, and both branches switch
              // image sources from http to https. The script looks up elements by fixed ids, so it
              // depends on the page markup.
              view.loadUrl("javascript:(function() {var bodyEle = document.getElementsByTagName('body')[0];var main_div = document.getElementById('mw-mf-page-center');"
                    + "main_div.style.background = 'black';document.getElementsByTagName('body')[0].style.color = 'gray'; var images = bodyEle.getElementsByTagName('img'); for (var j = 0; j<images.length; j++){"
                    + "images[j].src=images[j].src.replace(/^http:/,'https:');}"
                    + "var anchors = bodyEle.getElementsByTagName('a'); for (var i = 0; i<anchors.length; i++){"
                    + "anchors[i].style.color = '#B8B8B8';}"
                    + "})()");
              view.setBackgroundColor(getResources().getColor(android.R.color.black));

           }
           else
           {
              view.loadUrl("javascript:(function() {var bodyEle = document.getElementsByTagName('body')[0];"
                    + "var images = bodyEle.getElementsByTagName('img');"
                    + "for (var j = 0; j<images.length; j++){"
                    + "images[j].src=images[j].src.replace(/^http:/,'https:');}"
                    + "})()");
              view.setBackgroundColor(getResources().getColor(android.R.color.white));
           }
        }
     }

   }
   /**
    * Drawer entry for one window; the adapter reads titles live from the WebView rather than from
    * mTitle.
    */
   private class   MyWindow{
      public String mTitle;
      public   WebView  mWebView;
      public String getmTitle() {
         return mTitle;
      }
      public void setmTitle(String mTitle) {
         this.mTitle = mTitle;
      }
      public   WebView getmWebView() {
         return mWebView;
      }
      public void setmWebView(  WebView mWebView) {
         this.mWebView = mWebView;
      }

   }
   private class DrawerItemClickListener implements ListView.OnItemClickListener {
      @Override
      public void onItemClick(AdapterView parent, View view, int position, long id) {
          selectItem(position);             
      }
  }   
   /**
    * Drawer adapter that shows each window's current page title.
    */
   public  class ListAdapter extends ArrayAdapter<MyWindow> {
      private List<MyWindow> items;
      public ListAdapter(Context context, int textViewResourceId) {
         super(context, textViewResourceId);
      }
      public ListAdapter(Context context, int textViewResourceId, List<MyWindow> items) {
         super(context, textViewResourceId, items);
         // Keeps the same list the superclass was given, which in onCreate is the activity's
         // windows list.
         this.items = items;
      }

      public View getView(int position, View convertView, ViewGroup parent) {
         View view = convertView;
         // Recycled rows are reused and only their title is reset.
         if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.slide_panel_list_item, null);
         }
         MyWindow window = items.get(position);

         TextView list_item_title = (TextView)view.findViewById(R.id.window_title);
         // A null or empty title, as on a page still loading, falls back to the new-window label.
         if(window.getmWebView().getTitle() != null && !"".equals(window.getmWebView().getTitle())){
            list_item_title.setText(window.getmWebView().getTitle());
         }else{
            list_item_title.setText(R.string.menu_new_windows);
         }
         
         return view;
      }
      public void addWindow(MyWindow w){
         // Changing the shared list and then notifying redraws the drawer right away.
         items.add(w);
         this.notifyDataSetChanged();
      }
      public void removeWindow(int position){
         items.remove(position);
         this.notifyDataSetChanged();
      }
   }

}
