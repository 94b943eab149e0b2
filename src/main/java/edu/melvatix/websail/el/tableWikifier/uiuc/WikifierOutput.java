package edu.melvatix.websail.el.tableWikifier.uiuc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This is a JAXB class for parsing the resulting xml from UIUC Wiki Annotator tool. By having this, we are automatically
 * mapping the resulting xml and create an object representation of the data in the xml.
 */
@XmlRootElement(name = "WikifierOutput")
public class WikifierOutput {
    @XmlElement(name = "InputFilename")
    String InputFilename;

    @XmlElement(name = "InputText")
    String InputText;

    /**
     * Has no field annotation; JAXB fills it through the annotated getter and setter below.
     */
    ArrayList<Entity> wikifiedEntities;

    public static WikifierOutput getInstance(String fileName) throws JAXBException, FileNotFoundException {
        // A new context is built on every call, once per file read.
        JAXBContext jc = JAXBContext.newInstance("edu.melvatix.websail.el.tableWikifier.uiuc");
        // create an Unmarshaller
        Unmarshaller u = jc.createUnmarshaller();
        // unmarshal the wikifier output document into a tree of Java content
        // objects, without resolving DTDs or external entities

        XMLInputFactory xif = XMLInputFactory.newFactory();
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        FileInputStream in = new FileInputStream(fileName);
        XMLStreamReader xsr = null;
        try {
            try {
                xsr = xif.createXMLStreamReader(in);
            } catch (XMLStreamException e) {
                // Stream errors are wrapped so callers handle only JAXBException and
                // FileNotFoundException.
                throw new JAXBException(e);
            }
            // The cast assumes a WikifierOutput root element; any other root throws
            // ClassCastException.
            WikifierOutput output = (WikifierOutput) u.unmarshal(xsr);
            return output;
        } finally {
            if (xsr != null) {
                try {
                    xsr.close();
                } catch (XMLStreamException e) {
                    // nothing more to release
                }
            }
            try {
                in.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    public String getInputFilename() {
        return InputFilename;
    }

    public void setInputFilename(String inputFilename) {
        InputFilename = inputFilename;
    }

    public String getInputText() {
        return InputText;
    }

    public void setInputText(String inputText) {
        InputText = inputText;
    }

    /**
     * Entities are read from Entity elements nested inside a WikifiedEntities wrapper.
     */
    @XmlElementWrapper(name = "WikifiedEntities")
    // generate a wrapper element for entities
    @XmlElement(name = "Entity")
    public ArrayList<Entity> getWikifiedEntities() {
        return wikifiedEntities;
    }

    public void setWikifiedEntities(ArrayList<Entity> wikifiedEntities) {
        this.wikifiedEntities = wikifiedEntities;
    }

}
