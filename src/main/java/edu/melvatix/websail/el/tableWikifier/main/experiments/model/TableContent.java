/*
 * Holds a table's header cells and data rows as read from the content element. LimayeTable reads
 * both through the getters and indexes rows from zero.
 */
package edu.melvatix.websail.el.tableWikifier.main.experiments.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "content")
@XmlAccessorType(XmlAccessType.FIELD)
class TableContent {
	/**
	 * Header cells sit under one header wrapper element holding several cell elements, while rows
	 * repeat directly under content with no wrapper.
	 */
	@XmlElementWrapper(name="header")
	@XmlElement(name="cell")
	ArrayList<Cell> headerCells;
	@XmlElement(name="row")
	ArrayList<Row> rowsList;

	public ArrayList<Cell> getHeaderCells() {
		return headerCells;
	}

	public void setHeaderCells(ArrayList<Cell> headerCells) {
		this.headerCells = headerCells;
	}

	public ArrayList<Row> getRowsList() {
		return rowsList;
	}

	public void setRowsList(ArrayList<Row> rowsList) {
		this.rowsList = rowsList;
	}
	
}
