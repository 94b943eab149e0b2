/*
 * Turns one line of a word-to-concept dataset into an object that holds an anchor text, a
 * candidate URL, a probability and many optional features parsed from short tokens. The
 * constructor splits the line on a tab and then splits the second field on spaces. It walks the
 * remaining tokens through one if/else chain that either sets boolean flags or parses num/total
 * counts through four private helpers and getNumDenom. After construction the fields are plain
 * mutable state, read and overwritten through getters and setters, and two getters add the
 * external and cross-lingual counts together. toString writes back only the core fields and the W:
 * counts.
 */
package edu.melvatix.websail.el.adapter.trie.w2cDataset;

/**
 * Each instance is built from exactly one dataset line. A field that no token names keeps Java's
 * default false or its explicit 0 initializer, so a missing feature and a zero count look the
 * same.
 */
public class WordToConcept {
	/**
	 * First tab-separated field of the line, kept whole even if it contains spaces, since only the
	 * second field is split on spaces.
	 */
	String anchorText;	
	
	/**
	 * Second space-separated token of the second field; any space inside it would cut it short and
	 * turn the rest into feature tokens.
	 */
	String url;
	
	/**
	 * Stored exactly as Double.valueOf parses it, for example 0.25, with no range check; it is
	 * null only if set so through setProb.
	 */
	Double prob;
	
	boolean isAnchorExternalLink; // true if this line represents an external link (based on content when loading dataset)
	/**
	 * Every Integer counter below starts at 0 instead of null, so a line without the matching
	 * token reads as a zero count and the summing getters can unbox these fields without a null
	 * check.
	 */
	Integer numExternalWebLinkLinkingToConcept = 0; // if this is an external link, this is #links to concept
	Integer numExternalWebLinkTotal = 0; // # external links for this anchor text
	Integer numExternalWebLinkLinkingToCrossLingualConcept = 0; // # cross-language links to concept
	Integer numExternalWebLinkLinkingToCrossLingualTotal = 0; // # of cross-lang links total to entity
	
	/**
	 * Set by any token starting with lowercase w, whether it carries the NEW (w') or the OLD
	 * counts.
	 */
	boolean isAnchorInternalLink; // true if this line represents an internal link
	Integer numInternalLinksToConcept_NEW = 0; // if this is an internal link, this is # links using this anchor text to this concept (NEW)
	Integer numInternalLinksTotal_NEW = 0; // this is anchor text total of internal links (NEW)
	
	Integer numInternalLinksToConcept_OLD = 0; // if this is an internal link, this is # links using this anchor text to this concept from wikipedia dataset (OLD)
	Integer numInternalLinksTotal_OLD = 0; // this is anchor text total of internal links (OLD)
	
	/**
	 * Set by any of the dl, dt, ds or dc tokens; each position field below is filled only by its
	 * own token and stays 0 otherwise.
	 */
	boolean anchorFromDisambigPage; // true if this anchor is from the disambiguation page
	Integer linkPosOnDisambigPageLine = 0; // for disambig pages, the dl entry, position
	Integer numTotalLinksOnDisambigPageLine = 0; // for disambig pages, the dl entry, total
	Integer linkTokenPosOnDisambigPageLine = 0; // for disambig pages, dt entry
	Integer numTotalTokensOnDisambigPageLine = 0; // for disambig pages, dt entry
	/**
	 * Filled from a ds token, which holds a single integer after its first three characters.
	 */
	Integer numStarsBeforeLinkInDisambigPageLine = 0;
	/**
	 * Filled from a dc token in the same single-integer form.
	 */
	Integer numTokensBeforeLinkInDisambigPageLine = 0;
	
