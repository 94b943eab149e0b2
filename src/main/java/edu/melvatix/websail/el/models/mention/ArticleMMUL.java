/*
 * A mention span taken from another mention, which it keeps so it can report that mention's source
 * as its own.
 */
package edu.melvatix.websail.el.models.mention;

import edu.melvatix.websail.el.models.WikiTitle;

public class ArticleMMUL extends Mention {

    private Mention sourceMention; // the mention where this span comes from.
    
    public ArticleMMUL(String surfaceForm, int startOffset, int endOffset, Mention sourceMention) {
        super(surfaceForm, startOffset, endOffset);
        this.sourceMention = sourceMention;
    }
    
    public ArticleMMUL(String surfaceForm, int startOffset, int endOffset, Mention sourceMention, WikiTitle goldAnnotation) {
        super(surfaceForm, startOffset, endOffset, goldAnnotation);
        this.sourceMention = sourceMention;
    }

    public Mention getSourceMention() {
        return sourceMention;
    }

    public void setSourceMention(Mention sourceMention) {
        this.sourceMention = sourceMention;
    }
    
    
    /**
     * Built only from surface form and offsets; for example "Paris", 3, 8 gives "Paris_3_8".
     */
    @Override
    public String getSignature() {
        return this.getSurfaceForm() + "_" + this.getStartOffset() + "_" + this.getEndOffset();
    }

    /**
     * Needs sourceMention to be set, since with null this throws NullPointerException.
     */
    @Override
    public String getSource() {
        return this.sourceMention.getSource();
    }
}
