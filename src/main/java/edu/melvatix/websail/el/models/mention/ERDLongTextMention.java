/*
 * A mention in a long text that carries its source id, byte offsets next to the character offsets,
 * and two scores. The short constructor fills character offsets and scores with -1, and both
 * signature and source come from the source id alone.
 */
package edu.melvatix.websail.el.models.mention;

/**
 * Mention with a source id, byte offsets and two scores.
 * 
 * 
 */
public class ERDLongTextMention extends Mention {

    private String sourceId;
    private int startByteOffset;
    private int endByteOffset;
    private double score1, score2;

    public ERDLongTextMention(String surfaceForm, int startOffset, int endOffset, String sourceId, int startByteOffset, int endByteOffset,
            double score1, double score2) {
        super(surfaceForm, startOffset, endOffset);

        this.sourceId = sourceId;
        this.startByteOffset = startByteOffset;
        this.endByteOffset = endByteOffset;

        this.score1 = score1;
        this.score2 = score2;
    }

    public ERDLongTextMention(String surfaceForm, String sourceId, int startByteOffset, int endByteOffset) {
        // -1 marks character offsets and scores as not given.
        this(surfaceForm, -1, -1, sourceId, startByteOffset, endByteOffset, -1.0, -1.0);
    }

    @Override
    public String getSignature() {
        // Offsets are left out, so two mentions with the same surface form in the same source
        // share a signature.
        return super.getSurfaceForm() + "@" + sourceId;
    }

    @Override
    public String toString() {
        // For example "Paris@doc1 char:[3:8) byte:[5:10)", with each range printed as start
        // inclusive, end exclusive.
        return getSignature() + " char:[" + this.getStartOffset() + ":" + this.getEndOffset() + ")" + " byte:[" + this.getStartByteOffset() + ":"
                + this.getEndByteOffset() + ")";
    }

    @Override
    public String getSource() {
        return sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public int getStartByteOffset() {
        return startByteOffset;
    }

    public int getEndByteOffset() {
        return endByteOffset;
    }

    public double getScore1() {
        return score1;
    }

    public double getScore2() {
        return score2;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setStartByteOffset(int startByteOffset) {
        this.startByteOffset = startByteOffset;
    }

    public void setEndByteOffset(int endByteOffset) {

        this.endByteOffset = endByteOffset;
    }

    public void setScore1(double score1) {
        this.score1 = score1;
    }

    public void setScore2(double score2) {
        this.score2 = score2;
    }

}