	/**
	 * The tokens D, l and m set these three cluster flags, and L and M set the two page flags
	 * below; matching is exact and case-sensitive, so l and L map to different fields.
	 */
	boolean urlClusterContainsDisambigPage;
	boolean urlClusterContainsListOfPage;
	boolean urlClusterContainsMearningOfPage;
	boolean urlIsListOfPage;
	boolean urlIsMeaningOfPage;
	/**
	 * Source flags set by the exact tokens KB, W08, W09, WDB and UNK; they are independent, so one
	 * line can mark several sources at once.
	 */
	boolean urlSourceTacKB;
	boolean urlSourceWP08;
	boolean urlSourceWP09;
	boolean urlSourceDBP;
	boolean urlSourceUnkown;
	boolean urlIsRedir; // true if this line represents an URL which is a redirect
	/**
	 * Each of RWB, R08, R09 and RDB sets one of these source flags together with urlIsRedir, so
	 * urlIsRedir is true whenever any of the four is.
	 */
	boolean urlRedirSourceWeb;
	boolean urlRedirSourceWP08;
	boolean urlRedirSourceWP09;
	boolean urlRedirSourceDBP;
	
	/**
	 * Set only by the exact token NR.
	 */
	boolean urlClusterContainsNonRedirPage; 
	boolean urlIsChronPage; // true if this is a url about a time-related concept: e.g., year, date, etc.
	/**
	 * Each of CHRON:CENTURY, CHRON:DATE, CHRON:DECADE, CHRON:YEAR and CHRON:MILLENIUM sets its own
	 * flag plus urlIsChronPage.
	 */
	boolean urlAboutCentury;
	boolean urlAboutDate;
	boolean urlAboutDecade;
	boolean urlAboutYear;
	boolean urlAboutMillenium;
	
	boolean anchorIsPartOfTitle; // true if this anchor text is the start, or appears in brackets after, or equals entire title of this url cluster
	/**
	 * The tokens c, f, t, h, H, r, d and x each set one of the flags below and also
	 * anchorIsPartOfTitle, whereas p sets only anchorDisambigSourceWDB.
	 */
	boolean anchorTextStartsTitleInUrlCluster;
	boolean anchorTextInTitleBracket;
	boolean anchorTextIsTitle;
	boolean anchorTextIsLinkAnchorToUrlCluster;
	boolean anchorTextIsWikiInternalAnchor;
	boolean anchorIsRedir; // true if this anchor text's page redirct into this URL cluster
	/**
	 * Set by the r token; the constructor never sets anchorIsRedir, which changes only through
	 * setAnchorIsRedir or setAnchorIsRedirIntoUrlCluster.
	 */
	boolean anchorTextPageRedirectsIntoCluster; // true if titles which are redirs have this anchor text
	boolean anchorIsDisambigTitle; // true if this anchor text is part of a title that is also used as the title of a DBPedia Disambiugation page
	boolean anchorDisambigSourceWDB;
	boolean anchorTextFromNonEnglishDataset;
	

