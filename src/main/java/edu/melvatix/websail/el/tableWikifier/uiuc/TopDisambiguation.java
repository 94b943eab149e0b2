package edu.melvatix.websail.el.tableWikifier.uiuc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * This is a JAXB class for parsing the resulting xml from UIUC Wiki Annotator tool. By having this, we are automatically
 * mapping the resulting xml and create an object representation of the data in the xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TopDisambiguation {
    /**
     * Field access maps each field to the element of the same name, so renaming a field changes
     * which XML element fills it. With no root annotation, this type is only read nested inside an
     * Entity.
     */
    String WikiTitle;

    Integer WikiTitleID;

    Double RankerScore;

    String Attributes;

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

    public String getAttributes() {
        return Attributes;
    }

    public void setAttributes(String attributes) {
        Attributes = attributes;
    }

}
