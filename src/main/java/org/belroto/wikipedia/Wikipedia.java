package org.belroto.wikipedia;

import android.net.Uri;

/**
 * The content URIs of WikipediaProvider, on the authority its UriMatcher names.
 */
public final class Wikipedia {

	private Wikipedia() {
	}

	public static final class WikipediaColumns {
		/** Reading list entries; list/# is one entry. */
		public static final Uri CONTENT_URI = Uri
				.parse("content://org.belroto.wikipeda.provider.wikipedia/list");
		/** Reading list groups; group/# is one group. */
		public static final Uri GROUP_URI = Uri
				.parse("content://org.belroto.wikipeda.provider.wikipedia/group");

		private WikipediaColumns() {
		}
	}
}
