/*
 * Builds the home screen's four buttons, each of which only starts another activity: today's page,
 * a random article, nearby articles or the reading list. What each target does with the extra or
 * action it receives is up to that activity.
 */
package org.belroto.wikipedia.v2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.belroto.wikipedia.R;
import org.belroto.wikipedia.ReadingListFragmentActivity;
import org.belroto.wikipedia.WikipediaActivity;
import org.belroto.wikipedia.v2.utils.WikiConfig;

public class DashboardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View homeView = inflater.inflate(R.layout.v2_fragment_dashboard, container, false);
        homeView.findViewById(R.id.home_btn_today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireTrackerEvent("Today");
                Intent intent = new Intent(getActivity(),WikipediaActivity.class);
                // The term is passed already percent-encoded, with %20 standing for the space.
                intent.putExtra(WikiConfig.QUERY_TERM, "Main%20page");
                startActivity(intent);
            }
        });
        
        homeView.findViewById(R.id.home_btn_random).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),WikipediaActivity.class);
				   // No query term is set; the action alone tells WikipediaActivity which mode to
				   // open, and the nearby button below works the same way.
				   intent.setAction(WikiConfig.RANDOM_FLAG);
               	   startActivity(intent);
			}
		});
        
        homeView.findViewById(R.id.home_btn_nearby).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),WikipediaActivity.class);
				   intent.setAction(WikiConfig.NEARBY_FLAG);
               	   startActivity(intent);
			}
		});
        
        homeView.findViewById(R.id.home_btn_pages).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(getActivity(),ReadingListFragmentActivity.class );
				startActivity(intent);
			}
		});
        
        return homeView;
    }

	/**
	 * Has an empty body, so the Today button's tracking call does nothing; the other buttons never
	 * call it.
	 */
	public void fireTrackerEvent(String string) {
		// no tracking
	}

}
