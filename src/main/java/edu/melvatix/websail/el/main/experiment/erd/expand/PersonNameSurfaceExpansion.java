/*
 * Expands person mentions that show only a first name or only a last name to the full name seen
 * elsewhere in the batch, and adds mentions for bare last names that were not yet mentions.
 * execute rebuilds lastnameMap and firstnameMap from every multi-token mention whose surface is in
 * the person-name set. It then rewrites the matching single-token mentions of healthy units in
 * place and scans each unit's sentences for unclaimed tokens equal to a known last name. init must
 * run first to load the name set and a sentence splitter, and since it picks the splitter's pool
 * slot by threadId, setThreadId has to be called before init.
 */
package edu.melvatix.websail.el.main.experiment.erd.expand;

import edu.melvatix.websail.el.models.MentionTokenSpan;
import edu.melvatix.websail.el.models.TaggedToken;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.mention.MentionExtractor;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class PersonNameSurfaceExpansion implements PipelineExecutable {
	public static final Logger logger = Logger.getLogger(
			PersonNameSurfaceExpansion.class.getName());

	int threadId = 0;

	/**
	 * Both maps are rebuilt on each execute call and map a name token to the first full-name
	 * mention carrying it, minus keys found ambiguous.
	 */
	HashMap<String, ArticleMention> lastnameMap;
	
	HashMap<String, ArticleMention> firstnameMap;
	
	HashSet<String> nameSet;

	StanfordNLPSSplit sSplit;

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
	    // The pool slot is chosen by the current threadId, so a later setThreadId call does not
	    // change which splitter this stage uses.
	    sSplit = (StanfordNLPSSplit) env.getPoolResource(
	    		PipelineEnvResourcesType.S_SENTENCE_SPLITER_POOL,
	    		this.threadId, 
	    		PipelineEnvResourcesType.S_SENTENCE_SPLITER);
	    if (sSplit == null) {
    		logger.severe(PipelineEnvResourcesType.S_SENTENCE_SPLITER 
    				+ " does not exist in the environment.");
    		return false;
	    }

		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		// Both maps draw on every unit, including units the loop below skips as not okay.
		initLastnameMap(prev);
		initFirstnameMap(prev);

		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			ArrayList<Mention> mentions = unit
					.get(BuckUnitTypes.MentionsBUT.class);
			for (Mention m : mentions) {
				ArticleMention aM = (ArticleMention) m;
				// When a word is both a known last name and a known first name, the last-name
				// expansion wins because it is checked first.
				if (aM.getSourceSpan().getTokens().size() == 1
						&& lastnameMap.containsKey(aM.getSurfaceForm())) {
					ArticleMention sourceM = lastnameMap.get(aM.getSurfaceForm());
					expandLastname(aM, sourceM);
				} else if (aM.getSourceSpan().getTokens().size() == 1
						&& firstnameMap.containsKey(aM.getSurfaceForm())) {
					expandFirstname(aM, firstnameMap.get(aM.getSurfaceForm()));
				}
			}

			// Accumulate the mentions recovered from the names in a second
			// round.
			MentionExtractor.IntegerPair[] offsets = getSortedIntervalPairs(mentions);
			// Sentences are split only when the unit has none yet, and the result is stored on the
			// unit so later stages reuse it.
			ArrayList<TokenSpan> sentences = unit.get(BuckUnitTypes.SentencesBUT.class);
			if (sentences == null) {
				sentences = sSplit.sentenceSplit(unit.get(BuckUnitTypes.TextBUT.class));
				unit.set(BuckUnitTypes.SentencesBUT.class, sentences);
			}
			
			// The offsets were taken before these mentions are added, so recovered mentions never
			// block one another.
			ArrayList<Mention> newMentions = recoverLastname(sentences, offsets);
			// Add newMentions to exisitng mentions.
			mentions.addAll(newMentions);
		}

		return true;
	}

	private void initLastnameMap(Buck buck) {
		this.lastnameMap = new HashMap<String, ArticleMention>();
		HashSet<String> ambLastnameSet = new HashSet<String>();
		
		for (BuckUnit unit : buck.units()) {
			@SuppressWarnings("unchecked")
			ArrayList<Mention> mentions = unit
					.get(BuckUnitTypes.MentionsBUT.class);
			for (Mention m : mentions) {
				ArticleMention aM = (ArticleMention) m;
				int numTokens = aM.getSourceSpan().getTokens().size();
				// Only multi-token mentions whose full surface is a known person name can supply a
				// name key.
				if (numTokens <= 1 || !nameSet.contains(m.getSurfaceForm())) {
					continue;
				} else {
					String lastname = aM.getSourceSpan().getTokens()
							.get(numTokens - 1).getText();
					// A last name shared by mentions with different surface forms is dropped and
					// blacklisted for the rest of the batch; a repeat of the same surface form
					// keeps the first mention.
					if (ambLastnameSet.contains(lastname)) {
						continue;
					}
					if (lastnameMap.containsKey(lastname)) {
						 ArticleMention existingAM = lastnameMap.get(lastname); 
						 if (!aM.getSurfaceForm().equals(
								existingAM.getSurfaceForm())) {
							ambLastnameSet.add(lastname);
							lastnameMap.remove(lastname);
						 }
					} else {
						lastnameMap.put(lastname, aM);
					}
				}
			}
		}
	}
	
	private void initFirstnameMap(Buck buck) {
		this.firstnameMap = new HashMap<String, ArticleMention>();
		HashSet<String> ambFirstnameSet = new HashSet<String>();
		
		for (BuckUnit unit : buck.units()) {
			@SuppressWarnings("unchecked")
			ArrayList<Mention> mentions = unit
					.get(BuckUnitTypes.MentionsBUT.class);
			for (Mention m : mentions) {
				ArticleMention aM = (ArticleMention) m;
				int numTokens = aM.getSourceSpan().getTokens().size();
				if (numTokens <= 1 || !nameSet.contains(m.getSurfaceForm())) {
					continue;
				} else {
					// The first token is the key, mirroring initLastnameMap, which keys on the
					// last token.
					String firstname = aM.getSourceSpan().getTokens()
							.get(0).getText();
					// If ambiguous, do not use it.
					if (ambFirstnameSet.contains(firstname)) {
						continue;
					}
					if (firstnameMap.containsKey(firstname)) {
						 ArticleMention existingAM = firstnameMap.get(firstname); 
						 if (!aM.getSurfaceForm().equals(
								existingAM.getSurfaceForm())) {
							 ambFirstnameSet.add(firstname);
							 firstnameMap.remove(firstname);
						 }
					} else {
						firstnameMap.put(firstname, aM);
					}
				}
			}
		}
	}

	/**
	 * Copies the source's surface form, surface ids and candidate and link counts onto the short
	 * mention, then prefixes its token with copies of the source tokens that come before the last
	 * name, e.g. "Lovelace" at 200-208 with source "Ada Lovelace" becomes Ada(200,200) followed by
	 * the original Lovelace(200,208).
	 */
	private void expandLastname(ArticleMention shortM, ArticleMention sourceM) {
		String lastname = shortM.getSurfaceForm();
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
			// The loop stops at the first source token equal to the short text, so any source
			// tokens after it are dropped.
			if(t.getText().equals(lastname)) {
				break;
			}
			TaggedToken tt = (TaggedToken) t;
			TaggedToken newTT = new TaggedToken(tt.getText(),
					shortToken.getStartOffset(), shortToken.getStartOffset(),
					shortToken.getIndex(), tt.getPOS(), tt.getNER());
			newTT.setLocalIndex(shortToken.getLocalIndex());
			newTokens.add(newTT);
		}

		newTokens.add(shortToken);
		shortSpan.setTokens(newTokens);
	}
	
	/**
	 * Mirrors expandLastname but keeps the short token first and appends the rest, e.g. "Ada" at
	 * 300-303 becomes the original Ada(300,303) then Lovelace(303,303).
	 */
	private void expandFirstname(ArticleMention shortM, ArticleMention sourceM) {
		String firstname = shortM.getSurfaceForm();
		shortM.setSurfaceForm(sourceM.getSurfaceForm());
		MentionTokenSpan shortSpan = shortM.getSourceSpan();
		MentionTokenSpan sourceSpan = sourceM.getSourceSpan();

		shortSpan.setSurfaceId(sourceSpan.getSurfaceIds());
		shortSpan.setNumCandidates(sourceSpan.getNumCandidates());
		shortSpan.setNumLinks(sourceSpan.getNumLinks());

		Token shortToken = shortSpan.getTokens().get(0);

		List<Token> sourceTokens = sourceSpan.getTokens();
		ArrayList<Token> newTokens = new ArrayList<Token>();
		
		newTokens.add(shortToken);
		for (Token t : sourceTokens) {
			// Every source token equal to the first name is skipped, not only the first one.
			if(t.getText().equals(firstname)) {
				continue;
			}
			TaggedToken tt = (TaggedToken) t;
			TaggedToken newTT = new TaggedToken(tt.getText(),
					shortToken.getEndOffset(), shortToken.getEndOffset(),
					shortToken.getIndex(), tt.getPOS(), tt.getNER());
			newTT.setLocalIndex(shortToken.getLocalIndex());
			newTokens.add(newTT);
		}

		shortSpan.setTokens(newTokens);
	}

	/**
	 * Builds a new mention for each sentence token that has no matching interval in offsets and
	 * equals a known last name. Each new mention gets the source's surface form, surface ids and
	 * counts, and tokens built as in expandLastname, but anchored at the token's own offsets.
	 */
	private ArrayList<Mention> recoverLastname(ArrayList<TokenSpan> sentences,
			MentionExtractor.IntegerPair[] offsets) {
		ArrayList<Mention> mentions = new ArrayList<Mention>();
		
		for (TokenSpan sentence : sentences) {
			for (Token t : sentence.getTokens()) {
				if (findOverlap(offsets, t) == null
						&& lastnameMap.containsKey(t.getText())) {
					ArticleMention sourceAM = lastnameMap.get(t.getText());
					ArticleMention newAM = new ArticleMention(
							sourceAM.getSurfaceForm(), t.getStartOffset(),
							t.getEndOffset());
					MentionTokenSpan sourceSpan = sourceAM.getSourceSpan();
					MentionTokenSpan newSpan = new MentionTokenSpan(
							t.getStartOffset(), t.getEndOffset(), null, 1,
							sourceSpan.getSurfaceIds(),
							sourceSpan.getNumCandidates(),
							sourceSpan.getNumLinks());
					List<Token> sourceTokens = sourceSpan.getTokens();
					ArrayList<Token> newTokens = new ArrayList<Token>();
					for (Token sT : sourceTokens) {
						if(sT.getText().equals(t.getText())) {
							break;
						}
						TaggedToken tt = (TaggedToken) sT;
						// Prefix copies are zero-width at the token's start and share its index,
						// so the new span covers only the token's characters.
						TaggedToken newTT = new TaggedToken(tt.getText(), 
								t.getStartOffset(),
								t.getStartOffset(), t.getIndex(), tt.getPOS(), 
								tt.getNER());
						newTT.setLocalIndex(t.getLocalIndex());
						newTokens.add(newTT);
					}
					newTokens.add(t);
					newSpan.setTokens(newTokens);
					
					newAM.setSourceSpan(newSpan);
					mentions.add(newAM);
				}
			}
		}
		return mentions;
	}

	/**
	 * Returns the unit's mention intervals sorted by IntegerPair's natural ordering, which
	 * findOverlap needs for its binary search; a null list yields null.
	 */
	private MentionExtractor.IntegerPair[] getSortedIntervalPairs(
			ArrayList<Mention> mentions) {
		if(mentions == null) {
			return null;
		} else {
			MentionExtractor.IntegerPair[] offsetIntervals = new MentionExtractor.IntegerPair[mentions
					.size()];
			int i = 0;
			for (Mention m : mentions) {
				offsetIntervals[i] = new MentionExtractor.IntegerPair(
						m.getStartOffset(), m.getEndOffset());
				i++;
			}
			Arrays.sort(offsetIntervals);
			return offsetIntervals;
		}
	}

	private MentionExtractor.IntegerPair findOverlap(
			MentionExtractor.IntegerPair[] sortedIntervals, Token t) {
		MentionExtractor.IntegerPair interval = 
				new MentionExtractor.IntegerPair(
				t.getStartOffset(), t.getEndOffset());
		// binarySearch returns a non-negative index only when some interval compares equal to the
		// token's (start, end) pair under IntegerPair.compareTo; otherwise the result is negative
		// and null is returned.
		int result = Arrays.binarySearch(sortedIntervals, interval);
		if (result < 0) {
			return null;
		} else {
			return sortedIntervals[result];
		}
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		return true;
	}

	@Override
	public int getThreadId() {
		return this.threadId;
	}

	@Override
	public void setThreadId(int id) {
		this.threadId = id;
	}
}
