/*
 * Registers a JAXB factory whose only method returns a new, empty WikifierOutput.
 */
package edu.melvatix.websail.el.tableWikifier.uiuc;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public WikifierOutput createCustomer() {
        return new WikifierOutput();
    }
}
