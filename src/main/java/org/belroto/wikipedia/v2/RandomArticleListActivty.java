/*
 * Shows a list of random article titles fetched in the background and opens the tapped one in the
 * article viewer. onCreate installs an empty adapter and starts the task. When the task finishes
 * on the UI thread, it fills that adapter and hides the progress bar. A tap URL-encodes the chosen
 * title and passes it on as the query term.
 */
package org.belroto.wikipedia.v2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.util.List;

import org.belroto.wikipedia.R;
import org.belroto.wikipedia.v2.utils.HttpUtils;
import org.belroto.wikipedia.v2.utils.WikiConfig;

public class RandomArticleListActivty extends SherlockListActivity {
	

	public ProgressBar mProgressBar;
	public ArrayAdapter<WikiArticle> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_random_list);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		// Created empty before the task starts, because onPostExecute adds into this same adapter.
		adapter = new RandomArticleAdapter(this, R.layout.v2_random_list_item);
		setListAdapter(adapter);
		
		RandomArticleAsyncTask mTask = new RandomArticleAsyncTask();
		mTask.execute();
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				WikiArticle article = adapter.getItem(position);
				String term  = article.getTitle();
				// Encoded here because WikiArticleActivity passes the term to its builder
				// unchanged.
				String encodeQueryString = HttpUtils.encodeQueryString(term);
				Intent intent = new Intent(RandomArticleListActivty.this, WikiArticleActivity.class);
				intent.putExtra(WikiConfig.QUERY_TERM, encodeQueryString);
				startActivity(intent);
			}
		});
	}

	public class RandomArticleAdapter extends ArrayAdapter<WikiArticle> {

		private Context context;

		public RandomArticleAdapter(Context context, int textViewResourceId) {
			super(context,textViewResourceId);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled rows are reused as they are; only new rows are inflated, and without a
			// parent.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.v2_random_list_item, null);
			}

			WikiArticle item = getItem(position);
			// A null item leaves a recycled row's previous text in place.
			if (item != null) {
				TextView itemView = (TextView) view.findViewById(R.id.random_title);
				itemView.setText(item.getTitle());
			}
			return view;
		}
	}

	private class RandomArticleAsyncTask extends AsyncTask<Void, Void, List<WikiArticle>> {

		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<WikiArticle> doInBackground(Void... params) {
			// Runs off the UI thread, so the builder's work does not block the list or the
			// progress bar.
			WikiArticleBuilder builder = new WikiArticleBuilder();
			List<WikiArticle> article = builder.createRandomArticleList(RandomArticleListActivty.this);
			return article;
		}

		@Override
		protected void onPostExecute(List<WikiArticle> result) {
			// ArrayAdapter.addAll requires API level 11 or later.
			adapter.addAll(result);
			adapter.notifyDataSetChanged();
			mProgressBar.setVisibility(View.GONE);
		}
	}
}
