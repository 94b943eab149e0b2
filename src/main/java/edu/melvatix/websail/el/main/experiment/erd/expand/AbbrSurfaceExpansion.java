/*
 * Replaces abbreviated single-token mentions with the full multi-token mention they abbreviate,
 * across every unit of a batch. execute first rebuilds abbrMap by keying each multi-token mention
 * on the capital initials of its tokens. It then scans the single-token mentions of healthy units,
 * strips dots from any that look like abbreviations and, on a map hit, rewrites the mention in
 * place through expandAbbr. init must succeed first, because initAbbrMap reads the person-name set
 * that init loads.
 */
package edu.melvatix.websail.el.main.experiment.erd.expand;

import edu.melvatix.websail.el.models.MentionTokenSpan;
import edu.melvatix.websail.el.models.TaggedToken;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class AbbrSurfaceExpansion implements PipelineExecutable {
	public static final Logger logger = Logger.getLogger(
			AbbrSurfaceExpansion.class.getName());
	
	int threadId = 0;

	/**
	 * Maps a dot-free initials string to the first mention that produced it; it is rebuilt on
	 * every execute call, so keys never carry over between batches.
	 */
	HashMap<String, ArticleMention> abbrMap;

    StanfordNLPSSplit sSplit;
    
    HashSet<String> nameSet;
    
    /**
     * Matches text whose first character is a capital followed by at least one more capital or
     * dot, e.g. "MSU" or "U.S."; "Mr" fails on its lowercase second letter.
     */
    Pattern abbrP = Pattern.compile("^([A-Z])([A-Z\\.]+)");

	@SuppressWarnings("unchecked")
	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
    	nameSet = (HashSet<String>) env.getResource(
    			PipelineEnvResourcesType.FREEBASE_PERSON_NAME);
    	if (nameSet == null) {
    		logger.severe(PipelineEnvResourcesType.FREEBASE_PERSON_NAME 
    				+ " does not exist in the environment.");
    		return false;
    	}
		
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		// The map draws on every unit, including units the loop below skips as not okay, so an
		// abbreviation can be expanded from a mention in another unit.
		initAbbrMap(prev);

		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			ArrayList<Mention> mentions = unit
					.get(BuckUnitTypes.MentionsBUT.class);
			for (Mention m : mentions) {
				ArticleMention aM = (ArticleMention) m;
				if (aM.getSourceSpan().getTokens().size() == 1
						&& isAbbr(aM.getSurfaceForm())) {
					// Dots are stripped so that "U.S." looks up the key "US", since keys built by
					// getAbbr never contain dots.
					String normAbbr = normalizeAbbr(aM.getSurfaceForm());
					if (abbrMap.containsKey(normAbbr)) {
						ArticleMention sourceAM = abbrMap.get(normAbbr);
						expandAbbr(aM, sourceAM);
					}
				}
			}
		}
		
		return true;
	}
	
	private void initAbbrMap(Buck buck) {
		this.abbrMap = new HashMap<String, ArticleMention>();
		HashSet<String> ambAbbrSet = new HashSet<String>();

		for (BuckUnit unit : buck.units()) {
			@SuppressWarnings("unchecked")
			ArrayList<Mention> mentions = unit
					.get(BuckUnitTypes.MentionsBUT.class);
			for (Mention m : mentions) {
				ArticleMention aM = (ArticleMention) m;
				int numTokens = aM.getSourceSpan().getTokens().size();
				// Known person names are excluded so that a personal name never becomes an
				// abbreviation source.
				if (numTokens <= 1 || nameSet.contains(aM.getSurfaceForm())) {
					continue;
				} else {
					String abbr = getAbbr(aM.getSourceSpan().getTokens());
					if (abbr == null || ambAbbrSet.contains(abbr)) {
						continue;
					}

					// A second mention with the same initials but a different surface form makes
					// the key ambiguous, so it is removed and blacklisted for the rest of the
					// batch; a repeat of the same surface form keeps the first mention.
					if (abbrMap.containsKey(abbr)) {
						ArticleMention existingAM = abbrMap.get(abbr);
						if (!aM.getSurfaceForm().equals(
								existingAM.getSurfaceForm())) {
							ambAbbrSet.add(abbr);
							abbrMap.remove(abbr);
						}
					} else {
						abbrMap.put(abbr, aM);
					}
				}
			}
		}
	}

	private String getAbbr(List<Token> tokens) {
		StringBuilder sb = new StringBuilder();
		// Keeps the first character of each token that starts with an uppercase letter, so "Bank
		// of America" gives "BA" because "of" is skipped.
		Pattern p = Pattern.compile("^([A-Z])(.*)");
		for (Token t : tokens) {
			boolean isCap = p.matcher(t.getText()).find();
			if (isCap) {
				sb.append(t.getText().charAt(0));
			}
		}
		if(sb.length() == 1) {
			return null;
		} else {
			return sb.toString();
		}
	}

	private String normalizeAbbr(String surface) {
		return surface.replaceAll("\\.", "");
	}
	
	private boolean isAbbr(String s) {
		Boolean isAbbr = abbrP.matcher(s).find();
		return isAbbr;
	}

	private void expandAbbr(ArticleMention shortM, ArticleMention sourceM) {
		shortM.setSurfaceForm(sourceM.getSurfaceForm());
		MentionTokenSpan shortSpan = shortM.getSourceSpan();
		MentionTokenSpan sourceSpan = sourceM.getSourceSpan();

		shortSpan.setSurfaceId(sourceSpan.getSurfaceIds());
		shortSpan.setNumCandidates(sourceSpan.getNumCandidates());
		shortSpan.setNumLinks(sourceSpan.getNumLinks());

		Token shortToken = shortSpan.getTokens().get(0);

		List<Token> sourceTokens = sourceSpan.getTokens();
		ArrayList<Token> newTokens = new ArrayList<Token>();

		for (Token t : sourceTokens) {
			TaggedToken tt = (TaggedToken) t;
			// Each copy keeps the source POS and NER tags but takes the short token's index, local
			// index and a zero-width offset at its start; the cast requires source tokens to be
			// TaggedToken.
			TaggedToken newTT = new TaggedToken(tt.getText(),
					shortToken.getStartOffset(), shortToken.getStartOffset(),
					shortToken.getIndex(), tt.getPOS(), tt.getNER());
			newTT.setLocalIndex(shortToken.getLocalIndex());
			newTokens.add(newTT);
		}

		// Stretching the last copy to the short token's end keeps the span on the original text,
		// e.g. "BA" at 40-42 becomes Bank(40,40), of(40,40), America(40,42).
		newTokens.get(newTokens.size()-1).setEndOffset(shortToken.getEndOffset());

		shortSpan.setTokens(newTokens);
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		return true;
	}

	@Override
	public int getThreadId() {
		return threadId;
	}

	@Override
	public void setThreadId(int id) {
		this.threadId = id;
	}
	
	public static void main(String[] args) throws IOException {
		AbbrSurfaceExpansion aa = new AbbrSurfaceExpansion();
	
		StanfordNLPTokenizer s = new StanfordNLPTokenizer();
		s.initialize("Minnesota State University-Mankato");
		System.out.println(aa.getAbbr(s.getAllTokens()));
		System.out.println(aa.isAbbr("MSU"));
		System.out.println(aa.normalizeAbbr("MSU"));
	}
}
