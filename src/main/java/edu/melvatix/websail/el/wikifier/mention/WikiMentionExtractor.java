package edu.melvatix.websail.el.wikifier.mention;

import edu.melvatix.websail.el.models.mention.Mention;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Mention extraction for a wiki article: the article's own links are kept as mentions (with their
 * gold titles), and the given extractor adds the mentions it finds outside of those links.
 */
public class WikiMentionExtractor {

	private MentionExtractor me;

	public WikiMentionExtractor(MentionExtractor me) {
		this.me = me;
	}

	/**
	 * The links plus the extracted mentions that overlap no link, ordered by start offset (then
	 * end offset).
	 */
	public ArrayList<Mention> extractWikiMention(String text, ArrayList<Mention> links) throws Exception {
		ArrayList<Mention> existing = links == null ? new ArrayList<Mention>() : links;
		ArrayList<Mention> mentions = new ArrayList<Mention>(existing);
		ArrayList<Mention> found;
		// The extractor keeps the links as state, so one extractor serves one text at a time.
		synchronized (me) {
			me.setExistingMentions(existing);
			try {
				found = me.extractMention(text);
			} finally {
				me.setExistingMentions(null);
			}
		}
		MentionExtractor.IntegerPair[] linkIntervals = new MentionExtractor.IntegerPair[existing.size()];
		for (int i = 0; i < linkIntervals.length; i++) {
			linkIntervals[i] = new MentionExtractor.IntegerPair(existing.get(i).getStartOffset(),
					existing.get(i).getEndOffset());
		}
		for (Mention m : found) {
			boolean overlap = false;
			for (MentionExtractor.IntegerPair link : linkIntervals) {
				if (link.compareTo(new MentionExtractor.IntegerPair(m.getStartOffset(), m.getEndOffset())) == 0) {
					overlap = true;
					break;
				}
			}
			if (!overlap) {
				mentions.add(m);
			}
		}
		Collections.sort(mentions, new Comparator<Mention>() {
			@Override
			public int compare(Mention a, Mention b) {
				if (a.getStartOffset() != b.getStartOffset()) {
					return Integer.compare(a.getStartOffset(), b.getStartOffset());
				}
				return Integer.compare(a.getEndOffset(), b.getEndOffset());
			}
		});
		return mentions;
	}

	public MentionExtractor getMentionExtractor() {
		return me;
	}
}
