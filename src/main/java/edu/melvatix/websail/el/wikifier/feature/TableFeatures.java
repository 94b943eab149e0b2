package edu.melvatix.websail.el.wikifier.feature;

/**
 * Holds table-based features extracted for a candidate.
 */
class TableFeatures {

	/**
	 * Only this field is set explicitly. The other fields start at 0.0 or false until set.
	 */
	boolean surfaceAmbiguousInCol = false;
	/**
	 * These fields are package-private, so code in this package can bypass the setters. No range
	 * is enforced for any score.
	 */
	double surfaceSourceCellOverlap;
	double surfaceTargetCellOverlap;
	double colHeadersProb;
	double textSimilarityScore;
	double entitySimilarityScore;
	boolean isTargetSurfaceNer;
	/**
	 * This is the only private field, so it can be reached only through its accessors.
	 */
	private boolean sourceTargetTextSame;

	/**
	 * Whether the surface form of the mention is ambiguous within its column.
	 */
	public boolean isSurfaceAmbiguousInCol() {
		return surfaceAmbiguousInCol;
	}

	public void setSurfaceAmbiguousInCol(boolean surfaceAmbiguousInCol) {
		this.surfaceAmbiguousInCol = surfaceAmbiguousInCol;
	}

	/**
	 * Overlap between the mention's surface form and the source cell.
	 */
	public double getSurfaceSourceCellOverlap() {
		return surfaceSourceCellOverlap;
	}

	public void setSurfaceSourceCellOverlap(double surfaceSourceCellOverlap) {
		this.surfaceSourceCellOverlap = surfaceSourceCellOverlap;
	}

	/**
	 * Overlap between the mention's surface form and the target cell.
	 */
	public double getSurfaceTargetCellOverlap() {
		return surfaceTargetCellOverlap;
	}

	public void setSurfaceTargetCellOverlap(double surfaceTargetCellOverlap) {
		this.surfaceTargetCellOverlap = surfaceTargetCellOverlap;
	}

	/**
	 * Probability derived from the column header of the current mention.
	 */
	public double getColHeadersProb() {
		return colHeadersProb;
	}

	public void setColHeadersProb(double colHeadersProb) {
		this.colHeadersProb = colHeadersProb;
	}

	/**
	 * Text similarity score of the candidate.
	 */
	public double getTextSimilarityScore() {
		return textSimilarityScore;
	}

	public void setTextSimilarityScore(double textSimilarityScore) {
		this.textSimilarityScore = textSimilarityScore;
	}

	/**
	 * Entity similarity score of the candidate.
	 */
	public double getEntitySimilarityScore() {
		return entitySimilarityScore;
	}

	public void setEntitySimilarityScore(double entitySimilarityScore) {
		this.entitySimilarityScore = entitySimilarityScore;
	}

	public void setIsTargetSurfaceNer(boolean isTargetSurfaceNer) {
		this.isTargetSurfaceNer = isTargetSurfaceNer;
	}

	public boolean isTargetSurfaceNer() {
		return isTargetSurfaceNer;
	}

	public void setSourceTargetTextSame(boolean sourceTargetTextSame) {
		this.sourceTargetTextSame = sourceTargetTextSame;
	}
	
	public boolean isSourceTargetTextSame() {
		return sourceTargetTextSame;
	}
}
