/*
 * Copies a DBpedia-style instance file to an output file and records the resource title of each
 * copied line, then reads a titles file and, for every title not recorded, appends two type lines
 * for it. Arguments are the instance file, the titles file and the output path in that order. A
 * log beside the output marks each title FOUND or NOT FOUND. The instance file must be fully read
 * before the titles are checked, and the output ends with a "# Completed" timestamp line.
 */
package edu.melvatix.websail.el.tableWikifier.utils;

import edu.melvatix.websail.el.generalUtils.ProgressMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

public class DBPOntologyInstanceFileAugment {
	public static void main(String[] args) throws IOException {
		// getting the parameters
		String dbpInstanceFile = args[0];
		String wikiTitlesFile = args[1];
		String outputFile = args[2];
		
		// The log path is the output path plus a suffix, e.g. "out.nt" gives "out.nt.log".
		String logFile = outputFile+".log";
		
		BufferedWriter logWriter = new BufferedWriter(new FileWriter(new File(logFile)));
		
		// reading the inputs
		BufferedReader dbpInstanceFileReader = new BufferedReader(new FileReader(new File(dbpInstanceFile)));
		
		// outputFile
		BufferedWriter dbpInstanceWriter = new BufferedWriter(new FileWriter(new File(outputFile)));
		try {
		// Holds every title already present in the instance file; several lines for one resource
		// collapse into one entry.
		HashSet<String> articlesFound = new HashSet<String>();
		
		String line;
		int lineNum = 0;
		while ((line=dbpInstanceFileReader.readLine())!=null) {
			// Each original line is copied unchanged before its title is taken, so the output
			// starts with the whole input.
			dbpInstanceWriter.write(line+"\n");
			articlesFound.add(getTitleFromInstanceLine(line));
			
			
			lineNum++;
			ProgressMonitor.loopInfo(lineNum, 100000);
		}
		dbpInstanceFileReader.close();
		// The counter is reset so progress for the titles loop counts from zero.
		lineNum = 0;
		

		BufferedReader wikiTitlesReader = new BufferedReader(new FileReader(new File(wikiTitlesFile)));

		int notFound = 0;
		// reading the wiki titles
		while ((line=wikiTitlesReader.readLine())!=null) {
			// The whole line is used as the title, so it must match the extracted title exactly,
			// case included.
			String title = line;
			if (!articlesFound.contains(title)) {
				logWriter.write("NOT FOUND:\t"+title+"\n");
				// Missing titles are appended after all copied lines, in titles-file order.
				dbpInstanceWriter.write(makeInstanceLineForTitle(title));
				notFound++;
			} else {
				logWriter.write("FOUND:\t"+title+"\n");
			}
			lineNum++;
			ProgressMonitor.loopInfo(lineNum, 10000);
		}
		wikiTitlesReader.close();
		System.out.println("Total not found = " +notFound);
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		dbpInstanceWriter.write("# Completed "+dateFormat.format(date)+"\n");
		
		
		} finally {
		dbpInstanceWriter.close();
		logWriter.close();
		}
	}

	/**
	 * Builds the instance lines (Unknown and owl#Thing types) for a title missing from the instance file.
	 * @param title
	 * @return
	 */
	private static String makeInstanceLineForTitle(String title) {
		String instanceStr = "";
		
		instanceStr = "<http://dbpedia.org/resource/"+title+"> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://dbpedia.org/ontology/Unknown> .\n"+
						"<http://dbpedia.org/resource/"+title+"> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://dbpedia.org/ontology/owl#Thing> .\n";
		return instanceStr;
	}

	/**
	 * Line format: id	Title
	 * @param line
	 * @return
	 */
	private static String getTitleFromWikiTitlesLine(String line) {
		// For "12\tFoo" this returns "Foo"; a line with no tab throws.
		return line.split("\t")[1];
	}
	/**
	 * Line format: <http://dbpedia.org/resource/Title> <predicate> object .
	 * @param line
	 * @return
	 */
	private static String getTitleFromInstanceLine(String line) {
		String title = "";
		String[] parts = line.split(" ");
		String url = parts[0];
		
		// With a limit of 2 only the first "/resource/" splits; if it is absent the last part is
		// the whole token.
		parts = url.split("/resource/", 2);
		title = parts[parts.length-1];
		// Drops the closing ">", so "Foo>" becomes "Foo".
		title = title.substring(0, title.length()-1);
		
		return title;
	}
}
