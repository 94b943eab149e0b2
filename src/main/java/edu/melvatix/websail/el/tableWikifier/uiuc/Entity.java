package edu.melvatix.websail.el.tableWikifier.uiuc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is a JAXB class for parsing the resulting xml from UIUC Wiki Annotator tool. By having this, we are automatically
 * mapping the resulting xml and create an object representation of the data in the xml.
 */
@XmlRootElement(name = "Entity")
@XmlAccessorType(XmlAccessType.FIELD)
public class Entity {

    /**
     * With FIELD access JAXB maps each field to the element of the same name, so these capitalised
     * names must match the XML exactly.
     */
    String EntitySurfaceForm;

    /**
     * Character offsets into the wikifier input; the evaluator matches them against the mention
     * start and end read from the table file.
     */
    Integer EntityTextStart, EntityTextEnd;

    Double LinkerScore;

    /**
     * Filled from the TopDisambiguation element; the evaluator treats its WikiTitle as the
     * predicted title.
     */
    @XmlElement(name = "TopDisambiguation")
    TopDisambiguation goldAnnotation;

    public String getEntitySurfaceForm() {
        return EntitySurfaceForm;
    }

    public void setEntitySurfaceForm(String entitySurfaceForm) {
        EntitySurfaceForm = entitySurfaceForm;
    }

    public Integer getEntityTextStart() {
        return EntityTextStart;
    }

    public void setEntityTextStart(Integer entityTextStart) {
        EntityTextStart = entityTextStart;
    }

    public Integer getEntityTextEnd() {
        return EntityTextEnd;
    }

    public void setEntityTextEnd(Integer entityTextEnd) {
        EntityTextEnd = entityTextEnd;
    }

    public Double getLinkerScore() {
        return LinkerScore;
    }

    public void setLinkerScore(Double linkerScore) {
        LinkerScore = linkerScore;
    }

    public TopDisambiguation getGoldAnnotation() {
        return goldAnnotation;
    }

    public void setGoldAnnotation(TopDisambiguation goldAnnotation) {
        this.goldAnnotation = goldAnnotation;
    }

}
