package edu.melvatix.websail.el.models.candidate;

import java.util.Comparator;

/**
 * Orders candidates best first: by descending winning score, then by descending score.
 */
public class CandidateScoreComparator implements Comparator<CandidateScoreWrapper> {

	@Override
	public int compare(CandidateScoreWrapper o1, CandidateScoreWrapper o2) {
		int result = o2.getWinningScore().compareTo(o1.getWinningScore());
		if (result != 0) return result;
		return o2.getScore().compareTo(o1.getScore());
	}

}
