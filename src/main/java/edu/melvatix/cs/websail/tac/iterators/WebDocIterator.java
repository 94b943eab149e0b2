/*
 * Reads web documents: each "DOC" element with a DOCID child becomes a TACWebDoc holding its time,
 * headline, doctype and a list of posts. A DOC without DOCID is dropped. next serves the current
 * file's documents, then parses further files until one yields documents. If none of the remaining
 * files yields any, it returns null.
 */
package edu.melvatix.cs.websail.tac.iterators;

import edu.melvatix.cs.websail.tac.dataReader.dao.TACWebDoc;
import edu.melvatix.cs.websail.tac.dataReader.dao.TACWebPost;
import edu.melvatix.cs.websail.tac.dataReader.utils.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @description Class for reading Web Documents
 */
public class WebDocIterator extends TACDocumentIterator {

	public WebDocIterator(String dir) throws ParserConfigurationException {
		super(dir);
	}

	@Override
	public TACWebDoc next() {
		if (docIterator.hasNext())
			return (TACWebDoc)docIterator.next();

		//Try to populate the iterator from the next file
		do {
			// Each pass clears the set, so documents never carry over from an earlier file.
			documentSet.clear();
			// A file that cannot be read or parsed is reported and the next file is tried.
			try {
				populateDocumentSetFromFile(fileList.next());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e2) {
				e2.printStackTrace();
			}
			docIterator = documentSet.iterator();
		} while (!docIterator.hasNext() && fileList.hasNext());
		// Reached with an empty set only when every remaining file failed or held no usable DOC,
		// and then null is returned.
		if (docIterator.hasNext())
			return (TACWebDoc)docIterator.next();
		return null;
	}

	@Override
	public void remove() {

	}
	
	private void populateDocumentSetFromFile(File dataFile) throws FileNotFoundException, IOException, SAXException
	{		
		org.w3c.dom.Document doc=getXMLDocumentFromFile(dataFile);
		NodeList nl = doc.getElementsByTagName("DOC");
		for (int i=0; i<nl.getLength(); i++)
		{
			TACWebDoc d=nodeToWebDoc(nl.item(i));
			// Null marks a DOC without DOCID, which is skipped here.
			if(d!=null)
				documentSet.add(d);
		}		      
		
	}

	private TACWebDoc nodeToWebDoc(org.w3c.dom.Node docNode) {
		TACWebDoc doc=new TACWebDoc();
		Element element=(Element)docNode;
		
		String docId=null;
		try {
			// DOCID is the only required child: when it is missing, the whole document is rejected
			// by returning null.
			docId=element.getElementsByTagName("DOCID").item(0).getTextContent().trim();	
		} catch (NullPointerException e){
			return null;
		}				
		
		String dateline=null;
		try{
			// DOCTIME is stored as the datetime, or "" when absent.
			dateline=element.getElementsByTagName("DOCTIME").item(0).getTextContent().trim();
		}catch (NullPointerException e){
			dateline="";
		}
	
		String headline=null;
		try {
			headline=element.getElementsByTagName("HEADLINE").item(0).getTextContent().trim();			
		} catch (NullPointerException e){
			headline="";
		}
		
		String docType=null;
		try {
			docType=element.getElementsByTagName("DOCTYPE").item(0).getTextContent().trim();			
		} catch (NullPointerException e){
			docType="";
		}		
		
		// A DOC without a TEXT descendant gives null here, and getPosts then dereferences it.
		Element textElement=(Element) element.getElementsByTagName("TEXT").item(0);
		ArrayList<TACWebPost> posts=getPosts(textElement);	

		
		doc.setDatetime(dateline);
		doc.setId(docId);
		doc.setDoctype(docType);		
		doc.setHeadline(headline);
		doc.setPosts(posts);
		try {
			doc.setFullText(XMLUtils.elementToString(docNode));
		} catch (TransformerException e) {
			e.printStackTrace();
		}

		return doc;
	}

	/**
	 * Collects every POST at any depth under TEXT, in document order. POSTER and POSTDATE take the
	 * first match, trimmed, or "" when absent.
	 */
	private ArrayList<TACWebPost> getPosts(Element textElement) {
		ArrayList<TACWebPost> posts=new ArrayList<TACWebPost>();
		
		NodeList nl = textElement.getElementsByTagName("POST");
		for (int i=0; i<nl.getLength(); i++)
		{
			Element post=(Element)nl.item(i);
			String poster=null;
			try{
				poster=post.getElementsByTagName("POSTER").item(0).getTextContent().trim();
			}catch(NullPointerException e){
				poster="";
			}
			String postDate=null;
			try{
				postDate=post.getElementsByTagName("POSTDATE").item(0).getTextContent().trim();
			}catch(NullPointerException e){
				postDate="";
			}
			
			String quote=null;
			try{
				// The quote value is the PREVIOUSPOST attribute of the first QUOTE. It is "" when
				// there is no QUOTE (caught exception) and also when the attribute is missing,
				// since DOM getAttribute returns "" in that case.
				Element quoteElement=(Element)post.getElementsByTagName("QUOTE").item(0);
				quote=quoteElement.getAttribute("PREVIOUSPOST");
			}catch(NullPointerException e){
				quote="";
			}
			
			// getTextContent joins all descendant text, so the stored text also contains the
			// poster, date and quoted text, untrimmed.
			String text=post.getTextContent();
			
			TACWebPost webPost=new TACWebPost();
			webPost.setText(text);
			webPost.setPostDate(postDate);			
			webPost.setPoster(poster);
			webPost.setQuote(quote);
			
			posts.add(webPost);
		}
		return posts;
	}
}
