/*
 * Runs the entity discovery and linking pipeline over a list of TAC documents and prints the
 * surface form of each mention it finds. Settings come from a properties file; the document list
 * names paths relative to a data root. Each path's prefix picks the JSON class to parse into, and
 * the parsed document is wrapped in a TACBuck and run through one shared wikifier, after which its
 * mentions are read back.
 */
package edu.melvatix.websail.el.tac.main;

import com.google.gson.Gson;

import edu.melvatix.cs.websail.tac.dataReader.dao.TACDocument;
import edu.melvatix.cs.websail.tac.dataReader.dao.TACForumDoc;
import edu.melvatix.cs.websail.tac.dataReader.dao.TACNewswireDoc;
import edu.melvatix.cs.websail.tac.dataReader.dao.TACWebDoc;
import edu.melvatix.websail.el.generalUtils.FileReadUtils;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.WebSAILWikifier;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.pipeline.model.buck.TACBuck;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class TACRunEDL {

    private final static String EDL_PIPELINE = "./config/tac/pipeline/edl.xml";

    public static void main(String[] args) throws Exception {
        // The pipeline is built once and reused for every document.
        WebSAILWikifier wikifier = new WebSAILWikifier(EDL_PIPELINE);

        // configs
        Properties config = new Properties();
        try (FileInputStream configIn = new FileInputStream("./config/tac/global.config")) {
            config.load(configIn);
        }

        Gson gson = new Gson();

        String dataRoot = config.getProperty("dataRoot");
        String forumSubDir = config.getProperty("forumSubDir");
        String webSubDir = config.getProperty("webSubDir");
        String newswireSubDir = config.getProperty("newswireSubDir");
        String webSailDataDir = config.getProperty("websailTacDocsRoot");

        String docList = config.getProperty("edl.docIds");

        // Each line is a path that is joined to websailTacDocsRoot by plain concatenation, so the
        // root needs its own trailing separator.
        List<String> fileList = FileReadUtils.getFileLinesAsList(docList);

        // for each file in list
        for (String fileName : fileList) {

            String fileFullPath = webSailDataDir + fileName;

            // get content json
            String fileContentJson = FileUtils.readFileToString(new File(fileFullPath));

            // instantiate tac doc
            TACDocument doc = null;
            // The first matching prefix wins, so the check order matters if one subdirectory name
            // starts with another. Files matching none are skipped silently.
            if (fileName.startsWith(forumSubDir)) {
                doc = gson.fromJson(fileContentJson, TACForumDoc.class);
            }
            else if (fileName.startsWith(webSubDir)) {
                doc = gson.fromJson(fileContentJson, TACWebDoc.class);
            }
            else if (fileName.startsWith(newswireSubDir)) {
                doc = gson.fromJson(fileContentJson, TACNewswireDoc.class);
            }

            if (doc != null) {
                // run pipeline
                TACBuck buck = new TACBuck("tacDocument-" + fileName, doc);
                wikifier.run(buck);

                // The mentions are read back from the buck after the run, under the MentionsBUT
                // unit type.
                ArrayList<Mention> mentions = buck.unit().get(BuckUnitTypes.MentionsBUT.class);

                // print surface forms of detected mentions
                for (Mention m : mentions) {
                	System.out.println(m.getSurfaceForm());
                }

            }

        }

    }
}
