/*
 * One section of a parsed paper: its header, a generic header and its body text, each null until
 * set.
 */
package edu.melvatix.websail.kpe.model;

public class ParsedPaperSection {
	private String header;
	private String genericHeader;
	private String body;
	public String getHeader() {
		return header;
	}
	public String getGenericHeader() {
		return genericHeader;
	}
	public String getBody() {
		return body;
	}
	public void setHeader(String header) {
		this.header = header;
	}
	public void setGenericHeader(String genericHeader) {
		this.genericHeader = genericHeader;
	}
	public void setBody(String body) {
		this.body = body;
	}
}
