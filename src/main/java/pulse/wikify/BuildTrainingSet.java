package pulse.wikify;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import textutils.Tools;

/**
 * Contains a variety of one-off functions to extract and process blog posts to prepare
 * training data
 */
public class BuildTrainingSet {

    private static ArrayList<String> readReferenceFile (String inFile) throws Exception {
        ArrayList<String> out = new ArrayList<String>();
        BufferedReader brIn = new BufferedReader(new FileReader(inFile));
        String sLine;
        while ((sLine=brIn.readLine())!=null) {
            out.add(sLine);
        }
        brIn.close();
        return out;
    }

    private static String stripTags (String s) {
        // Removes opening E tags with their attributes and the closing tags but keeps the text, so
        // "<E id=3>Paris</E>" becomes "Paris".
        String s2 = s.replaceAll("<E [^>]+>", "");
        s2 = s2.replaceAll("</E>", "");
        return s2;
    }

    /**
     * Given a labeled examples file, and a file of form BLOG NAME<TAB>TITLE<TAB>POST TEXT,
     * output full text posts
     */
    private static void outputFullPosts (String labeledFileName, String fullTextFileName, String outDirectoryName) throws Exception {
        BufferedReader brIn = new BufferedReader(new FileReader(labeledFileName));
        String sLine;
        ArrayList<String> labeledTitles = new ArrayList<String>();
        TreeSet<String> tsTitles = new TreeSet<String>();
        TreeSet<String> tsWrittenTitles = new TreeSet<String>();
        ArrayList<String> labeledPosts = new ArrayList<String>();
        TreeMap<String, String> titleToBlog = new TreeMap<String, String>();
        while ((sLine=brIn.readLine())!=null) {
            String[] fields = sLine.split("\\|", 2);
            if (fields.length != 2) {
                System.out.println("Problems.");
                continue;
            }
            // Tags are stripped and the title trimmed so it can match the plain titles in the
            // full-text file.
            String ttl = stripTags (fields[0]).trim();
            labeledTitles.add(ttl);
            tsTitles.add(ttl);
            labeledPosts.add(stripTags (fields[1]));
        }

        brIn.close();
        brIn = new BufferedReader (new FileReader(fullTextFileName));
        while ((sLine=brIn.readLine())!=null) {
            String[] fields = sLine.split("\t");
            if (fields.length != 3)
                System.out.println("Problems.");
            String title = fields[1].trim();
            if (tsTitles.contains(title)) {
                // indexOf gives the first position, so a title labeled twice always writes to the
                // file of its first index.
                int idx = labeledTitles.indexOf(title);
                // Appending lets every full-text line with this title collect in one file, with
                // the title written only on the first one.
                BufferedWriter bwOut = new BufferedWriter(new FileWriter(outDirectoryName+"\\"+idx+".txt", true));
                if (!tsWrittenTitles.contains(title)) {
                    tsWrittenTitles.add(title);
                    bwOut.write(title+"\r\n");
                }
                // The first blog seen for a title is kept; a later one from another blog is only
                // logged, and its text is still appended.
                if (!titleToBlog.containsKey(title))
                    titleToBlog.put (title, fields[0]);
                else if (!titleToBlog.get(title).equals(fields[0])) {
                    System.out.println("Duplicate title: "+idx+"\t"+title);
                }
                bwOut.write(fields[2]+"\r\n");
                bwOut.close();
            }

        }
        brIn.close();
    }

