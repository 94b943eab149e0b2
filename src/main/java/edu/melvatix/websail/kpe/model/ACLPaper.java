package edu.melvatix.websail.kpe.model;

import java.util.ArrayList;

/**
 * One paper of the ACL corpus as read from the paper file: its id, title, abstract and body text,
 * and optionally the parsed sections of the body. The citances about it (sentences of other papers
 * citing it) are attached by the paper adapter; both citance fields stay null when no citances
 * were loaded.
 */
public class ACLPaper {
	private String id;
	private String title;
	private String paperAbstract;
	private String bodyText;
	private ParsedPaper parsedPaper;
	/** Ids of the papers the citances come from, each once, in file order. */
	private transient ArrayList<String> citancesFrom;
	private transient ArrayList<Citance> customCitanceCollection;

	public String getId() {
		return id;
	}

	/**
	 * Empty rather than null when the paper file has no title, and the same for the abstract
	 * and the body, so the paper text can always be built.
	 */
	public String getTitle() {
		return title == null ? "" : title;
	}

	public String getPaperAbstract() {
		return paperAbstract == null ? "" : paperAbstract;
	}

	/**
	 * The body text, or the section bodies joined by blank lines when only sections were given.
	 */
	public String getBodyText() {
		if (bodyText == null && parsedPaper != null && parsedPaper.getSections() != null) {
			StringBuilder sb = new StringBuilder();
			for (ParsedPaperSection section : parsedPaper.getSections()) {
				if (section.getBody() == null)
					continue;
				if (sb.length() > 0)
					sb.append("\n\n");
				sb.append(section.getBody());
			}
			return sb.toString();
		}
		return bodyText == null ? "" : bodyText;
	}

	public ParsedPaper getParsedPaper() {
		return parsedPaper;
	}

	public ArrayList<String> getCitancesFrom() {
		return citancesFrom;
	}

	public ArrayList<Citance> getCustomCitanceCollection() {
		return customCitanceCollection;
	}

	/**
	 * Adds a citance about this paper and records the paper it comes from.
	 */
	public void addCitance(Citance citance) {
		if (customCitanceCollection == null) {
			customCitanceCollection = new ArrayList<Citance>();
			citancesFrom = new ArrayList<String>();
		}
		customCitanceCollection.add(citance);
		if (!citancesFrom.contains(citance.getFrom()))
			citancesFrom.add(citance.getFrom());
	}
}
