/*
 * Hosts the main layout, retitles the activity when the pro check passes and attaches an AdMob
 * banner when it fails. The action bar's search item opens the system search UI through
 * startSearch.
 */
package org.belroto.wikipedia.v2;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import org.belroto.wikipedia.R;
import org.belroto.wikipedia.v2.utils.WikiUtil;

public class GwikiMainActivity extends SherlockFragmentActivity{
    private AdView adView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_main_activity);
        // Pro and free use differ only in this title and in whether the banner is attached below.
        if (WikiUtil.isProInstalled(this)) {
            setTitle("GWiki PRO");
        }
        
        if(!WikiUtil.isProInstalled(GwikiMainActivity.this)){
	        //advertise views
	        attachAdmobAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.dashboard_search_menu, menu);
        // Shown in the action bar when there is room, with its label as well as its icon.
        menu.findItem(R.id.action_search).setShowAsAction(
        		MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onSearchRequested ()
    {
    	return super.onSearchRequested();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // Opens the search UI with no initial query and no app data; control then falls
                // through to super.
                startSearch(null, false, null, false);
            break;
            default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run after setContentView, because it looks up the adline LinearLayout that holds the
     * banner; the ad is requested with a default AdRequest.
     */
    public void attachAdmobAd(){
        adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        LinearLayout layout = (LinearLayout)findViewById(R.id.adline);
        layout.addView(adView);
        AdRequest request = new AdRequest();
        adView.loadAd(request);
    }
}
