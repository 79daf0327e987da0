package org.belroto.wikipedia.v2.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpUtils {
	private static final String WIKI_PATH = "/wiki/";

	/**
	 * Percent-encodes a title (UTF-8) for the API's page parameter; a space becomes %20.
	 */
	public static String encodeQueryString(String term) {
		try {
			return URLEncoder.encode(term, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The title part of a link such as http://en.m.wikipedia.org/wiki/Title#Section, still
	 * encoded as the link gives it: Title.
	 */
	public static String extractTerm(String url) {
		int wiki = url.indexOf(WIKI_PATH);
		String term = wiki == -1 ? url.substring(url.lastIndexOf('/') + 1)
				: url.substring(wiki + WIKI_PATH.length());
		int fragment = term.indexOf('#');
		return fragment == -1 ? term : term.substring(0, fragment);
	}
}
