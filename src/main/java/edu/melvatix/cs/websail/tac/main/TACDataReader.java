package edu.melvatix.cs.websail.tac.main;

import edu.melvatix.cs.websail.tac.iterators.ForumDocIterator;
import edu.melvatix.cs.websail.tac.iterators.NewswireDocIterator;
import edu.melvatix.cs.websail.tac.iterators.WebDocIterator;

import java.io.File;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the TAC source collection under a data root whose forum, newswire and web documents lie in
 * the three given subdirectories (gzipped files, see TACDocumentIterator). Each get method starts a
 * fresh iterator over all files of its subdirectory.
 */
public class TACDataReader {
	private String dataRoot;
	private String forumSubDir;
	private String newswireSubDir;
	private String webSubDir;

	public TACDataReader(String dataRoot, String forumSubDir, String newswireSubDir, String webSubDir) {
		this.dataRoot = dataRoot;
		this.forumSubDir = forumSubDir;
		this.newswireSubDir = newswireSubDir;
		this.webSubDir = webSubDir;
	}

	public ForumDocIterator getForumDocumentIterator() {
		try {
			return new ForumDocIterator(subDirectory(forumSubDir));
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public NewswireDocIterator getNewswireDocumentIterator() {
		try {
			return new NewswireDocIterator(subDirectory(newswireSubDir));
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public WebDocIterator getWebDocumentIterator() {
		try {
			return new WebDocIterator(subDirectory(webSubDir));
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private String subDirectory(String subDir) {
		return new File(dataRoot, subDir).getPath();
	}
}
