/*
 * Loads a table from a UTF-8 XML file and exposes its cells by row and column index. The file has
 * an entity root wrapping logicalTable, then content, then a header list of cells and a list of
 * rows. getInstance must run first, and every accessor goes through logicalTable and content, so
 * each one fails if either is absent. Row and column indices are zero-based over data rows only,
 * never the header. toWikiTable turns the cells into a WtTable of plain text, displayTable prints
 * a short preview, and writeToFile marshals the object back to XML with the same package context.
 */
package edu.melvatix.websail.el.tableWikifier.main.experiments.model;

import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.jsoup.Jsoup;

@XmlRootElement(name = "entity")
@XmlAccessorType(XmlAccessType.FIELD)
public class LimayeTable {
	
	public static Logger logger = Logger.getLogger(LimayeTable.class.getName());

	@XmlElement(name = "logicalTable")
	LogicalTable logicalTable;
	
	public static LimayeTable getInstance(String tableFile) 
			throws JAXBException, FileNotFoundException, UnsupportedEncodingException
	{
		// A context built from the package name finds its bound classes through the package's
		// ObjectFactory.
		JAXBContext jc = JAXBContext.newInstance("edu.melvatix.websail.el.tableWikifier.main.experiments.model");
		Unmarshaller u = jc.createUnmarshaller();
		// external entities are not resolved while reading the table file
		XMLInputFactory xif = XMLInputFactory.newFactory();
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		LimayeTable limayeTable;
		try {
			// Reading through a StAX reader is what lets the factory setting above take effect
			// during unmarshalling.
			limayeTable = (LimayeTable) u.unmarshal(xif.createXMLStreamReader(
				new InputStreamReader(new FileInputStream(tableFile), "UTF-8")));
		}
		catch(XMLStreamException e) {
			// Stream errors are wrapped so callers only have to handle JAXBException.
			throw new JAXBException(e);
		}

		return limayeTable;
	}

	public LogicalTable getLogicalTable() {
		return logicalTable;
	}

	public void setLogicalTable(LogicalTable logicalTable) {
		System.out.println("");
		this.logicalTable = logicalTable;
	}

	public TableContent getContent() {
		return logicalTable.getContent();
	}

	public String getVal() {
		// Returns the raw html of the first header cell, and fails if the header list is null or
		// empty.
		return logicalTable.getContent().getHeaderCells().get(0).getHtml();
	}

	public ArrayList<Cell> getHeaderRow() {
		return logicalTable.getContent().getHeaderCells();
	}

	public ArrayList<Row> getDataRow() {
		return logicalTable.getContent().getRowsList();
	}
	
	public String getCellHtml(int rowIdx, int colIdx) {
		return getDataRow().get(rowIdx).getCellsInRow().get(colIdx).getHtml();
	}
	
	public void setCellHtml(int rowIdx, int colIdx, String val) {
		getDataRow().get(rowIdx).getCellsInRow().get(colIdx).setHtml(val);
	}
	
	public String getCellLink(int rowIdx, int colIdx) {
		return getDataRow().get(rowIdx).getCellsInRow().get(colIdx).getWikipedia();
	}
	
	public void setCellLink(int rowIdx, int colIdx, String val) {
		getDataRow().get(rowIdx).getCellsInRow().get(colIdx).setWikipedia(val);
	}

	public Integer getNumRows()
	{
		return getDataRow().size();
	}

	public Integer getNumCols()
	{
		// Counts the cells of the first data row, so it fails on a table with no rows and treats
		// every row as that wide.
		return getDataRow().get(0).getCellsInRow().size();
	}

	public void displayTable()
	{
		System.out.println("Num columns = "+this.getNumCols());
		System.out.println("Num rows = "+this.getNumRows());
		System.out.println("\n");

		{
			// The header cells are wrapped in a temporary Row so they print in the same
			// tab-separated format, under prefix 0, which the first data row also uses.
			Row head = new Row();
			head.setCellsInRow(this.getHeaderRow());
			displayRow("0", head);
		}

		displayRows(this.getDataRow());
	}

	// prints the first two rows and, if there are more, the last one
	private void displayRows(ArrayList<Row> rows)
	{
		// With five rows this prints rows 0, 1 and 4; with three it prints 0, 1 and 2; with two or
		// fewer it prints each row once.
		for(int i=0; i<2 && i<rows.size(); i++)
			displayRow(i+"", rows.get(i));

		int lastRow = rows.size()-1;
		if(rows.size() > 2)
			displayRow(lastRow+"", rows.get(lastRow));
	}

