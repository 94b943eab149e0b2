/*
 * Models one table cell for JAXB with field access: the html element fills html and the text
 * element fills wikipedia.
 */
package edu.melvatix.websail.el.tableWikifier.main.experiments.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringEscapeUtils;

@XmlRootElement(name = "cell")
@XmlAccessorType(XmlAccessType.FIELD)
class Cell {
	String html;
	/**
	 * The XML element is named text, so files carry this value under text rather than under
	 * wikipedia.
	 */
	@XmlElement(name = "text")
	String wikipedia;

	public String getHtml() {
		return html;
	}
	public void setHtml(String html) {
		this.html = html;
	}
	public String getWikipedia() {
		return wikipedia;
	}
	public void setWikipedia(String wikipedia) {
		this.wikipedia = wikipedia;
	}

	@Override
	public String toString() {
		// Decodes HTML4 entities, e.g. &amp; becomes &, and appends a tab that Row.toString uses
		// as the separator between cells.
		return StringEscapeUtils.unescapeHtml4(html)+"\t";
	}
	
}
