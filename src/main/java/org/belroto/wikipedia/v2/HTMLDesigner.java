/*
 * Joins a ready-made head section and a body into one HTML string, then appends the closing body
 * and html tags.
 */
package org.belroto.wikipedia.v2;

public class HTMLDesigner {
	/**
	 * Never cleared, so a second markup call on the same instance returns the first document
	 * followed by the second.
	 */
	StringBuilder sbuilder = new StringBuilder();

	/**
	 * return full String HTML document
	 * @return the full HTML document
	 */
	public String markup(String headHtml,String body) {
		addHTMLStarter(headHtml);
		addHTMLBody(body);
		addHTMLEnder();
		return sbuilder.toString();
	}

	private void addHTMLStarter(String headHtml) {
		sbuilder.append(headHtml);
	}

	private void addHTMLBody(String body) {
		sbuilder.append(body);
	}

	private void addHTMLEnder() {
		String ender = "</body></html>";
		sbuilder.append(ender);
	}

}
