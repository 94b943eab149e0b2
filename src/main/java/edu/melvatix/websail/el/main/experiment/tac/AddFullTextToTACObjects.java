/*
 * Copies the raw text of each TAC 2013 source document into a JSON document object that is already
 * stored on disk. It scans the gzipped files under the newswire, forum and web subdirectories.
 * Each file is read line by line, and the lines of one document are buffered from its opening tag
 * to its closing tag. At the closing tag, the stored object for that document id is loaded from
 * outDir/<kind>/<docId>, given that text with setFullText, and written back to the same path. The
 * objects must therefore exist before this runs. Two sample objects are then read back and printed
 * as a check.
 */
package edu.melvatix.websail.el.main.experiment.tac;

import com.google.gson.Gson;

import edu.melvatix.cs.websail.tac.dataReader.dao.TACForumDoc;
import edu.melvatix.cs.websail.tac.dataReader.dao.TACNewswireDoc;
import edu.melvatix.cs.websail.tac.dataReader.dao.TACWebDoc;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

@Deprecated
public class AddFullTextToTACObjects {

	public static void main(String[] args) throws FileNotFoundException, IOException{
		
		String tacDataDir = "../wikifier_data/tac_data/docs/TAC2013/data/English";
		String forumSubDir = "discussion_forums";
		String newswireSubDir = "newswire";
		String webSubDir = "web";
		String outDir = "../wikifier_data/websail_tac_data/docs/2013";
		
		// With fewer than five arguments the defaults above are kept. Otherwise all five are taken
		// in order: data dir, forum subdir, newswire subdir, web subdir, output dir.
		if (args.length < numArgs()){
			System.out.println("Assume default settings:");
		}else{
			tacDataDir = args[0];
			forumSubDir = args[1];
			newswireSubDir = args[2];
			webSubDir = args[3];
			outDir = args[4];
		}
		
		// processing newswire
		for (File f : getFileList(tacDataDir + "/" + newswireSubDir)){
			processNewWireFile(f, outDir);
		}
		
		// processing forum
		for (File f : getFileList(tacDataDir + "/" + forumSubDir)){ 
			processForumFile(f, outDir);
		}
		
		// processing web
		for (File f : getFileList(tacDataDir + "/" + webSubDir)){
			processWebFile(f, outDir);
		}
		
		// read back sample objects and print their full text
	    Gson gson = new Gson();
	    // Reads one newswire object and one web object back from the output directory and prints
	    // their full text, so the round trip can be checked by eye.
	    String docId = "WPB_ENG_20100101.0002";
	    String objDir =  outDir + "/newswire/" + docId;
	    TACNewswireDoc obj = gson.fromJson(InputFileManager.readFileText(objDir, "UTF8"),TACNewswireDoc.class);
	    System.out.println(obj.getFullText());
		
	    docId = "eng-NG-31-142501-8706069";
	    objDir =  outDir + "/web/" + docId;
	    TACWebDoc obj2 = gson.fromJson(InputFileManager.readFileText(objDir, "UTF8"),TACWebDoc.class);
	    System.out.println(obj2.getFullText());
		
	}
	
	/**
	 * Returns every entry of the directory, including subdirectories, and each one is later opened
	 * as gzip. A HashSet gives no fixed processing order. If the path is not a readable directory,
	 * listFiles returns null and the loop throws a NullPointerException.
	 */
	private static HashSet<File> getFileList(String dir){
		File dirDesc = new File(dir);
		HashSet<File> files = new HashSet<File>();
		for (File file : dirDesc.listFiles()){
			files.add(file);
		}
		return files;
	}
	
