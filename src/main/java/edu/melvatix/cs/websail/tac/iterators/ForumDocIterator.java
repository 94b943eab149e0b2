/*
 * Reads forum documents from a directory of gzipped XML files, one file at a time, and turns each
 * "doc" element into a TACForumDoc. next first hands out documents already parsed into the
 * inherited documentSet through docIterator. When those run out, it parses further files with the
 * base class's getXMLDocumentFromFile until a file yields documents or no files remain.
 * nodeToForumDoc maps a doc element's direct children to a headline, posts and quotes, then stores
 * the whole serialized element as full text.
 */
package edu.melvatix.cs.websail.tac.iterators;

import edu.melvatix.cs.websail.tac.dataReader.dao.TACForumDoc;
import edu.melvatix.cs.websail.tac.dataReader.dao.TACForumPost;
import edu.melvatix.cs.websail.tac.dataReader.dao.TACForumQuote;
import edu.melvatix.cs.websail.tac.dataReader.utils.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * Document reader for Forum document set 
 */

public class ForumDocIterator extends TACDocumentIterator {
	
	/**
	 * Child element names that nodeToForumDoc accepts. Matching is case-sensitive here, so a child
	 * named "Post" is reported on standard output and skipped.
	 */
	HashSet<String> forumDocumentFields=new HashSet<String>();
	HashMap<String,HashSet<String>> nodeAttributes=new HashMap<String,HashSet<String>>();

	public ForumDocIterator(String dir) throws ParserConfigurationException {
		super(dir);
		forumDocumentFields.add("headline");
		forumDocumentFields.add("post");
		forumDocumentFields.add("quote");
		forumDocumentFields.add("a");
		forumDocumentFields.add("doc");
		
		nodeAttributes.put("post", new HashSet<String>());
		nodeAttributes.put("quote", new HashSet<String>());
		nodeAttributes.put("a", new HashSet<String>());
		
		nodeAttributes.get("post").add("author");
		nodeAttributes.get("post").add("datetime");
		nodeAttributes.get("post").add("id");
		
		nodeAttributes.get("quote").add("orig_author");
		
		nodeAttributes.get("a").add("href");		
	}
	
	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public TACForumDoc next() {
		// Documents from the current file come first, and another file is read only once they are
		// used up.
		if (docIterator.hasNext())
			return (TACForumDoc)docIterator.next();
		
		//Try to populate the iterator from the next file
		documentSet.clear();
		do {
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
			// A caught exception is thrown by parsing, before any document is added, so after one
			// the set is still empty and the loop goes on to the next file.
			docIterator = documentSet.iterator();
		} while (!docIterator.hasNext() && fileList.hasNext());
		if (docIterator.hasNext())
			return (TACForumDoc)docIterator.next();
		// Reached only when no file left yields a document. The caller gets null for that call
		// instead of an exception.
		return null;
	}

	@Override
	public void remove() {
	
	}
	
	/**
	 * Every "doc" element at any depth under the wrapper root is converted. The results go into a
	 * HashSet, so they are handed out in hash order, not file order.
	 */
	private void populateDocumentSetFromFile(File dataFile) throws FileNotFoundException, IOException, SAXException
	{
		
		
		org.w3c.dom.Document doc=getXMLDocumentFromFile(dataFile);
		NodeList nl = doc.getElementsByTagName("doc");
		for (int i=0; i<nl.getLength(); i++)
		{
			documentSet.add(nodeToForumDoc(nl.item(i)));
		}		
		
	}
	
	/**
	 * Only direct element children are examined, and text nodes between them are ignored. For a
	 * post, the author, datetime and id attributes are read through getNamedItem, which returns
	 * null when an attribute is absent, so the dereference then throws NullPointerException out of
	 * next. A quote needs orig_author in the same way.
	 */
	private TACForumDoc nodeToForumDoc(org.w3c.dom.Node docNode) {
		TACForumDoc doc=new TACForumDoc();
		Element element=(Element)docNode;
		doc.setId(element.getAttribute("id"));
		
		NodeList childNodesList=docNode.getChildNodes();
		
		for(int i=0;i<childNodesList.getLength();i++)
		{			
			Node childNode=childNodesList.item(i);
			if(childNode.getNodeType()==Node.ELEMENT_NODE)
			{				
				// getTextContent joins the text of all descendants, so a post's text includes any
				// nested element's text.
				String nodeText=childNode.getTextContent();
				String nodeName=childNode.getNodeName();
				NamedNodeMap attrMap=childNode.getAttributes();
				if(forumDocumentFields.contains(nodeName)){
					
					// "doc" and "a" children are accepted but set no field; their content still
					// appears in the full text.
					if(nodeName.equalsIgnoreCase("doc"));
					
					else if(nodeName.equalsIgnoreCase("headline"))
						doc.setHeadline(nodeText);					
					
					else if(nodeName.equalsIgnoreCase("post")){						
						TACForumPost p=new TACForumPost();
						p.setAuthor(attrMap.getNamedItem("author").getTextContent());
						p.setDateTime(attrMap.getNamedItem("datetime").getTextContent());
						p.setId(attrMap.getNamedItem("id").getTextContent());
						p.setText(nodeText);
						doc.addPost(p);
					}
					
					else if(nodeName.equalsIgnoreCase("quote")){
						TACForumQuote q=new TACForumQuote();
						q.setOrigAuthor(attrMap.getNamedItem("orig_author").getTextContent());
						q.setText(nodeText);
						doc.addQuote(q);
					}
					
					else if(nodeName.equalsIgnoreCase("a"));
										
				
				}else{
					System.out.println(childNode.getNodeName()+" not found in fieldset");
				}			
			}
		}		
		
		try {
			// The full text is the whole serialized doc element. If serialization fails, the
			// document is returned without it.
			doc.setFullText(XMLUtils.elementToString(docNode));
		} catch (TransformerException e) {
			e.printStackTrace();
		}	
		
		return doc;
	}

}
