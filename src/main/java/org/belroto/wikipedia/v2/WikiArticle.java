package org.belroto.wikipedia.v2;

/**
 * An article of the Wikipedia API: its title, its body HTML and the head that HTMLDesigner puts
 * before the body.
 */
public class WikiArticle {
	private String title;
	private String content;
	private String headhtml;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getHeadhtml() {
		return headhtml;
	}

	public void setHeadhtml(String headhtml) {
		this.headhtml = headhtml;
	}
}
