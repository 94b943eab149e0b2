/*
 * Holds one candidate title as a title string, a numeric ID and a ranker score, all read and
 * written through plain accessors.
 */
package edu.melvatix.websail.el.tableWikifier.uiuc;

public class Candidate {

    String WikiTitle;

    Integer WikiTitleID;

    Double RankerScore;

    public String getWikiTitle() {
        return WikiTitle;
    }

    public void setWikiTitle(String wikiTitle) {
        WikiTitle = wikiTitle;
    }

    public Integer getWikiTitleID() {
        return WikiTitleID;
    }

    public void setWikiTitleID(Integer wikiTitleID) {
        WikiTitleID = wikiTitleID;
    }

    public Double getRankerScore() {
        return RankerScore;
    }

    public void setRankerScore(Double rankerScore) {
        RankerScore = rankerScore;
    }

}
