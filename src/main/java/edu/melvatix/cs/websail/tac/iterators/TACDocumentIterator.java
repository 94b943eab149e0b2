/*
 * Shared base for the document readers. The constructor queues every entry of a directory.
 * getXMLDocumentFromFile decompresses one gzipped file and parses it inside a synthetic <docs>
 * root. Subclasses fill documentSet from one file at a time and hand it out through docIterator.
 * hasNext stays true while parsed documents remain or any file is still unread.
 */
package edu.melvatix.cs.websail.tac.iterators;

import edu.melvatix.cs.websail.tac.dataReader.dao.TACDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class TACDocumentIterator implements Iterator<TACDocument> {

	HashSet<TACDocument> documentSet = new HashSet<TACDocument>();
	/**
	 * It starts over the empty set, so the first next call goes straight to reading a file.
	 */
	Iterator<TACDocument> docIterator = documentSet.iterator();
	/**
	 * Files come from a HashSet, so the reading order is unspecified.
	 */
	Iterator<File> fileList ; 
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    protected DocumentBuilder dBuilder;
	
	public TACDocumentIterator(String dir) throws ParserConfigurationException {
		dbFactory.setValidating(false);
	    dBuilder= dbFactory.newDocumentBuilder();
		File dirDesc = new File(dir); 
		HashSet<File> files =  new HashSet<File>();
		// Every directory entry, subdirectories included, is queued and later opened as gzip.
		// listFiles returns null when the path is not a readable directory, and the loop then
		// throws NullPointerException.
		for (File file : dirDesc.listFiles())
			files.add(file);
		fileList= files.iterator(); 
	}
	
	protected org.w3c.dom.Document getXMLDocumentFromFile(File dataFile) throws IOException, SAXException
	{
		System.out.println("Processing file:"+dataFile.getName());
	    
		// The gzipped file holds several documents without a common root, so wrap it in one
		GZIPInputStream ipStream=new GZIPInputStream(new FileInputStream(dataFile));
		// The prefix and suffix give the file's top-level elements a single common root, which the
		// parser requires.
		String beginningString="<?xml version=\"1.0\" encoding=\"UTF-8\"?> <docs>";
		String endString="</docs>";  
		
		InputStream is = new ByteArrayInputStream(beginningString.getBytes());
		InputStream endIs = new ByteArrayInputStream(endString.getBytes());
		Vector<InputStream> inputStreams=new Vector<InputStream>();
		inputStreams.add(is); inputStreams.add(ipStream); inputStreams.add(endIs);
		Enumeration<InputStream> enu=inputStreams.elements();
		SequenceInputStream sis = new SequenceInputStream(enu);		
		org.w3c.dom.Document doc;
		// The parse runs inside try/finally so that the stream chain, including the file stream,
		// is closed even when parsing throws.
		try {
			doc= dBuilder.parse(sis);
		} finally {
			sis.close();
		}
		
		return doc;
	}

	@Override
	public boolean hasNext() {
		// This is true while any file is unread, even if that file later yields no documents. A
		// subclass next can then return null.
		return docIterator.hasNext() || fileList.hasNext() ;
	}

	@Override
	public TACDocument next() {
		// Subclasses override this; the base version always returns null.
		return null;
	}

	@Override
	public void remove() {
	
	}

}
