/*
 * Writes the key phrases found in each pipeline document to two files that init opens. execute
 * gathers the phrases through getKeyPhrases, then writes one line per document to the _doc file
 * and one source-and-phrase line per phrase to the _each file. close closes both files. The thread
 * id is part of both file names, so setThreadId must run before init, or the instance writes to
 * the .0 files.
 */
package edu.melvatix.websail.kpe.pe.out;

import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;
import edu.melvatix.websail.kpe.model.KeyPhrase;
import edu.melvatix.websail.kpe.model.PhraseMention;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class WritePhraseDocuments implements PipelineExecutable {

    public static final Logger logger = Logger.getLogger(WritePhraseDocuments.class.getName());

    private String outFile;
    OutputFileManager outDoc;
    OutputFileManager outLine;

    /**
     * Stays 0 unless setThreadId is called, and it is read only in init, so changing it later does
     * not rename files that are already open.
     */
    int threadId = 0;

    @Override
    public boolean init(PipelineEnvironment env, Properties config) {
        if (config.containsKey("kpe.phrases.outFile")) {
            outFile = config.getProperty("kpe.phrases.outFile");
        } else {
            logger.warning("kpe.phrases.outFile is not defined. Set output file to kpe.phrases.out");
            outFile = "kpe.phrases.out";
        }

        // Example: with no configured key and thread 2, the base becomes kpe.phrases.out.2, which
        // gives kpe.phrases.out.2_doc and kpe.phrases.out.2_each.
        outFile += "." + threadId;
        logger.info("Write output to " + outFile);
        outDoc = new OutputFileManager(outFile + "_doc");
        outLine = new OutputFileManager(outFile + "_each");

        return true;
    }

    @Override
    public boolean execute(PipelineEnvironment env, Buck prev) {
        ArrayList<KeyPhrase> keys = getKeyPhrases(prev);
        StringBuilder sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        sb.append(prev.getSource() + "\t");


        // A document with no phrases still gets a _doc line, made of its source and a trailing
        // tab, but it gets no _each lines.
        if (keys.size() == 0) {
            outDoc.println(sb.toString());
            return true;
        }


        // For each phrase, its normalized form and a space go onto the doc line, and its raw
        // phrase goes into sb2 as a source, tab, phrase line. The space after the last phrase is
        // cut by the substring below, which relies on keys being non-empty after the early return.
        for (KeyPhrase key : keys) {
            // Spaces become underscores so that each normalized phrase stays a single
            // space-separated token on the doc line.
            sb.append(key.getNormalizedPhrase().replaceAll(" ", "_"));
            sb.append(" ");
            sb2.append(prev.getSource() + "\t" + key.getPhrase() + "\n");
        }

        // print phrases found
        outDoc.println(sb.substring(0, sb.length() - 1));
        // Every line in sb2 already ends with a newline, so print is used here rather than
        // println.
        outLine.print(sb2.toString());

        return true;
    }

    /**
     * Builds one KeyPhrase per mention, in unit order, from each unit whose isOkay is true. Phrase
     * mentions take their tokens from the span, and article mentions take them from the source
     * span; any other mention type is logged and skipped.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<KeyPhrase> getKeyPhrases(Buck prev) {
        ArrayList<KeyPhrase> keys = new ArrayList<KeyPhrase>();
        String source = prev.getSource();
        for (BuckUnit unit : prev.units()) {
            if (!unit.isOkay())
                continue;

            // An exception stops the rest of this unit's mentions, but phrases already added are
            // kept and later units are still read.
            try {
                for (Mention m : unit.get(BuckUnitTypes.MentionsBUT.class)) {
                    List<Token> tokens = null;

                    // extract tokens
                    if (m instanceof PhraseMention) {
                        PhraseMention pm = (PhraseMention) m;
                        tokens = pm.getSpan().getTokens();
                    } else if (m instanceof ArticleMention) {
                        ArticleMention am = (ArticleMention) m;
                        tokens = am.getSourceSpan().getTokens();
                    }

                    if (tokens == null) {
                        logger.warning("Cannot get tokens from a mention: " + m);
                        continue;
                    }

                    KeyPhrase kp = new KeyPhrase(source, m.getSurfaceForm(), tokens);
                    keys.add(kp);
                }
            } catch (Exception e) {
                logger.severe("Error while filtering mention.");
                e.printStackTrace();
            }
        }

        return keys;
    }

    @Override
    public boolean close(PipelineEnvironment env, Properties config) {
        outDoc.close();
        outLine.close();
        return true;
    }

    @Override
    public int getThreadId() {
        return threadId;
    }

    @Override
    public void setThreadId(int id) {
        threadId = id;
    }
}
