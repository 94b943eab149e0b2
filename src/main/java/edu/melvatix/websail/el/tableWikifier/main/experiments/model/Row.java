/*
 * Models one table row as a list of cells, each mapped from a repeated cell element directly under
 * row.
 */
package edu.melvatix.websail.el.tableWikifier.main.experiments.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
class Row {
	@XmlElement(name = "cell")
	ArrayList<Cell> cellsInRow;

	public ArrayList<Cell> getCellsInRow() {
		return cellsInRow;
	}

	public void setCellsInRow(ArrayList<Cell> cellsInRow) {
		this.cellsInRow = cellsInRow;
	}
	
	@Override
	public String toString(){
		String retStr = "";
		for (Cell c : this.cellsInRow){
			retStr += c.toString();
		}
		
		// Trimming removes the tab after the last cell, e.g. cells a and b give a, tab, b; a null
		// cell list throws.
		return retStr.trim();
	}
}