    /**
     * Load a file of words to find, then each post to see which posts contain those words.
     * Output all matching posts to a text file (to check morphological forms)
     * Works on the full database text file.
     */
    private static void outputMatchingLines (String textFile, String referenceFile) throws Exception {
        ArrayList<String> strToFind = readReferenceFile (referenceFile);
        BufferedReader brIn = new BufferedReader (new FileReader(textFile));
        HashMap<String, BufferedWriter> strBw = new HashMap<String, BufferedWriter>();
        Iterator<String> it = strToFind.iterator();
        while (it.hasNext()) {
            String s = it.next();
            // Each reference string gets its own output file named after the string, and all stay
            // open until the input is read.
            strBw.put (s, new BufferedWriter(new FileWriter("c:\\data\\wikifier\\textForSelectedForms\\"+s+".txt")));
        }

        int docs = 0;
        String sLine;

        while ((sLine=brIn.readLine())!=null) {
            // Content starts after the second tab: "a\tb\tc" gives 4, so "c". With fewer than two
            // tabs both searches give -1, start is 0 and the whole line is used.
            int start = sLine.indexOf('\t', sLine.indexOf('\t', 0)+1)+1;
            String content = sLine.substring(start);
            // A record continues on the next line while the line ends with a backslash
            while (sLine.endsWith("\\") && (sLine=brIn.readLine())!=null) {
                content += sLine;
            }
            it = strToFind.iterator();
            while (it.hasNext()) {
                String s = it.next();
                // This is a plain substring test, so a word also matches inside longer words, and
                // a post counts once per string however often it occurs.
                if (content.indexOf(s) >= 0) {
                    strBw.get(s).write("<post>\r\n"+content+"\r\n");
                }
            }
            // Prints 0, 1000, 2000 and so on as progress, the number of records read before this
            // one.
            if ((docs++%1000)==0)
                System.out.println(docs-1);
        }
        brIn.close();
        it = strToFind.iterator();
        while (it.hasNext()) {
            String s = it.next();
            strBw.get(s).close();
        }
    }

    /**
     * Load a file of words to find, then each post to see which posts containing those words.
     * Report for each word the number of posts containing it.
     * Works on the full database text file.
     */
    private static void countFrequencies (String textFile, String referenceFile) throws Exception {
        ArrayList<String> strToFind = readReferenceFile (referenceFile);
        BufferedReader brIn = new BufferedReader (new FileReader(textFile));
        HashMap<String, Integer> strFreq = new HashMap<String, Integer>();
        Iterator<String> it = strToFind.iterator();
        while (it.hasNext()) {
            strFreq.put (it.next(), 0);
        }
        int docs = 0;
        String sLine;

        while ((sLine=brIn.readLine())!=null) {
            int start = sLine.indexOf('\t', sLine.indexOf('\t', 0)+1)+1;
            String content = sLine.substring(start);
            // A record continues on the next line while the line ends with a backslash
            while (sLine.endsWith("\\") && (sLine=brIn.readLine())!=null) {
                content += sLine;
            }
            it = strToFind.iterator();
            while (it.hasNext()) {
                String s = it.next();
                if (content.indexOf(s) >= 0) {
                    strFreq.put(s, strFreq.get(s)+1);
                }
            }
            if ((docs++%1000)==0)
                System.out.println(docs-1);
        }
        brIn.close();
        it = strToFind.iterator();
        while (it.hasNext()) {
            String s = it.next();
            System.out.println(s+"\t"+strFreq.get(s));
        }
    }

    /**
     * @param textFile a file with examples
     * @param outDir a directory to write out each example file
     * @param outLabelFile name of the output labels file
     */
    private static void outputExamples (String textFile, String outDir, String outLabelFile) throws Exception {
        BufferedReader brIn = new BufferedReader (new FileReader(textFile));
        int docs=0;
        BufferedWriter bwOutLabel = new BufferedWriter(new FileWriter(outLabelFile));
        char[] buf = new char[8192];
        // read a big chunk
        int numChars=0;
        String content = "";
        while ((numChars=brIn.read (buf))>=0) {
            String s = String.copyValueOf(buf, 0, numChars);
            // split on newlines not escaped by a backslash
            String[] lines = s.split("(?<=[^\\\\])\\n", -1);
            for (int i=0;i<lines.length;i++) {
                content += lines[i];
                // The last piece of a chunk has no newline after it yet, so it stays in content
                // and is joined to the first piece of the next chunk.
                if ((i<lines.length-1) && content.length()>0) {
                    writeExample(content, outDir, bwOutLabel);
                    content = "";
                } 
            }
        }
        if (content.trim().length()>0) {
            writeExample(content, outDir, bwOutLabel);
        }
        bwOutLabel.close();
        brIn.close();
    }

    /**
     * Writes one "id1 TAB id2 TAB text" record: its label line, and its text as an html file.
     */
    private static void writeExample (String content, String outDir, BufferedWriter bwOutLabel) throws Exception {
        // The limit of 3 keeps tabs inside the text, so "12\t7\ta\tb" gives ids 12 and
        // 7 and text "a\tb".
        String[] fields = content.split("\t", 3);
        int length = fields.length;
        int id1 = Integer.parseInt(fields[0]);
        int id2 = Integer.parseInt(fields[1]);
        bwOutLabel.write (id1+"\t"+id2+"\r\n");
        // The name id1_id2.html is what outputFeatureVectorsForBlogs later splits back
        // into blog id and label key.
        BufferedWriter bwOut = new BufferedWriter(new FileWriter(outDir+"\\"+id1+"_"+id2+".html"));
        bwOut.write("<html><body>");
        bwOut.write(fields[2]);
        bwOut.write("</body></html>");
        bwOut.close();
    }

