/*
 * Holds three shared string constants: two short flags and a query-term name.
 */
package org.belroto.wikipedia.v2.utils;

public class WikiConfig {
	public static final String NEARBY_FLAG = "nrb";
	public static final String RANDOM_FLAG = "rdm";
	public static final String QUERY_TERM = "query_term";
}
