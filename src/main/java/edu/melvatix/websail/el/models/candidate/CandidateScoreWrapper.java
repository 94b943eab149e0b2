package edu.melvatix.websail.el.models.candidate;

/**
 * A candidate with the scores an inference engine gave it: the winning score that ranks it and
 * the raw score of the model.
 */
public class CandidateScoreWrapper {
	private Double winningScore;
	private Double score;
	private Candidate candidate;

	/**
	 * The score also serves as the winning score.
	 */
	public CandidateScoreWrapper(double score, Candidate candidate) {
		this(score, score, candidate);
	}

	public CandidateScoreWrapper(double winningScore, double score, Candidate candidate) {
		this.winningScore = winningScore;
		this.score = score;
		this.candidate = candidate;
	}

	public Double getWinningScore() {
		return winningScore;
	}

	public void setWinningScore(Double winningScore) {
		this.winningScore = winningScore;
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public Candidate getCandidate() {
		return candidate;
	}

	public void setCandidate(Candidate candidate) {
		this.candidate = candidate;
	}

	@Override
	public String toString() {
		return candidate + ":" + winningScore + "/" + score;
	}
}
