/*
 * Computes sketch-based lexical features for mention candidates by exchanging line commands with a
 * server through a socket client taken from the pipeline environment's pool. init must succeed
 * first, because it supplies the client that execute uses. For each okay buck unit, execute sends
 * INIT with the document source. Then, for each mention that has candidates, it sends MENTION with
 * the mention's offsets and CANDIDATES with the candidates' title ids. The reply is split per
 * candidate into a sketch part and a back-off sketch part, and each part becomes "sk." or
 * "sk_backoff." feature values, or -1 placeholders when the server reports NULL.
 */
package edu.melvatix.websail.el.wikifier.feature;

import edu.melvatix.websail.el.adapter.socket.StringLineSocketClient;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;

import java.util.ArrayList;
import java.util.Properties;

public class SocketSketchLexicalFeatureExtractor extends
		FeatureExtractor {

	/**
	 * Set by init from the client pool and keyed by this extractor's thread id; execute uses it
	 * without a null check.
	 */
	StringLineSocketClient socket;

	public SocketSketchLexicalFeatureExtractor() {
		super("SKETCH");
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		// The cast assumes the SKFE client pool holds StringLineSocketClient instances.
		socket = (StringLineSocketClient) env.getPoolResource(
				PipelineEnvResourcesType.SKFE_CLIENT_POOL, getThreadId(),
				PipelineEnvResourcesType.SKFE_CLIENT);
		if (socket == null) {
			logger.severe(PipelineEnvResourcesType.SKFE_CLIENT
					+ " or the pool version is not in the environment.");
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		// Becomes true once any mention's features are set; execute returns false when every unit
		// is not okay or no mention with candidates succeeded.
		boolean oneSuccess = false;
		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			// prepare the sketches for the input document
			try {
				// Sent once per okay unit, but with the whole buck's source; the trimmed reply
				// must be exactly "INIT".
				String resp = socket.talk("INIT:" + prev.getSource());
				if (!resp.trim().equals("INIT")) {
					throw new Exception(
							"Server response with wrong command: " + resp);
				}
			} catch (Exception e) {
				logger.severe("Unexpected error while preparing input document sketch.");
				e.printStackTrace();
				// A failed handshake flags the unit not okay, and none of its mentions get sketch
				// features.
				unit.setOkay(false);
				continue;
			}
			ArrayList<Mention> mentions = unit
					.get(BuckUnitTypes.MentionsBUT.class);
			for (Mention m : mentions) {
				// Skipping mentions with no candidates avoids sending an empty CANDIDATES request;
				// such mentions get no sketch features.
				if (m.getCandidates().size() == 0) {
					continue;
				}
				// MENTION must precede CANDIDATES so the server knows which span the candidate
				// list refers to. A failure here only loses this mention and leaves oneSuccess
				// unchanged.
				try {
					// tell servers which mention we are going to process
					String resp = socket
							.talk("MENTION:" + m.getStartOffset() + ","
									+ m.getEndOffset());
					if (!resp.trim().equals("MENTION")) {
						throw new Exception(
								"Server response with wrong command: " + resp);
					}
					// feature for all candidates of the current mention
					StringBuilder sb = new StringBuilder();
					sb.append("CANDIDATES:");
					// Each id is followed by a comma, so ids 12 and 40 produce
					// "CANDIDATES:12,40,".
					for (Candidate c : m.getCandidates()) {
						sb.append(c.getTitleId());
						sb.append(',');
					}
					String featureResp = socket.talk(sb.toString());
					// The count check throws before any candidate is touched. A malformed part for
					// a later candidate, however, throws after earlier candidates already received
					// values.
					setFeatures(m.getCandidates(), featureResp.trim());
					oneSuccess = true;
				} catch (Exception e) {
					logger.warning("Unexpected error while extracting feature");
					e.printStackTrace();
				}

			}
		}
		return oneSuccess;
	}

	/**
	 * The reply holds one '#'-separated set per candidate, in request order; for two candidates it
	 * has the form "A:B#C:D".
	 */
	private void setFeatures(ArrayList<Candidate> candidates, String features)
			throws Exception {
		// feature sets are separated by '#' for each candidate; within a
		// candidate, the sketch and back off sketch parts are separated by ':'
		String[] parts = features.split("#");
		// String.split drops trailing empty strings, so a trailing '#' does not count as an extra
		// set.
		if (parts.length != candidates.size()) {
			throw new Exception(
					"Server response with wrong number of feature sets (expecting "
							+ candidates.size() + "):\n " + features);
		}
		for (int i = 0; i < candidates.size(); i++) {
			setFeatures(candidates.get(i), parts[i]);
		}

	}

	private void setFeatures(Candidate c, String features) throws Exception {
		// A part without ':' makes parts[1] throw ArrayIndexOutOfBoundsException, which execute
		// catches as a failure of the whole mention.
		String[] parts = features.split(":");
		String skFs = parts[0]; // sketch features
		String bskFs = parts[1]; // back off sketch features
		setSkFeatures(c, parseFeatures(skFs));
		setBSkFeatures(c, parseFeatures(bskFs));
	}

	/**
	 * A null array (server said NULL) sets all ten sketch features to -1. Otherwise values 0 to 9
	 * map in order, fewer than ten values throws partway, and extra values are ignored.
	 */
	private void setSkFeatures(Candidate c, Double[] features) throws Exception {
		if (features == null) {
			c.setFeatureValue("sk.text2text", new FeatureValue(-1.0, false,
					true));
			c.setFeatureValue("sk.text2context", new FeatureValue(-1.0, false,
					true));
			c.setFeatureValue("sk.context2text", new FeatureValue(-1.0, false,
					true));
			c.setFeatureValue("sk.context2context", new FeatureValue(-1.0,
					false, true));
			c.setFeatureValue("sk.topword_text2text", new FeatureValue(-1.0,
					false, true));
			c.setFeatureValue("sk.topword_text2context", new FeatureValue(-1.0,
					false, true));
			c.setFeatureValue("sk.topword_context2text", new FeatureValue(-1.0,
					false, true));
			c.setFeatureValue("sk.topword_context2context", new FeatureValue(
					-1.0, false, true));
			c.setFeatureValue("sk.totalTitleTermCount", new FeatureValue(-1.0,
					false, true));
			c.setFeatureValue("sk.totalContextTermCount", new FeatureValue(-1.0,
					false, true));
		} else {
			c.setFeatureValue("sk.text2text", new FeatureValue(features[0]));
			c.setFeatureValue("sk.text2context", new FeatureValue(features[1]));
			c.setFeatureValue("sk.context2text", new FeatureValue(features[2]));
			c.setFeatureValue("sk.context2context", new FeatureValue(
					features[3]));
			c.setFeatureValue("sk.topword_text2text", new FeatureValue(
					features[4]));
			c.setFeatureValue("sk.topword_text2context", new FeatureValue(
					features[5]));
			c.setFeatureValue("sk.topword_context2text", new FeatureValue(
					features[6]));
			c.setFeatureValue("sk.topword_context2context", new FeatureValue(
					features[7]));
			c.setFeatureValue("sk.totalTitleTermCount", new FeatureValue(
					features[8]));
			c.setFeatureValue("sk.totalContextTermCount", new FeatureValue(
					features[9]));
		}

	}

	/**
	 * Same scheme as the sketch features but with six values; fewer than six throws after earlier
	 * assignments.
	 */
	protected void setBSkFeatures(Candidate c, Double[] features)
			throws Exception {

		if (features == null) {
			c.setFeatureValue("sk_backoff.text2text", new FeatureValue(-1.0,
					false, true));
			c.setFeatureValue("sk_backoff.text2context", new FeatureValue(-1.0,
					false, true));
			c.setFeatureValue("sk_backoff.context2text", new FeatureValue(-1.0,
					false, true));
			c.setFeatureValue("sk_backoff.context2context", new FeatureValue(
					-1.0, false, true));
			c.setFeatureValue("sk_backoff.totalTitleTermCount", new FeatureValue(
					-1.0, false, true));
			c.setFeatureValue("sk_backoff.totalContextTermCount", new FeatureValue(
					-1.0, false, true));
		} else {
			c.setFeatureValue("sk_backoff.text2text", new FeatureValue(
					features[0]));
			c.setFeatureValue("sk_backoff.text2context", new FeatureValue(
					features[1]));
			c.setFeatureValue("sk_backoff.context2text", new FeatureValue(
					features[2]));
			c.setFeatureValue("sk_backoff.context2context", new FeatureValue(
					features[3]));
			c.setFeatureValue("sk_backoff.totalTitleTermCount", new FeatureValue(
					features[4]));
			c.setFeatureValue("sk_backoff.totalContextTermCount", new FeatureValue(
					features[5]));
		}
	}

	/**
	 * Parse the feature string to double values.
	 * 
	 * @param featureString
	 * @return null if the sketch is reported as "NULL", otherwise a Double
	 *         array is returned.
	 */
	private Double[] parseFeatures(String featureString) {
		// Strips one enclosing character from each end, so "[0.5, 0.25]" becomes "0.5, 0.25" and
		// "[NULL]" becomes "NULL"; input shorter than two characters throws.
		featureString = featureString.substring(1,
                featureString.length() - 1);
		if (featureString.equals("NULL")) {
			return null;
		} else {
			// The separator must be exactly comma plus space; any other spacing leaves text that
			// Double.valueOf rejects with NumberFormatException.
			String[] parts = featureString.split(", ");
			Double[] features = new Double[parts.length];
			for (int i = 0; i < parts.length; i++) {
				features[i] = Double.valueOf(parts[i]);
			}
			return features;
		}
	}


	@Override
	public Double[] extract(Candidate candidate) throws Exception {
		// Features are written directly in execute, so this override yields nothing.
		return null;
	}

	@Override
	public void addFeatures(Candidate c) {
	}

	@Override
	public Object getFeatures(Candidate c) {
		return null;
	}

	public static void main(String[] args) {
	}

}