	private static void processNewWireFile(File file, String outputDir) throws FileNotFoundException, IOException{
		System.out.println("Processing " + file.getName());
		GZIPInputStream ipStream= new GZIPInputStream(new FileInputStream(file));
		BufferedReader in = new BufferedReader(new InputStreamReader(ipStream, "UTF8"));
		StringBuilder docText = new StringBuilder();
		String line;
		String objDir = null;
		TACNewswireDoc obj = null;
		Gson gson = new Gson();
		while ((line = in.readLine()) != null) {
			// The regex takes the first double-quoted value on the header line, so a header like
			// <DOC id="X" ...> yields the id X. The buffer is restarted here so the stored text
			// begins at the header line.
			if (line.contains("<DOC id=\"")){ // first line of the docuemnt
				docText = new StringBuilder();
				Pattern p = Pattern.compile("\"([^\"]*)\""); // regular expression
				Matcher m = p.matcher(line);
				m.find();
				String docId = m.group(1);
				objDir = outputDir + "/newswire/" + docId;
				obj = gson.fromJson(InputFileManager.readFileText(objDir, "UTF8"),TACNewswireDoc.class);
			}
			// Every line is kept, including tags, with a newline restored after each one.
			docText.append(line);
			docText.append("\n");
			// The obj check stops a write when a closing tag comes before any header. The text
			// written spans from the last header up to and including this line.
			if (line.contains("</DOC>") && obj != null){
				obj.setFullText(docText.toString());
				OutputFileManager.printFileText(objDir, gson.toJson(obj));
			}
		}
		in.close();
	}
	
	/**
	 * Same flow as the newswire reader, but it matches lower-case doc tags and stores under
	 * "/forum/" whatever forumSubDir is called.
	 */
	private static void processForumFile(File file, String outputDir) throws FileNotFoundException, IOException{
		System.out.println("Processing " + file.getName());
		GZIPInputStream ipStream= new GZIPInputStream(new FileInputStream(file));
		BufferedReader in = new BufferedReader(new InputStreamReader(ipStream, "UTF8"));
		StringBuilder docText = new StringBuilder();
		String line;
		String objDir = null;
		TACForumDoc obj = null;
		Gson gson = new Gson();
		while ((line = in.readLine()) != null) {
			if (line.contains("<doc id=\"")){ // first line of the docuemnt
				docText = new StringBuilder();
				Pattern p = Pattern.compile("\"([^\"]*)\""); // regular expression
				Matcher m = p.matcher(line);
				m.find();
				String docId = m.group(1);
				objDir = outputDir + "/forum/" + docId;
				obj = gson.fromJson(InputFileManager.readFileText(objDir, "UTF8"),TACForumDoc.class);
			}
			docText.append(line);
			docText.append("\n");
			if (line.contains("</doc>") && obj != null){
				obj.setFullText(docText.toString());
				OutputFileManager.printFileText(objDir, gson.toJson(obj));
			}
		}
		in.close();
	}
	
	private static void processWebFile(File file, String outputDir) throws FileNotFoundException, IOException{
		System.out.println("Processing " + file.getName());
		GZIPInputStream ipStream= new GZIPInputStream(new FileInputStream(file));
		BufferedReader in = new BufferedReader(new InputStreamReader(ipStream, "UTF8"));
		StringBuilder docText = new StringBuilder();
		String line;
		String objDir = null;
		TACWebDoc obj = null;
		Gson gson = new Gson();
		while ((line = in.readLine()) != null) {
			// In web files the buffer starts at <DOC>, while the id comes from a separate <DOCID>
			// line inside the document.
			if (line.contains("<DOC>")){ // first line of the docuemnt
				docText = new StringBuilder();
			}
			if (line.contains("<DOCID>")){
				// The offsets 7 and 8 are the lengths of "<DOCID>" and "</DOCID>", so "<DOCID>
				// eng-NG-31-142501-8706069 </DOCID>" yields the trimmed id. This assumes both tags
				// sit at the very start and end of the line.
				String docId = line.substring(7, line.length() - 8).trim();
				objDir = outputDir + "/web/" + docId;
				obj = gson.fromJson(InputFileManager.readFileText(objDir, "UTF8"),TACWebDoc.class);
			}
			docText.append(line);
			docText.append("\n");

			if (line.contains("</DOC>") && obj != null){
				obj.setFullText(docText.toString());
				OutputFileManager.printFileText(objDir, gson.toJson(obj));
			}
		}
		in.close();
	}
	
	/**
	 * Number of positional arguments main needs before it replaces all of its defaults.
	 */
	public static int numArgs(){
		return 5;
	}
}
