/*
 * Reads whole files into memory and handles tab-separated name/ID text files. One method turns the
 * names in column three into numeric IDs and writes a matching dictionary; another loads a
 * two-column word-to-number dictionary into a map. Each method opens and closes its own readers
 * and writers, so they share no state and can be called in any order.
 */
package pulse.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class FileUtilities 
{
    /**
     * Sizes the buffer from the file length and reads in a loop, because one read may return fewer
     * bytes than asked; it stops once the buffer is full or read returns -1.
     */
    public static byte[] readFileToByteArray(String fn) throws Exception {
        DataInputStream dsIn = new DataInputStream(new FileInputStream(fn));
        int len = (int) new File(fn).length();
        byte[] aBytes = new byte[len];
        int off = 0;
        int read = 0;
        while (off < len && (read = dsIn.read(aBytes, off, aBytes.length-off)) >= 0) {
        	off += read;
        }
        dsIn.close();
        return aBytes;
    }	
	
    // Converts text file of wikiID \t lang \t wikiNameWithUnderscores \r\n
    // to file of wikiID \t lang \t wikiLongID 
    // Also creates a dictionary of wikiLongID to wikiName
	public static void convertWikiNamesToIDs(String inFile, String outFile, String wikiDict) throws Exception {
		BufferedReader brIn = new BufferedReader(new FileReader(inFile));
		BufferedWriter bwOut = new BufferedWriter(new FileWriter(outFile));

		// Create a hash of wikiName -> wikiLongID
		TreeMap<String, Integer> wikiHash = new TreeMap<String, Integer>();
		String sLine;
		while ((sLine = brIn.readLine()) != null) {
			String[] fields = sLine.split("\t");
			String wn = fields[2];
			// IDs are handed out in order of first appearance starting at 1, so names a, b, a get
			// 1, 2, 1; each input line needs at least three tab-separated fields.
			if (!wikiHash.containsKey(wn)) {
				wikiHash.put(wn, wikiHash.size()+1);
			}
			bwOut.write(fields[0]+"\t"+fields[1]+"\t"+wikiHash.get(wn)+"\r\n");
		}
		brIn.close();
		bwOut.close();
		
		bwOut = new BufferedWriter(new FileWriter(wikiDict));
		// Walking the TreeMap's keys writes the dictionary sorted by name, not by ID.
		Iterator<String> it = wikiHash.keySet().iterator();
		while (it.hasNext()) {
			String wn = it.next();
			bwOut.write(wikiHash.get(wn)+"\t"+wn+"\r\n");
		}
		bwOut.close();
	}

	public static HashMap<String, Integer> readDict(String inFile) throws Exception {
		BufferedReader brIn = new BufferedReader(new FileReader(inFile));
		HashMap<String, Integer> hm = new HashMap<String, Integer>();
		String sLine;
		int count = 1;
		while ((sLine = brIn.readLine()) != null) {
			String[] wordID = sLine.split("\t");
			// Lines with fewer than two tab fields are skipped and not counted; a repeated key
			// keeps the last number read.
			if (wordID.length < 2) continue;
			hm.put(wordID[0], new Integer(Integer.parseInt(wordID[1]))); 
			if (count % 10000 == 0) System.out.println("readDict: "+count+" words read.");		
			count++;
		}
		System.out.println((count-1)+" total words.");
		brIn.close();
		return hm;
	}
	
}
