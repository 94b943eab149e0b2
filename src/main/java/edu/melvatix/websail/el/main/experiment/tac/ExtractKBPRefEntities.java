/*
 * Builds the TAC entity map from the TAC 2009 KBP reference knowledge base. It reads each XML file
 * in the reference directory line by line. For each line that starts with "<entity", it takes the
 * quoted values, resolves the unescaped title to a page id through the redirect map, and keeps a
 * TACWikiTitle. It then writes a tab-separated map of page id to TAC id and a JSON array of all
 * kept entities. The default map path is the same file BuildTACCandidates loads as its entity map.
 */
package edu.melvatix.websail.el.main.experiment.tac;

import com.google.gson.Gson;

import edu.melvatix.websail.el.data.tac.TACWikiTitle;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class ExtractKBPRefEntities {

	private static String tacKBPRefDirectory = "../wikifier_data/tac_data/ref/TAC_2009_KBP_Evaluation_Reference_Knowledge_Base/data";
	private static String redirectMapFile =  "../wikifier_data/en/redirect.map";
	private static String outputTitleIdMap =  "../wikifier_data/websail_tac_data/ref/2009/TAC_entities.map";
	private static String outputEntityObjects = "../wikifier_data/websail_tac_data/ref/2009/TAC_entities.object";
	
	public static void main(String[] args) throws IOException{
		
		// Only exactly four arguments replace the defaults. Any other count keeps all of them.
		if (args.length == 4){
			tacKBPRefDirectory = args[0];
			redirectMapFile = args[1];
			outputTitleIdMap = args[2];
			outputEntityObjects = args[3];
		}

		ArrayList<TACWikiTitle> entities = new ArrayList<TACWikiTitle>();
		
		HashMap<String, Integer> redirectMap = GeneralUtils.getTitleRedirectsIDMapsFromFile(redirectMapFile);
		
		File folder = new File(tacKBPRefDirectory);
		
		for (final File fileEntry : folder.listFiles()) {
			// Keeps regular files whose name is non-empty, does not start with '.', and ends in
			// "xml" in any case.
			if (!fileEntry.isDirectory() && !fileEntry.getName().equals("") 
					&& fileEntry.getName().charAt(0) != '.'
					&& fileEntry.getName().substring(fileEntry.getName().length()-3).equalsIgnoreCase("xml")){
				System.out.println("Processing: " + fileEntry.getName());
				entities.addAll(processEntityRefFile(tacKBPRefDirectory + "/" + fileEntry.getName(), redirectMap));
		    }
		}

		System.out.println("Writing map");
		outputMap(entities, outputTitleIdMap);
		
		System.out.println("Writing objects");
		outputObjects(entities, outputEntityObjects);
	}
	
	private static ArrayList<TACWikiTitle> processEntityRefFile(String fileName, 
			HashMap<String, Integer> redirectMap) throws IOException{
		ArrayList<TACWikiTitle> entities = new ArrayList<TACWikiTitle>();
		
		File f = new File(fileName);
		
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(f), "UTF8"));
		
		String str;
		
	    while ((str = in.readLine()) != null) {
	    		
	    		// Only lines that start with "<entity" at the very first column are used. Indented
	    		// or other lines are skipped.
	    		if (str.indexOf("<entity") != 0){
	    			continue;
	    		}
	    		
	    		// The quoted values are taken in order: values[0] is the title, values[1] the type
	    		// name and values[2] the TAC id. A line must hold at most four quoted values to
	    		// fit the array.
	    		Pattern p = Pattern.compile("\"([^\"]*)\""); // regular expression
				Matcher m = p.matcher(str);
				String[] values = new String[4];
				int i = 0;
				while (m.find()){
					values[i++] = m.group(1);
				}
				
				// HTML entities are unescaped before lookup, so "&amp;" becomes "&". Titles with
				// no entry in the redirect map are reported and dropped.
				Integer finalId = redirectMap.get(StringEscapeUtils.unescapeHtml4(values[0]));
				
				if (finalId == null){
					System.out.println("WARNING: cannot file id for " + StringEscapeUtils.unescapeHtml4(values[0]));
					continue;
				}
				
				String title = StringEscapeUtils.unescapeHtml4(values[0]);
				// valueOf throws IllegalArgumentException, ending the run, if the type is not the
				// exact name of a Type constant.
				TACWikiTitle.Type type = TACWikiTitle.Type.valueOf(values[1]);
				String tacId = values[2];
				
				entities.add(new TACWikiTitle(finalId, title, tacId, type));
	    }
	    in.close();
	    return entities;
	}
	
	/**
	 * Writes the whole list as one JSON array. Opening the FileOutputStream replaces any earlier
	 * contents.
	 */
	private static void outputObjects(ArrayList<TACWikiTitle> entities, String fileName) throws IOException{
		Gson gson = new Gson();
		String jsonStr = gson.toJson(entities);
		File f = new File(fileName);
		if(!f.exists()){
       		f.createNewFile();
    	}
    	BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF8"));
    	out.write(jsonStr);
    	out.flush();
        out.close();
	}
	
	/**
	 * Writes one "pageId<TAB>tacId" line per entity in collection order. Repeated page ids are
	 * written again, not merged.
	 */
	private static void outputMap(ArrayList<TACWikiTitle> entities, String fileName) throws IOException{
		File f = new File(fileName);
		if(!f.exists()){
       		f.createNewFile();
    	}
    	BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF8"));
    	
    	for (TACWikiTitle t : entities){
    		out.write(t.getTitleId() + "\t" + t.getTacId() + "\n");
    	}
    	out.flush();
        out.close();
	}
	
	
}