        /**
     * Requires a text file with postings clustered by possible surface form to start with;
     * prunes down to the surface forms stated in referenceFile and writes each with its
     * postings and their Wikipedia links.
     */
    private static void pruneSurfaceFormsToRef (String inFile, String referenceFile, String outFile) throws Exception {
        BufferedReader brIn = new BufferedReader(new FileReader(inFile));
        BufferedWriter bwOut = new BufferedWriter(new FileWriter(outFile));
        String sLine;
        String currentSurfaceForm = null;
        ArrayList<String> pagesAboveThresh=null;
        ArrayList<String> strToFind = readReferenceFile(referenceFile);
        while ((sLine=brIn.readLine())!=null) {
            String[] fields = sLine.split("\t");
            // A line without a tab is a surface-form header; tab lines are postings of the latest
            // header, and a form is written out only when the next header arrives.
            if (fields.length==1) {
                if (currentSurfaceForm!=null) {
                    writeLinkedForm(bwOut, currentSurfaceForm, pagesAboveThresh);
                }
                // Headers must match a reference line exactly, including case; other forms are set
                // to null so their postings are dropped.
                if (strToFind.contains(sLine))
                    currentSurfaceForm=sLine;
                else
                   currentSurfaceForm=null;
                pagesAboveThresh = new ArrayList<String>();
            }else {
                if (currentSurfaceForm != null)
                    pagesAboveThresh.add(sLine);
            }
            
        }
        if (currentSurfaceForm!=null) {
            writeLinkedForm(bwOut, currentSurfaceForm, pagesAboveThresh);
        }
        brIn.close();
        bwOut.close();
    }

    /**
     * Writes a surface form, then each of its postings numbered and with its Wikipedia link.
     */
    private static void writeLinkedForm (BufferedWriter bwOut, String currentSurfaceForm, ArrayList<String> pagesAboveThresh) throws Exception {
        Iterator<String> it = pagesAboveThresh.iterator();
        bwOut.write(currentSurfaceForm+"\r\n");
        int i=0;
        while (it.hasNext()) {
            String s = it.next();
            // The title is the text between the first and second '=' of the third
            // field; numbering restarts at 0 for each form.
            String title = s.split("\t")[2].split("=")[1];
            bwOut.write ((i++)+"\t"+"http://en.wikipedia.org/wiki/"+title+"\t"+s+"\r\n");
        }
        System.out.println(currentSurfaceForm+"\t"+pagesAboveThresh.size());
    }



        /**
     * Requires a text file with postings clustered by possible surface form to start with;
     * keeps the surface forms with at least k postings whose probability and frequency
     * are above the thresholds.
     */
    private static void getGoodSurfaceForms (String inFile, String outFile, int k) throws Exception{
        BufferedReader brIn = new BufferedReader(new FileReader(inFile));
        BufferedWriter bwOut = new BufferedWriter(new FileWriter(outFile));
        String sLine;
        String currentSurfaceForm = null;
        final double probThresh = 0.8;
        final int freqThresh=50;
        ArrayList<String> pagesAboveThresh=null;
        while ((sLine=brIn.readLine())!=null) {
            String[] fields = sLine.split("\t");
            if (fields.length==1) {
                if (currentSurfaceForm!=null) {
                    writeGoodForm(bwOut, currentSurfaceForm, pagesAboveThresh, k);
                }
                currentSurfaceForm=sLine;
                pagesAboveThresh = new ArrayList<String>();
            }else {
                double d = Double.parseDouble(fields[5].split("=")[1]);
                int freq = Integer.parseInt(fields[3].split("=")[1]);
                double freqProb = Double.parseDouble(fields[4].split("=")[1]);
                // The probability must be strictly above 0.8, so 0.8 itself is rejected, while a
                // frequency of exactly 50 is accepted.
                if ((d>probThresh) && (freq>=freqThresh))
                    pagesAboveThresh.add(sLine);
            }
            
        }
        if (currentSurfaceForm!=null) {
            writeGoodForm(bwOut, currentSurfaceForm, pagesAboveThresh, k);
        }
        brIn.close();
        bwOut.close();
    }

