/*
 * Registers LimayeTable and LimayeAnnotation as JAXB-bound types, so a context built from this
 * package name can create both.
 */
package edu.melvatix.websail.el.tableWikifier.main.experiments.model;

import edu.melvatix.websail.el.tableWikifier.main.experiments.model.annotation.LimayeAnnotation;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
	
	public LimayeTable createCustomer() {
		return new LimayeTable();
	}
	
	public LimayeAnnotation createAnnotation() {
		return new LimayeAnnotation();
	}
	
}
