/*
 * Converts TAC source documents into JSON, writing one file per document, named by its id, under a
 * type subdirectory of an output root. The paths come from ./config/tac/global.config unless at
 * least five arguments are given, in which case the first five replace them in order. main
 * converts forum and then newswire documents and prints their combined count. preprocessWeb
 * follows the same iterate, serialize and write pattern for web documents under /web.
 */
package edu.melvatix.websail.el.main.experiment.tac;

import com.google.gson.Gson;

import edu.melvatix.cs.websail.tac.dataReader.dao.TACForumDoc;
import edu.melvatix.cs.websail.tac.dataReader.dao.TACNewswireDoc;
import edu.melvatix.cs.websail.tac.dataReader.dao.TACWebDoc;
import edu.melvatix.cs.websail.tac.iterators.ForumDocIterator;
import edu.melvatix.cs.websail.tac.iterators.NewswireDocIterator;
import edu.melvatix.cs.websail.tac.iterators.WebDocIterator;
import edu.melvatix.cs.websail.tac.main.TACDataReader;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

public class PreprocessDocs {

	public static void main(String[] args) throws ParserConfigurationException, IOException {
		Properties config = new Properties();
		try (FileInputStream configIn = new FileInputStream("./config/tac/global.config")) {
			config.load(configIn);
		}
		String tacDataDir = config.getProperty("dataRoot");
		String forumSubDir = config.getProperty("forumSubDir");
		String newswireSubDir = config.getProperty("newswireSubDir");
		String webSubDir = config.getProperty("webSubDir");
		String outDir = config.getProperty("websailTacDocsRoot");
		// With fewer than numArgs() arguments, every argument is ignored. For example, three
		// arguments still leave all five values taken from the config file.
		if (args.length < numArgs()) {
			System.out.println("Assume default settings:");
		} else {
			tacDataDir = args[0];
			forumSubDir = args[1];
			newswireSubDir = args[2];
			webSubDir = args[3];
			outDir = args[4];
		}
		// The reader is built from the data root and the three type subdirectories, and every
		// iterator below comes from it.
		TACDataReader tdr = new TACDataReader(tacDataDir, forumSubDir, newswireSubDir, webSubDir);
		int count = 0;
		System.out.println("Processing Forum Data...");
		count += preprocessForum(tdr, outDir);
		count += preprocessNewswire(tdr, outDir);
		System.out.println("total: " + count + " docs");
	}

	private static int preprocessForum(TACDataReader tdr, String outDirectory) throws IOException {
		Gson gson = new Gson();
		outDirectory += "/forum";
		ForumDocIterator it = tdr.getForumDocumentIterator();
		int count = 0;
		while (it.hasNext()) {
			TACForumDoc d = it.next();
			String json = gson.toJson(d);
			System.out.println("saving " + d.getId());
			OutputFileManager.printFileText(outDirectory + "/" + d.getId(), json);
			// The returned count is the number of documents the iterator yielded, which is also
			// the number of files written.
			count++;
		}
		return count;
	}

	private static int preprocessNewswire(TACDataReader tdr, String outDirectory) throws IOException {
		Gson gson = new Gson();
		outDirectory += "/newswire";
		NewswireDocIterator it = tdr.getNewswireDocumentIterator();
		int count = 0;
		while (it.hasNext()) {
			TACNewswireDoc d = it.next();
			String json = gson.toJson(d);
			System.out.println("saving " + d.getId());
			OutputFileManager.printFileText(outDirectory + "/" + d.getId(), json);
			count++;
		}
		return count;
	}

	private static int preprocessWeb(TACDataReader tdr, String outDirectory) throws IOException {
		Gson gson = new Gson();
		outDirectory += "/web";
		WebDocIterator it = tdr.getWebDocumentIterator();
		int count = 0;
		while (it.hasNext()) {
			TACWebDoc d = it.next();
			String json = gson.toJson(d);
			System.out.println("saving " + d.getId());
			OutputFileManager.printFileText(outDirectory + "/" + d.getId(), json);
			count++;
		}
		return count;
	}

	/**
	 * The number of positional arguments main needs before it uses them in place of the config
	 * values: data root, forum, newswire and web subdirectories, and output root.
	 */
	public static int numArgs() {
		return 5;
	}
}
