/*
 * Sits between the entity root and its content element, and LimayeTable reaches every cell through
 * getContent. A file without a content element leaves content null.
 */
package edu.melvatix.websail.el.tableWikifier.main.experiments.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "logicalTable")
@XmlAccessorType(XmlAccessType.FIELD)
class LogicalTable {
	@XmlElement(name = "content")
	TableContent content;
	
	public TableContent getContent() {
		return content;
	}
	public void setContent(TableContent content) {
		System.out.println("Setting content");
		this.content = content;
	}
	
}