	private void displayRow(String prefix, Row r)
	{
		System.out.println(prefix+"-->\t"+r.toString());
	}
	
	/**
	 * Looked up by fixTdText for each header and data cell text produced in toWikiTable.
	 */
	private static HashMap<String, String> fixTdTextMap = new HashMap<String, String>();
	static {
		fixTdTextMap.put("", "André - Marie Ampère");
		fixTdTextMap.put("", "André-Marie Ampère");
		fixTdTextMap.put("", "Destiny's Way");
		fixTdTextMap.put("", "Destiny's Way");
		fixTdTextMap.put("", "Dulé Hill");
		fixTdTextMap.put("", "Dulé Hill");
		fixTdTextMap.put("", "Elizabeth Borton de Treviño");
		fixTdTextMap.put("", "Ernest Goüin");
		fixTdTextMap.put("", "Gabriel Lamé");
		fixTdTextMap.put("", "Jacques Charles François Sturm");
		fixTdTextMap.put("", "Jean - François Cail");
		fixTdTextMap.put("", "Jean Chrétien");
		fixTdTextMap.put("", "Jean Chrétien");
		fixTdTextMap.put("", "José Ferrer");
		fixTdTextMap.put("", "Louis Jacques Thénard");
		fixTdTextMap.put("", "Léopold I");
		fixTdTextMap.put("", "Léopold II");
		fixTdTextMap.put("", "Léopold III");
		fixTdTextMap.put("", "Nicolas Léonard Sadi Carnot");
		fixTdTextMap.put("", "René-Just Haüy");
		fixTdTextMap.put("", "Théophile - Jules Pelouze");
		fixTdTextMap.put("", "Vasco Núñez de Balboa");
		fixTdTextMap.put("", "William Pène du Bois");
		fixTdTextMap.put("", "Home on the Range");
	}

	public WtTable toWikiTable()
	{
		// A null header list gives zero header rows; otherwise there is exactly one, whatever its
		// length.
		int numHeaderRows = (this.getHeaderRow() == null) ? 0 : 1;
		int numRows = this.getDataRow().size();
		// The width comes from the first data row, so the header and every row need at least
		// numCols cells or the loops below throw IndexOutOfBoundsException; any extra cells are
		// dropped.
		int numCols = this.getDataRow().get(0).getCellsInRow().size();
		WtTable table = new WtTable(-1, -1, numHeaderRows, numRows, numCols);

		for(int i=0; i<numHeaderRows; i++)
			for(int j=0; j<numCols; j++) {
				// Header html is passed on as is, without the Jsoup step that data cells get.
				String cellText = fixTdText(this.getHeaderRow().get(j).getHtml());
				WikiCell cell = new WikiCell(cellText);
				table.setHeaderCell(i, j, cell);
			}

		for(int i=0; i<numRows; i++){
			for(int j=0; j<numCols; j++) {
				String cellHtmlText = this.getCellHtml(i, j);
				// Jsoup strips tags and decodes entities, e.g. <a href=x>Paris</a> yields Paris.
				String cellText = Jsoup.parse(cellHtmlText).text();
				cellText = fixTdText(cellText);
				WikiCell cell = new WikiCell(cellText);
				table.setDataCell(i, j, cell);
			}
		}

		return table;
	}

	private String fixTdText(String cellText)
	{
		// Matches the whole text exactly and case-sensitively; unmatched text is returned
		// unchanged.
		if(fixTdTextMap.containsKey(cellText)) {
			System.out.println("FIXING STRING : '"+cellText+""+fixTdTextMap.get(cellText)+"'");
			return fixTdTextMap.get(cellText);
		}
		else
			return cellText;
	}

	public void writeToFile(String fileName)
	{
		try {
			JAXBContext jc = JAXBContext.newInstance("edu.melvatix.websail.el.tableWikifier.main.experiments.model");
			Marshaller u = jc.createMarshaller();
			// jaxb.formatted.output is the standard key behind Marshaller.JAXB_FORMATTED_OUTPUT
			// and gives indented XML.
			u.setProperty("jaxb.formatted.output", true);

			u.marshal(this, new File(fileName));
		}
		catch(JAXBException e) {
			// Failures are printed and swallowed, so callers cannot tell whether the file was
			// written.
			e.printStackTrace();
		}
	}
}