	/*
	 * Line format: anchorText \t prob url [feature ...]
	 *          parts[0]  parts[1]  parts[i], i >= 2
	 * e.g., feature "W:308/14402815"
	 */
	public WordToConcept(String line) {
		// Only the first two tab fields are read: anything after a second tab is ignored, and for
		// a line with no tab, reading parts[1] throws ArrayIndexOutOfBoundsException.
		String[] parts = line.split("\t");
		this.anchorText = parts[0];
		// The parameter is reused to hold the second field, so the original line is no longer
		// available below.
		line = parts[1];
		
		// String.split keeps empty tokens between doubled spaces; they match no branch below and
		// are skipped. A second field holding only the probability throws at parts[1].
		parts = line.split(" ");
		// Throws NumberFormatException when the first token is not a number.
		this.prob = Double.valueOf(parts[0]);
		this.url = parts[1];

		// Tokens from index 2 on are features, and each goes to the first branch that matches;
		// unknown tokens are ignored. A repeated count token overwrites the earlier values, while
		// flags only ever become true here, so repeating a flag token has no extra effect.
		for(int i=2; i<parts.length; i++) {
			// W08, W09, WDB and Wx: tokens don't start with W:, so this test can't capture them;
			// W:308/14402815 sets the external to-concept count 308 and the total 14402815.
			if(parts[i].startsWith("W:")) {
				this.isAnchorExternalLink = true;
				setExternalWebLinkCounts(parts[i]);
			}
			else if(parts[i].startsWith("Wx:")) {
				this.isAnchorExternalLink = true;
				setExternalWebLinksCrossCounts(parts[i]);
			}
			else if(parts[i].startsWith("w'")) {
				this.isAnchorInternalLink = true;
				setInternalLinkCountsNEW(parts[i]);
			}
			else if(parts[i].startsWith("w")) {
				this.isAnchorInternalLink = true;
				setInternalLinkCountsOLD(parts[i]);
			}
			else if(parts[i].startsWith("dl")) {
				this.anchorFromDisambigPage = true;
				Integer[] numDenom = getNumDenom(parts[i].substring(3));
				this.linkPosOnDisambigPageLine = numDenom[0];
				this.numTotalLinksOnDisambigPageLine = numDenom[1];
			}
			else if(parts[i].startsWith("dt")) {
				// Same layout as dl, giving the token position and the token total for this entry.
				this.anchorFromDisambigPage = true;
				Integer[] numDenom = getNumDenom(parts[i].substring(3));
				this.linkTokenPosOnDisambigPageLine = numDenom[0];
				this.numTotalTokensOnDisambigPageLine = numDenom[1];
			}
			else if(parts[i].startsWith("ds")) {
				// A ds or dc token carries one integer, not a fraction; a slash in it makes
				// Integer.valueOf throw NumberFormatException.
				this.anchorFromDisambigPage = true;
				this.numStarsBeforeLinkInDisambigPageLine = Integer.valueOf(parts[i].substring(3));
			}
			else if(parts[i].startsWith("dc")) {
				this.anchorFromDisambigPage = true;
				this.numTokensBeforeLinkInDisambigPageLine = Integer.valueOf(parts[i].substring(3));
			}
			else if(parts[i].equals("D")) {
				// From here on, tokens are compared whole with equals, so a tag with extra
				// characters matches nothing and is ignored.
				this.urlClusterContainsDisambigPage = true;
			}
			else if(parts[i].equals("l")) {
				this.urlClusterContainsListOfPage = true;
			}
			else if(parts[i].equals("m")) {
				this.urlClusterContainsMearningOfPage = true;
			}
			else if(parts[i].equals("L")) {
				this.urlIsListOfPage = true;
			}
			else if(parts[i].equals("M")) {
				this.urlIsMeaningOfPage = true;
			}
			else if(parts[i].equals("KB")) {
				this.urlSourceTacKB = true;
			}
			else if(parts[i].equals("W08")) {
				this.urlSourceWP08 = true;
			}
			else if(parts[i].equals("W09")) {
				this.urlSourceWP09 = true;
			}
			else if(parts[i].equals("WDB")) {
				this.urlSourceDBP = true;
			}
			else if(parts[i].equals("UNK")) {
				this.urlSourceUnkown = true;
			}
			else if(parts[i].equals("RWB")) {
				this.urlIsRedir = true;
				this.urlRedirSourceWeb = true;
			}
			else if(parts[i].equals("R08")) {
				this.urlIsRedir = true;
				this.urlRedirSourceWP08 = true;
			}
			else if(parts[i].equals("R09")) {
				this.urlIsRedir = true;
				this.urlRedirSourceWP09 = true;
			}
			else if(parts[i].equals("RDB")) {
				this.urlIsRedir = true;
				this.urlRedirSourceDBP = true;
			}
			else if(parts[i].equals("NR")) {
				this.urlClusterContainsNonRedirPage = true;
			}
			else if(parts[i].equals("CHRON:CENTURY")) {
				this.urlIsChronPage = true;
				this.urlAboutCentury = true;
			}
			else if(parts[i].equals("CHRON:DATE")) {
				this.urlIsChronPage = true;
				this.urlAboutDate= true;
			}
			else if(parts[i].equals("CHRON:DECADE")) {
				this.urlIsChronPage = true;
				this.urlAboutDecade = true;
			}
			else if(parts[i].equals("CHRON:MILLENIUM")) {
				this.urlIsChronPage = true;
				this.urlAboutMillenium = true;
			}
			else if(parts[i].equals("CHRON:YEAR")) { 
				this.urlIsChronPage = true;
				this.urlAboutYear = true;
			}
			else if(parts[i].equals("c")) { 
				this.anchorIsPartOfTitle = true;
				this.anchorTextStartsTitleInUrlCluster = true;
			}
			else if(parts[i].equals("f")) {
				this.anchorIsPartOfTitle = true;
				this.anchorTextInTitleBracket = true;			
			}
			else if(parts[i].equals("t")) {
				this.anchorIsPartOfTitle = true;
				this.anchorTextIsTitle = true;			
			}
			else if(parts[i].equals("h")) {
				this.anchorIsPartOfTitle = true;
				this.anchorTextIsLinkAnchorToUrlCluster = true;
			}
			else if(parts[i].equals("H")) {
				this.anchorIsPartOfTitle = true;
				this.anchorTextIsWikiInternalAnchor = true;				
			}
			else if(parts[i].equals("r")) {
				this.anchorIsPartOfTitle = true;
				this.anchorTextPageRedirectsIntoCluster = true;
			}
			else if(parts[i].equals("d")) {
				// The exact d is reached only after the dl, dt, ds and dc prefix tests, which a
				// one-character token can't match.
				this.anchorIsPartOfTitle = true;
				this.anchorIsDisambigTitle = true;
			}
			else if(parts[i].equals("p")) {
				this.anchorDisambigSourceWDB = true;
			}
			else if(parts[i].equals("x")) {
				this.anchorIsPartOfTitle = true;
				this.anchorTextFromNonEnglishDataset = true;
			}
			
		}
	}
		
	
	private Integer[] getNumDenom(String text) {
		// 3/7 gives {3, 7}, and 3/7/9 also gives {3, 7} because extra parts are ignored; 3 alone
		// throws ArrayIndexOutOfBoundsException, and a non-digit part throws
		// NumberFormatException.
		Integer[] numDenom = new Integer[2];
		String[] parts = text.split("/");
		numDenom[0] = Integer.valueOf(parts[0]);
		numDenom[1] = Integer.valueOf(parts[1]);
		return numDenom;
	}

