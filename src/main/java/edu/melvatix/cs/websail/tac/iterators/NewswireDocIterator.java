/*
 * Reads newswire documents: each "DOC" element in a gzipped file becomes a TACNewswireDoc holding
 * its id and type attributes, headline, dateline and paragraph text. next serves the documents of
 * the current file, then parses further files until one yields a document. Files that fail to read
 * or parse are reported and passed over.
 */
package edu.melvatix.cs.websail.tac.iterators;

import edu.melvatix.cs.websail.tac.dataReader.dao.TACNewswireDoc;
import edu.melvatix.cs.websail.tac.dataReader.utils.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @description Class for reading Newswire Document
 */
public class NewswireDocIterator extends TACDocumentIterator{


	public NewswireDocIterator(String dir) throws ParserConfigurationException {
		super(dir);
	}

	@Override
	public TACNewswireDoc next() {
		if (docIterator.hasNext())
			return (TACNewswireDoc)docIterator.next();

		//Try to populate the iterator from the next file
		while (true) {
		// Each pass clears the set and parses the next file, returning that file's first document.
		// A file that throws or holds no DOC element leads to another pass.
		documentSet.clear();
		try {
			populateDocumentSetFromFile(fileList.next());
			docIterator = documentSet.iterator();
			if (docIterator.hasNext())
				return (TACNewswireDoc)docIterator.next();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e2) {
			e2.printStackTrace();
		}
		}
	}

	@Override
	public void remove() {

	}

	private void populateDocumentSetFromFile(File dataFile) throws FileNotFoundException, IOException, SAXException
	{
		org.w3c.dom.Document doc=getXMLDocumentFromFile(dataFile);
		// The tag name is matched case-sensitively, so only upper-case "DOC" elements are read.
		NodeList nl = doc.getElementsByTagName("DOC");
		for (int i=0; i<nl.getLength(); i++)
		{
			documentSet.add(nodeToNewswireDoc(nl.item(i)));
		}		      

	}

	private TACNewswireDoc nodeToNewswireDoc(org.w3c.dom.Node docNode) {
		TACNewswireDoc doc=new TACNewswireDoc();
		Element element=(Element)docNode;
		
		String docId=element.getAttribute("id");
		String type=element.getAttribute("type");
		
		
		String headline=null;
		try {
			// item(0) is null when no HEADLINE exists, and the resulting NullPointerException is
			// caught to give "". Only the first match among all descendants is used.
			headline=element.getElementsByTagName("HEADLINE").item(0).getTextContent().trim();			
		} catch (NullPointerException e){
			headline="";
		}
		
		String dateline=null;
		try{
			dateline=element.getElementsByTagName("DATELINE").item(0).getTextContent().trim();
		}catch (NullPointerException e){
			dateline="";
		}
		
		

		// A DOC without a TEXT descendant gives null here, and getText then dereferences it.
		Element textElement=(Element) element.getElementsByTagName("TEXT").item(0);
		String text=getText(textElement);	
		

		doc.setId(docId);
		doc.setType(type);
		doc.setHeadline(headline);
		doc.setDateline(dateline);
		doc.setText(text);		
		try {
			doc.setFullText(XMLUtils.elementToString(docNode));
		} catch (TransformerException e) {
			e.printStackTrace();
		}

		return doc;
	}
	
	/**
	 * Each P paragraph has its own line breaks removed and gets one "\n" appended. For example,
	 * <P>a\nb</P><P>c</P> yields "ab\nc\n". With no P elements, the result is "".
	 */
	private String getText(Element textElement) {
		StringBuilder textBuilder=new StringBuilder();
		NodeList nl = textElement.getElementsByTagName("P");
		for (int i=0; i<nl.getLength(); i++)
		{
			Element p=(Element)nl.item(i);
			textBuilder.append(p.getTextContent().replace("\n", ""));
			textBuilder.append("\n");
		}
		return textBuilder.toString();
	}

}
