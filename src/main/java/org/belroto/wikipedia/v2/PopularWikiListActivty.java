/*
 * Declares a list activity that adds nothing to SherlockListActivity.
 */
package org.belroto.wikipedia.v2;

import com.actionbarsherlock.app.SherlockListActivity;

public class PopularWikiListActivty extends SherlockListActivity {
}