	/*
     *          internal link counts (OLD), "num/total" after a two-character prefix
	 */
	private void setInternalLinkCountsOLD(String wStr) {
		wStr = wStr.substring(2); // remove the two-character prefix
		
		// A remainder of 12/40 yields 12 links to this concept out of 40 for the anchor; as in
		// getNumDenom, extra slash parts are ignored and a missing one throws.
		String[] parts = wStr.split("/");
		this.numInternalLinksToConcept_OLD = Integer.valueOf(parts[0]);
		this.numInternalLinksTotal_OLD = Integer.valueOf(parts[1]);
	}
	
	/*
     *       internal link counts (NEW), "num/total" after a three-character prefix starting with w'
	 */
	private void setInternalLinkCountsNEW(String wxStr) {
		wxStr = wxStr.substring(3); // remove the three-character prefix
		
		// Three characters are dropped here versus two for OLD, so w' plus one more character and
		// then 5/9 gives 5 to this concept and 9 in total.
		String[] parts = wxStr.split("/");
		this.numInternalLinksToConcept_NEW = Integer.valueOf(parts[0]);
		this.numInternalLinksTotal_NEW = Integer.valueOf(parts[1]);
	}
	
	/*
     *        Wx:10/20
	 */
	private void setExternalWebLinksCrossCounts(String wxStr) {
		wxStr = wxStr.substring(3); // remove the Wx:
		
		// In the example above, 10 goes to the cross-lingual to-concept count and 20 to its total;
		// both feed the summing getters.
		String[] parts = wxStr.split("/");
		this.numExternalWebLinkLinkingToCrossLingualConcept = Integer.valueOf(parts[0]);
		this.numExternalWebLinkLinkingToCrossLingualTotal = Integer.valueOf(parts[1]);
	}

	/*
     *       W:10/20
	 */
	private void setExternalWebLinkCounts(String wStr) {
		wStr = wStr.substring(2); // remove the 'W:'
		
		// For W:10/20, 10 becomes the to-concept count and 20 the anchor total, the same pair that
		// toString prints back.
		String[] parts = wStr.split("/");
		this.numExternalWebLinkLinkingToConcept = Integer.valueOf(parts[0]);
		this.numExternalWebLinkTotal = Integer.valueOf(parts[1]);
	}
	
