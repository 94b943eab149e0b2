/*
 * A mention from a Wikipedia article that may carry up to three origins: a MentionDoc, a WikiLink
 * or a token span. getSignature and getSource each pick from these in a fixed order, so which
 * fields are set decides their output.
 */
package edu.melvatix.websail.el.models.mention;

import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.models.MentionTokenSpan;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;

/**
 * This mention instance comes from a wikipedia article.
 *
 */
public class ArticleMention extends Mention {
	
	private MentionDoc sourceMention; // the mention where this span comes from.
	private WikiLink sourceLink;
	private MentionTokenSpan sourceSpan;
	private int sourceArticleId;
	
	public ArticleMention(String surfaceForm, int startOffset, int endOffset) {
		super(surfaceForm, startOffset, endOffset);
	}
	
	public ArticleMention(String surfaceForm, int startOffset, int endOffset, WikiTitle gold) {
		super(surfaceForm, startOffset, endOffset, gold);
	}

	public MentionDoc getSourceMention() {
		return sourceMention;
	}

	public void setSourceMention(MentionDoc sourceMention) {
		this.sourceMention = sourceMention;
	}

	public WikiLink getSourceLink() {
		return sourceLink;
	}

	public void setSourceLink(WikiLink sourceLink) {
		this.sourceLink = sourceLink;
	}

	public MentionTokenSpan getSourceSpan() {
		return sourceSpan;
	}

	public void setSourceSpan(MentionTokenSpan sourceSpan) {
		this.sourceSpan = sourceSpan;
	}

	@Override
	public String getSignature() {
		// With a MentionDoc the key identifies the mention; otherwise offsets are used, e.g.
		// "Paris" at 3 to 8 gives "Paris", a tab, then "[3:8]".
		if (sourceMention != null) {
			return this.getSurfaceForm() + "\t" + sourceMention.getKey();
		} else {
			return this.getSurfaceForm() + "\t[" + this.getStartOffset() + ":"
					+ this.getEndOffset() + "]";
		}
	}

	@Override
	public String getSource() {
		
		// Checked in order MentionDoc, then WikiLink target id, then token span; if all three are
		// null the last call throws NullPointerException.
		if (sourceMention != null)
			return this.getSourceMention().getArticle().getSourceId();
		if (getSourceLink() != null)
			return this.getSourceLink().getTarget().getId() + "";
		return this.getSourceSpan().getSource();
	}
	
    /**
     * Stays 0 until set, as no constructor assigns it.
     */
    public void setSourceArticleId(int sourceArticleId) {
        this.sourceArticleId = sourceArticleId;
    }

    public int getSourceArticleId() {
        return sourceArticleId;
    }
	
}