    /**
     * Writes a lower-case surface form with its postings when it has at least k of them.
     */
    private static void writeGoodForm (BufferedWriter bwOut, String currentSurfaceForm, ArrayList<String> pagesAboveThresh, int k) throws Exception {
        // Don't include surface forms that have capitalized headlines, to head off named entities
        if ((currentSurfaceForm.toLowerCase().charAt(0)==currentSurfaceForm.charAt(0))) {
            // Forms with fewer than k qualifying postings are still reported on the
            // console but not written.
            if (pagesAboveThresh.size()>=k) {
                Iterator<String> it = pagesAboveThresh.iterator();
                bwOut.write(currentSurfaceForm+"\r\n");
                while (it.hasNext())
                    bwOut.write (it.next()+"\r\n");
            }
            System.out.println(currentSurfaceForm+"\t"+pagesAboveThresh.size());
        }
    }

    /**
     * @return a hashmap, where keys identify a file, and are of the form blogName<TAB>postId,
     * and values are the label
     */
    private static HashMap<String, Integer> readLabelFile (String inFile) throws Exception {
        HashMap<String, Integer> hmOut = new HashMap<String, Integer>();
        String sLine;
        BufferedReader brIn = new BufferedReader (new FileReader(inFile));
        while ((sLine=brIn.readLine())!=null) {
            String[] fields = sLine.split("\t");
            // Lines without exactly three tab fields are skipped; a repeated key keeps the label
            // of its last line.
            if (fields.length != 3)
                continue;
            String key = fields[0]+"\t"+fields[1];
            int value = Integer.parseInt(fields[2]);
            hmOut.put(key, value);
        }
        brIn.close();
        return hmOut;
    }

    /**
     * Load a directory of HTML blog files, and build the feature representation for each
     * labeled file.
     * @param inDir directory of files
     * @param outFile output file of feature vectors
     * @param dictFile dictionary file
     * @param labelFile mapping of blog IDs to labels
     */
    public static void outputFeatureVectorsForBlogs (String inDir, String outFile, String dictFile, String labelFile) throws Exception {
        File dir = new File (inDir);
        File[] fs = dir.listFiles();
        HashMap<String, Integer> dict = Tools.readDict(dictFile);
        BufferedWriter bwOut = new BufferedWriter(new FileWriter(outFile));
        HashMap<String, Integer> labels = readLabelFile(labelFile);
        // Blog ids are shifted up by this offset, past the dictionary's word ids
        int blogOffset=5000;
        for (int i=0;i<fs.length;i++) {
            String content = Tools.readFileToString(fs[i]);
            TreeMap<Integer,Integer> feats = Tools.getFeatureVector(content, dict);
            String fn = fs[i].getName();
            // Every file in the directory must be named with an integer before the first
            // underscore, or parsing throws.
            int blogId = Integer.parseInt(fn.split("_")[0]);
            // A file named "12_345.html" gives key "12\t345", the same form readLabelFile builds
            // from its first two columns.
            String key = fn.replace("_","\t").replace(".html","");
            // The blog id becomes a feature of value 1, so files from the same blog share it.
            feats.put(blogId+blogOffset, 1);
            // Output only output files for which there's a label; otherwise no point in wasting time
            if (!labels.containsKey(key))
                continue;
            int cls = labels.get(key);
            Iterator<Integer> featsIt = feats.keySet().iterator();
            // Labels shift down by one and scale by ten, so label 1 gives 0.0, label 6 gives 0.5
            // and label 11 gives 1.0; the subtraction is in int before the double division.
            double target = (cls-1)/10.0;
            bwOut.write (target+" ");
            while (featsIt.hasNext()) {
                int featId = featsIt.next();
                int value = feats.get (featId);
                // Blog 12 is written as 5012. The TreeMap keeps ids ascending on each line.
                bwOut.write (featId+":"+value+" ");
            }            
            bwOut.write("\r\n");
        }
        bwOut.close();

    }


    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        outputFeatureVectorsForBlogs("c:\\data\\rexonomy\\anger\\examplesClean", "c:\\data\\rexonomy\\anger\\exampleVectors.txt", "c:\\data\\rexonomy\\anger\\dict_2plus.txt", "c:\\data\\rexonomy\\anger\\labels.txt");
    }


}