	public String getAnchorText() {
		return anchorText;
	}
	public void setAnchorText(String anchorText) {
		this.anchorText = anchorText;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public Double getProb() {
		return prob;
	}
	public void setProb(Double prob) {
		this.prob = prob;
	}

	public boolean isAnchorExternalLink() {
		return isAnchorExternalLink;
	}

	public void setAnchorExternalLink(boolean isAnchorExternalLink) {
		this.isAnchorExternalLink = isAnchorExternalLink;
	}

	/**
	 * Returns only the W: part; getNumTimesAnchorLinkedToUrl adds the Wx: part to it.
	 */
	public Integer getNumExternalWebLinkLinkingToConcept() {
		return numExternalWebLinkLinkingToConcept;
	}

	public void setNumExternalWebLinkLinkingToConcept(
			Integer numExternalWebLinkLinkingToConcept) {
		this.numExternalWebLinkLinkingToConcept = numExternalWebLinkLinkingToConcept;
	}
	
	public Integer getNumTimesAnchorLinkedToUrl() {
		// Adds the W: and Wx: to-concept counts, so W:10/20 with Wx:3/5 gives 13. A null stored
		// through a setter would throw NullPointerException on unboxing.
		return numExternalWebLinkLinkingToConcept + numExternalWebLinkLinkingToCrossLingualConcept;
	}
	
	public Integer getNumTimesAnchorLinkedOverall() {
		// Adds the two totals from the same tokens, 20 + 5 = 25 in that example; a sum past
		// Integer.MAX_VALUE wraps to a negative value without an error.
		return numExternalWebLinkTotal + numExternalWebLinkLinkingToCrossLingualTotal;
	}

	public void setNumExternalWebLinkTotal(Integer numExternalWebLinkTotal) {
		this.numExternalWebLinkTotal = numExternalWebLinkTotal;
	}
	
	public Integer getNumExternalWebLinkLinkingToCrossLingualConcept() {
		return numExternalWebLinkLinkingToCrossLingualConcept;
	}

	public void setNumExternalWebLinkLinkingToCrossLingualConcept(
			Integer numExternalWebLinkLinkingToCrossLingualConcept) {
		this.numExternalWebLinkLinkingToCrossLingualConcept = numExternalWebLinkLinkingToCrossLingualConcept;
	}

	public Integer getNumExternalWebLinkLinkingToCrossLingualTotal() {
		return numExternalWebLinkLinkingToCrossLingualTotal;
	}

	public void setNumExternalWebLinkLinkingToCrossLingualTotal(
			Integer numExternalWebLinkLinkingToCrossLingualTotal) {
		this.numExternalWebLinkLinkingToCrossLingualTotal = numExternalWebLinkLinkingToCrossLingualTotal;
	}

	public boolean isAnchorInternalLink() {
		return isAnchorInternalLink;
	}

	public void setAnchorInternalLink(boolean isAnchorInternalLink) {
		this.isAnchorInternalLink = isAnchorInternalLink;
	}

	public Integer getNumInternalLinksToConcept_NEW() {
		return numInternalLinksToConcept_NEW;
	}

	public void setNumInternalLinksToConcept_NEW(
			Integer numInternalLinksToConcept_NEW) {
		this.numInternalLinksToConcept_NEW = numInternalLinksToConcept_NEW;
	}

	public Integer getNumInternalLinksTotal_NEW() {
		return numInternalLinksTotal_NEW;
	}

	public void setNumInternalLinksTotal_NEW(Integer numInternalLinksTotal_NEW) {
		this.numInternalLinksTotal_NEW = numInternalLinksTotal_NEW;
	}

	public Integer getNumInternalLinksToConcept_OLD() {
		return numInternalLinksToConcept_OLD;
	}

	public void setNumInternalLinksToConcept_OLD(
			Integer numInternalLinksToConcept_OLD) {
		this.numInternalLinksToConcept_OLD = numInternalLinksToConcept_OLD;
	}

	public Integer getNumInternalLinksTotal_OLD() {
		return numInternalLinksTotal_OLD;
	}

	public void setNumInternalLinksTotal_OLD(Integer numInternalLinksTotal_OLD) {
		this.numInternalLinksTotal_OLD = numInternalLinksTotal_OLD;
	}

	public Integer getLinkPosOnDisambigPageLine() {
		return linkPosOnDisambigPageLine;
	}

	public void setLinkPosOnDisambigPageLine(Integer linkPosOnDisambigPageLine) {
		this.linkPosOnDisambigPageLine = linkPosOnDisambigPageLine;
	}

	public Integer getNumTotalLinksOnDisambigPageLine() {
		return numTotalLinksOnDisambigPageLine;
	}

	public void setNumTotalLinksOnDisambigPageLine(
			Integer numTotalLinksOnDisambigPageLine) {
		this.numTotalLinksOnDisambigPageLine = numTotalLinksOnDisambigPageLine;
	}

	public Integer getLinkTokenPosOnDisambigPageLine() {
		return linkTokenPosOnDisambigPageLine;
	}

	public void setLinkTokenPosOnDisambigPageLine(
			Integer linkTokenPosOnDisambigPageLine) {
		this.linkTokenPosOnDisambigPageLine = linkTokenPosOnDisambigPageLine;
	}

	public Integer getNumTotalTokensOnDisambigPageLine() {
		return numTotalTokensOnDisambigPageLine;
	}

	public void setNumTotalTokensOnDisambigPageLine(
			Integer numTotalTokensOnDisambigPageLine) {
		this.numTotalTokensOnDisambigPageLine = numTotalTokensOnDisambigPageLine;
	}

	public Integer getNumStarsBeforeLinkInDisambigPageLine() {
		return numStarsBeforeLinkInDisambigPageLine;
	}

	public void setNumStarsBeforeLinkInDisambigPageLine(
			Integer numStarsBeforeLinkInDisambigPageLine) {
		this.numStarsBeforeLinkInDisambigPageLine = numStarsBeforeLinkInDisambigPageLine;
	}

	public Integer getNumTokensBeforeLinkInDisambigPageLine() {
		return numTokensBeforeLinkInDisambigPageLine;
	}

	public void setNumTokensBeforeLinkInDisambigPageLine(
			Integer numTokensBeforeLinkInDisambigPageLine) {
		this.numTokensBeforeLinkInDisambigPageLine = numTokensBeforeLinkInDisambigPageLine;
	}

	public boolean isUrlClusterContainsDisambigPage() {
		return urlClusterContainsDisambigPage;
	}

	public void setUrlClusterContainsDisambigPage(
			boolean urlClusterContainsDisambigPage) {
		this.urlClusterContainsDisambigPage = urlClusterContainsDisambigPage;
	}

	public boolean isUrlClusterContainsListOfPage() {
		return urlClusterContainsListOfPage;
	}

	public void setUrlClusterContainsListOfPage(
			boolean urlClusterContainsListOfPage) {
		this.urlClusterContainsListOfPage = urlClusterContainsListOfPage;
	}

	public boolean isUrlClusterContainsMearningOfPage() {
		return urlClusterContainsMearningOfPage;
	}

	public void setUrlClusterContainsMearningOfPage(
			boolean urlClusterContainsMearningOfPage) {
		this.urlClusterContainsMearningOfPage = urlClusterContainsMearningOfPage;
	}

	public boolean isUrlIsListOfPage() {
		return urlIsListOfPage;
	}

	public void setUrlIsListOfPage(boolean urlIsListOfPage) {
		this.urlIsListOfPage = urlIsListOfPage;
	}

	public boolean isUrlIsMeaningOfPage() {
		return urlIsMeaningOfPage;
	}

	public void setUrlIsMeaningOfPage(boolean urlIsMeaningOfPage) {
		this.urlIsMeaningOfPage = urlIsMeaningOfPage;
	}

	public boolean isUrlSourceTacKB() {
		return urlSourceTacKB;
	}

	public void setUrlSourceTacKB(boolean urlSourceTacKB) {
		this.urlSourceTacKB = urlSourceTacKB;
	}

	public boolean isUrlSourceWP08() {
		return urlSourceWP08;
	}

	public void setUrlSourceWP08(boolean urlSourceWP08) {
		this.urlSourceWP08 = urlSourceWP08;
	}

	public boolean isUrlSourceWP09() {
		return urlSourceWP09;
	}

	public void setUrlSourceWP09(boolean urlSourceWP09) {
		this.urlSourceWP09 = urlSourceWP09;
	}

	public boolean isUrlSourceDBP() {
		return urlSourceDBP;
	}

	public void setUrlSourceDBP(boolean urlSourceDBP) {
		this.urlSourceDBP = urlSourceDBP;
	}

	public boolean isUrlSourceUnkown() {
		return urlSourceUnkown;
	}

	public void setUrlSourceUnkown(boolean urlSourceUnkown) {
		this.urlSourceUnkown = urlSourceUnkown;
	}

	public boolean isUrlIsRedir() {
		return urlIsRedir;
	}

	public void setUrlIsRedir(boolean urlIsRedir) {
		this.urlIsRedir = urlIsRedir;
	}

	public boolean isUrlRedirSourceWeb() {
		return urlRedirSourceWeb;
	}

	public void setUrlRedirSourceWeb(boolean urlRedirSourceWeb) {
		this.urlRedirSourceWeb = urlRedirSourceWeb;
	}

	public boolean isUrlRedirSourceWP08() {
		return urlRedirSourceWP08;
	}

	public void setUrlRedirSourceWP08(boolean urlRedirSourceWP08) {
		this.urlRedirSourceWP08 = urlRedirSourceWP08;
	}

	public boolean isUrlRedirSourceWP09() {
		return urlRedirSourceWP09;
	}

	public void setUrlRedirSourceWP09(boolean urlRedirSourceWP09) {
		this.urlRedirSourceWP09 = urlRedirSourceWP09;
	}

	public boolean isUrlRedirSourceDBP() {
		return urlRedirSourceDBP;
	}

	public void setUrlRedirSourceDBP(boolean urlRedirSourceDBP) {
		this.urlRedirSourceDBP = urlRedirSourceDBP;
	}

	public boolean isUrlClusterContainsNonRedirPage() {
		return urlClusterContainsNonRedirPage;
	}

	public void setUrlClusterContainsNonRedirPage(
			boolean urlClusterContainsNonRedirPage) {
		this.urlClusterContainsNonRedirPage = urlClusterContainsNonRedirPage;
	}

	public boolean isUrlIsChronPage() {
		return urlIsChronPage;
	}

	public void setUrlIsChronPage(boolean urlIsChronPage) {
		this.urlIsChronPage = urlIsChronPage;
	}

	public boolean isUrlAboutCentury() {
		return urlAboutCentury;
	}

	public void setUrlAboutCentury(boolean urlAboutCentury) {
		this.urlAboutCentury = urlAboutCentury;
	}

	public boolean isUrlAboutDate() {
		return urlAboutDate;
	}

	public void setUrlAboutDate(boolean urlAboutDate) {
		this.urlAboutDate = urlAboutDate;
	}

	public boolean isUrlAboutDecade() {
		return urlAboutDecade;
	}

	public void setUrlAboutDecade(boolean urlAboutDecade) {
		this.urlAboutDecade = urlAboutDecade;
	}

	public boolean isUrlAboutYear() {
		return urlAboutYear;
	}

	public void setUrlAboutYear(boolean urlAboutYear) {
		this.urlAboutYear = urlAboutYear;
	}

	public boolean isUrlAboutMillenium() {
		return urlAboutMillenium;
	}

	public void setUrlAboutMillenium(boolean urlAboutMillenium) {
		this.urlAboutMillenium = urlAboutMillenium;
	}

	public boolean isAnchorIsPartOfTitle() {
		return anchorIsPartOfTitle;
	}

	public void setAnchorIsPartOfTitle(boolean anchorIsPartOfTitle) {
		this.anchorIsPartOfTitle = anchorIsPartOfTitle;
	}

	public boolean isAnchorTextStartsTitleInUrlCluster() {
		return anchorTextStartsTitleInUrlCluster;
	}

	public void setAnchorTextStartsTitleInUrlCluster(
			boolean anchorTextStartsTitleInUrlCluster) {
		this.anchorTextStartsTitleInUrlCluster = anchorTextStartsTitleInUrlCluster;
	}

	public boolean isAnchorTextInTitleBracket() {
		return anchorTextInTitleBracket;
	}

	public void setAnchorTextInTitleBracket(boolean anchorTextInTitleBracket) {
		this.anchorTextInTitleBracket = anchorTextInTitleBracket;
	}

	public boolean isAnchorTextIsTitle() {
		return anchorTextIsTitle;
	}

	public void setAnchorTextIsTitle(boolean anchorTextIsTitle) {
		this.anchorTextIsTitle = anchorTextIsTitle;
	}

	public boolean isAnchorTextIsLinkAnchorToUrlCluster() {
		return anchorTextIsLinkAnchorToUrlCluster;
	}

	public void setAnchorTextIsLinkAnchorToUrlCluster(
			boolean anchorTextIsLinkAnchorToUrlCluster) {
		this.anchorTextIsLinkAnchorToUrlCluster = anchorTextIsLinkAnchorToUrlCluster;
	}

	public boolean isAnchorTextIsWikiInternalAnchor() {
		return anchorTextIsWikiInternalAnchor;
	}

	public void setAnchorTextIsWikiInternalAnchor(
			boolean anchorTextIsWikiInternalAnchor) {
		this.anchorTextIsWikiInternalAnchor = anchorTextIsWikiInternalAnchor;
	}

	public boolean isAnchorIsRedirIntoUrlCluster() {
		// Reads the same anchorIsRedir field as isAnchorIsRedir, so both getter names and both
		// setters share one value.
		return anchorIsRedir;
	}

	public void setAnchorIsRedirIntoUrlCluster(boolean anchorIsRedirIntoUrlCluster) {
		this.anchorIsRedir = anchorIsRedirIntoUrlCluster;
	}

	public boolean isAnchorTextPageRedirectsIntoCluster() {
		return anchorTextPageRedirectsIntoCluster;
	}

	public void setAnchorTextPageRedirectsIntoCluster(
			boolean anchorTextPageRedirectsIntoCluster) {
		this.anchorTextPageRedirectsIntoCluster = anchorTextPageRedirectsIntoCluster;
	}

	public boolean isAnchorIsDisambigTitle() {
		return anchorIsDisambigTitle;
	}

	public void setAnchorIsDisambigTitle(boolean anchorIsDisambigTitle) {
		this.anchorIsDisambigTitle = anchorIsDisambigTitle;
	}

	public boolean isAnchorDisambigSourceWDB() {
		return anchorDisambigSourceWDB;
	}

	public void setAnchorDisambigSourceWDB(boolean anchorDisambigSourceWDB) {
		this.anchorDisambigSourceWDB = anchorDisambigSourceWDB;
	}

	public boolean isAnchorTextFromNonEnglishDataset() {
		return anchorTextFromNonEnglishDataset;
	}

	public void setAnchorTextFromNonEnglishDataset(
			boolean anchorTextFromNonEnglishDataset) {
		this.anchorTextFromNonEnglishDataset = anchorTextFromNonEnglishDataset;
	}

	public boolean isAnchorFromDisambigPage() {
		return anchorFromDisambigPage;
	}

	public void setAnchorFromDisambigPage(boolean anchorFromDisambigPage) {
		this.anchorFromDisambigPage = anchorFromDisambigPage;
	}

	public boolean isAnchorIsRedir() {
		return anchorIsRedir;
	}

	public void setAnchorIsRedir(boolean anchorIsRedir) {
		this.anchorIsRedir = anchorIsRedir;
	}

	@Override
	public String toString() {
		// Joins anchor, prob, URL and the W: pair with tabs, e.g. prob 0.5 and W:10/20 end as 0.5,
		// the URL and W:10/20. A line with no W: token prints W:0/0. The prob and URL are
		// tab-separated here, unlike the single space in the input, and every other feature is
		// left out.
		return this.anchorText + "\t" + this.prob + "\t" + this.url + "\t" + "W:" + this.numExternalWebLinkLinkingToConcept + "/" + this.numExternalWebLinkTotal;
	}
	
	
}
