/*
 * Loads stored mentions from MongoDB collections and reranks each mention's candidates with an
 * inference engine built from a feature config and model. It then prints one score and correctness
 * line per mention and writes the collected links as JSON to a fixed file. All ranking finishes
 * before any output, so the output loop sees the ranked lists.
 */
package edu.melvatix.websail.el.main.experiment.me.archive;

import com.google.gson.Gson;

import edu.melvatix.websail.el.configuration.FeatureConfig;
import edu.melvatix.websail.el.main.experiment.wikipedia.ExperimentUtil;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;
import edu.melvatix.websail.wikiparser.parsers.model.WikiTitle;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

@Deprecated
public class LinkMentions {
	
	/**
	 * Needs six arguments in this order: mention collection, feature collection, linker feature
	 * file, linker model, ranker feature file, ranker model.
	 */
	public static void main( String[] args ) throws Exception {
		// Fewer than six arguments make these reads throw ArrayIndexOutOfBoundsException before
		// anything is loaded.
		String mentionCollection = args[0];
		String featureCollection = args[1];
		String linkerFeatureFile = args[2];
		String linkerModel = args[3];
		String rankerFeatureFile = args[4];
		String rankerModel = args[5];
		
		
		System.out.print("loading condidate objects...");
		ArrayList<Mention> mentions = ExperimentUtil.loadMentionsMongo(-1, mentionCollection, featureCollection, null, null, false);
		int totalMentions = mentions.size();
		System.out.println("Success! Total mentions: " + totalMentions);
		
		System.out.println("loading engine...");
		
		File file = new File(rankerFeatureFile);
		Properties config = new Properties();
		// The try-with-resources closes the stream even when load fails, and the loaded properties
		// become the ranker's FeatureConfig.
		try (FileInputStream in = new FileInputStream(file)) {
			config.load(in);
		}
		FeatureConfig featureConfig = new FeatureConfig(config);
		InferenceEngine engine = InferenceEngine.getInstance(featureConfig);
		engine.loadModel(rankerModel);
		System.out.println("Success!");
		
		System.out.println("creating linker...");
		file = new File(linkerFeatureFile);
		config = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			config.load(in);
		}
		FeatureConfig linkerConfig = new FeatureConfig(config);
		InferenceEngine linker = InferenceEngine.getInstance(linkerConfig);
		linker.loadModel(linkerModel);

		System.out.println("ranking...");
		// Replaces each mention's candidates with the ranked list, so index 0 below is the
		// top-ranked candidate.
		for (Mention m : mentions) {
			ArrayList<Candidate> result = engine.inference(m).getRankCandidates();
			m.setCandidates(result);
		}
		
		// The path is relative to the working directory, and the file stays open until the end of
		// main.
		OutputFileManager outMgr = new OutputFileManager("559673.link.json");
		ArrayList<WikiLink> links = new ArrayList<WikiLink>();
		System.out.println("testing...");
		int includedCount = 0; 
		for (Mention m : mentions) {
			
			// Mentions without candidates still print a line, so the output keeps one line per
			// mention.
			if (m.getCandidates() == null || m.getCandidates().size() ==0){
				System.out.println("0.0\tfalse");
				continue;
			}
			
			double prob = 0;
			
			// Each line is the score, a tab, and whether the top-ranked candidate is marked
			// correct, for example "0.0\ttrue".
			System.out.println( prob + "\t" + ( m.getCandidates().get(0).isCorrect()) );
			// A mention becomes a link only when its score reaches 0.934. The link covers the
			// mention's offsets and points to the top candidate's title id and title, with
			// language fixed to "en".
			if (prob >= 0.934){
				includedCount++;
				
				WikiTitle wikiTitle = new WikiTitle("en", m.getCandidates().get(0).getTitleId(), m.getCandidates().get(0).getTitle());
				WikiLink link = new WikiLink(m.getStartOffset(), m.getEndOffset(), null, 
						false, m.getSurfaceForm(), wikiTitle);
				links.add(link);
			}
		}
		
		// Writes the kept links as a single JSON array.
		Gson gson = new Gson();
		outMgr.print(gson.toJson(links));
		
		// There is no separator after the label, so the count follows "Included" directly.
		System.out.println("Total Included" + includedCount);
		outMgr.close();
	}

}
