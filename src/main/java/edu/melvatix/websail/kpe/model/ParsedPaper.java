/*
 * Holds a parsed paper as lists of figures, footnotes, captions and sections. Every field stays
 * null until its setter is called.
 */
package edu.melvatix.websail.kpe.model;

import java.util.ArrayList;

public class ParsedPaper {
	private ArrayList<String> figures;
	private ArrayList<String> footnotes;
	private ArrayList<String> captions;
	/**
	 * Each section carries its own header, generic header and body.
	 */
	private ArrayList<ParsedPaperSection> sections;
	public ArrayList<String> getFigures() {
		return figures;
	}
	public ArrayList<String> getFootnotes() {
		return footnotes;
	}
	public ArrayList<String> getCaptions() {
		return captions;
	}
	public ArrayList<ParsedPaperSection> getSections() {
		return sections;
	}
	public void setFigures(ArrayList<String> figures) {
		this.figures = figures;
	}
	public void setFootnotes(ArrayList<String> footnotes) {
		this.footnotes = footnotes;
	}
	public void setCaptions(ArrayList<String> captions) {
		this.captions = captions;
	}
	public void setSections(ArrayList<ParsedPaperSection> sections) {
		this.sections = sections;
	}
}
