package edu.melvatix.websail.kpe.main.util;

import edu.melvatix.websail.kpe.model.KeyMatchResult;
import edu.melvatix.websail.kpe.model.KeyPhrase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Compares extracted key phrases with the gold ones, paper by paper. Each gold phrase gets a
 * KeyMatchResult listing the extracted phrases equal to it (exact), contained in it (sub) and
 * containing it (sup); each extracted phrase gets one listing the gold phrases the same way.
 * Phrases are compared on their normalized token texts, lower-cased, and containment is on whole
 * tokens: "random field" is in "conditional random field", "random fie" is not.
 */
public class KPEvaluator {
	private HashMap<String, ArrayList<KeyPhrase>> keys;
	private HashMap<String, ArrayList<KeyMatchResult>> keyResults;
	private HashMap<String, ArrayList<KeyMatchResult>> outResults;

	public KPEvaluator(HashMap<String, ArrayList<KeyPhrase>> keys) {
		this.keys = keys;
	}

	/**
	 * Matches the output of every paper that has gold phrases and of every paper that has output.
	 * A paper without output has gold results with no matches and an empty list of output
	 * results; output of a paper without gold phrases gets results with no matches.
	 */
	public void match(HashMap<String, ArrayList<KeyPhrase>> output) {
		keyResults = new HashMap<>();
		outResults = new HashMap<>();
		for (Map.Entry<String, ArrayList<KeyPhrase>> e : keys.entrySet()) {
			ArrayList<KeyPhrase> outKeys = output.get(e.getKey());
			keyResults.put(e.getKey(), match(e.getValue(), outKeys == null ? new ArrayList<KeyPhrase>() : outKeys));
			if (outKeys == null)
				outResults.put(e.getKey(), new ArrayList<KeyMatchResult>());
		}
		for (Map.Entry<String, ArrayList<KeyPhrase>> e : output.entrySet()) {
			ArrayList<KeyPhrase> goldKeys = keys.get(e.getKey());
			outResults.put(e.getKey(), match(e.getValue(), goldKeys == null ? new ArrayList<KeyPhrase>() : goldKeys));
		}
	}

	/**
	 * One result per phrase of kps, filled from the phrases of others.
	 */
	private static ArrayList<KeyMatchResult> match(ArrayList<KeyPhrase> kps, ArrayList<KeyPhrase> others) {
		ArrayList<KeyMatchResult> results = new ArrayList<>();
		for (KeyPhrase kp : kps) {
			KeyMatchResult r = new KeyMatchResult(kp);
			String sig = kp.getSigPhrase();
			for (KeyPhrase other : others) {
				String otherSig = other.getSigPhrase();
				if (kp.equals(other))
					r.getExactMatch().add(other);
				else if (sig.contains(otherSig))
					r.getSubMatch().add(other);
				else if (otherSig.contains(sig))
					r.getSupMatch().add(other);
			}
			results.add(r);
		}
		return results;
	}

	/**
	 * Paper id to one result per gold phrase, in the order of the gold list.
	 */
	public HashMap<String, ArrayList<KeyMatchResult>> getKeyResults() {
		return keyResults;
	}

	/**
	 * Paper id to one result per extracted phrase, in the order of the output list.
	 */
	public HashMap<String, ArrayList<KeyMatchResult>> getOutResults() {
		return outResults;
	}
}
