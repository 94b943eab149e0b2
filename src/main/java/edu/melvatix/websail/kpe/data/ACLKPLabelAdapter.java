package edu.melvatix.websail.kpe.data;

import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.kpe.model.KeyPhrase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reads the gold key phrases of the ACL papers. A label file holds one line per paper and key
 * phrase: the paper id, a tab, the phrase; further tab-separated phrases on the same line belong
 * to the same paper. Blank phrases are skipped.
 */
public class ACLKPLabelAdapter {

	/**
	 * Paper id to its set of label strings, trimmed and, when lowercase is set, lowercased.
	 */
	public static HashMap<String, HashSet<String>> loadFlatLabels(String labelFile, boolean lowercase) {
		HashMap<String, HashSet<String>> labels = new HashMap<>();
		InputFileManager in = new InputFileManager(labelFile);
		String line;
		while ((line = in.readLine()) != null) {
			String[] parts = line.split("\t");
			String source = parts[0].trim();
			for (int i = 1; i < parts.length; i++) {
				String label = parts[i].trim();
				if (label.isEmpty())
					continue;
				if (lowercase)
					label = label.toLowerCase();
				if (!labels.containsKey(source))
					labels.put(source, new HashSet<String>());
				labels.get(source).add(label);
			}
		}
		in.close();
		return labels;
	}

	/**
	 * Turns each label into a pattern on its tokens that allows any spacing between them, so
	 * "part-of-speech" also matches "part - of - speech". The patterns are case sensitive.
	 */
	public static HashMap<String, ArrayList<Pattern>> labels2Patterns(
			HashMap<String, HashSet<String>> labels, Tokenizer tokenizer) throws IOException {
		HashMap<String, ArrayList<Pattern>> patterns = new HashMap<>();
		for (Map.Entry<String, HashSet<String>> e : labels.entrySet()) {
			ArrayList<Pattern> paperPatterns = new ArrayList<>();
			for (String label : e.getValue()) {
				tokenizer.initialize(label);
				List<Token> tokens = tokenizer.getAllTokens();
				paperPatterns.add(Pattern.compile(Tokenizer.genPattern(tokens, label, true)));
			}
			patterns.put(e.getKey(), paperPatterns);
		}
		return patterns;
	}

	/**
	 * Paper id to its gold key phrases, tokens normalized with the given lowercase and stem
	 * settings. A phrase whose normalized form repeats one already read for the paper is skipped.
	 * 
	 * @param papers
	 *            only these papers are read; null reads every paper
	 */
	public static HashMap<String, ArrayList<KeyPhrase>> readLabelFile(String labelFile,
			Tokenizer tokenizer, boolean lowercase, boolean stem, Set<String> papers)
			throws IOException {
		HashMap<String, ArrayList<KeyPhrase>> keys = new HashMap<>();
		HashMap<String, HashSet<String>> labels = loadFlatLabels(labelFile, false);
		for (Map.Entry<String, HashSet<String>> e : labels.entrySet()) {
			String source = e.getKey();
			if (papers != null && !papers.contains(source))
				continue;
			ArrayList<KeyPhrase> paperKeys = new ArrayList<>();
			for (String label : e.getValue()) {
				tokenizer.initialize(label);
				List<Token> tokens = Tokenizer.normalize(tokenizer.getAllTokens(), lowercase, stem);
				KeyPhrase kp = new KeyPhrase(source, label, tokens);
				if (!paperKeys.contains(kp))
					paperKeys.add(kp);
			}
			keys.put(source, paperKeys);
		}
		return keys;
	}
}
