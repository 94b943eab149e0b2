package edu.melvatix.websail.el.pipeline.model.buck;

import edu.melvatix.websail.el.adapter.sr.RefConceptHelper;
import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.SurfaceLinkResult;
import edu.melvatix.websail.el.models.result.WikifyLinkResult;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The keys of a BuckUnit. Each nested class names one slot, and its type argument is the type of
 * the value held there, so unit.get(MentionsBUT.class) is an ArrayList of Mention.
 */
public final class BuckUnitTypes {

	private BuckUnitTypes() {
	}

	/** Marker of a unit type whose value is a VALUE. */
	public interface BuckUnitType<VALUE> {
	}

	/** Text of the unit. */
	public static final class TextBUT implements BuckUnitType<String> {
	}

	/** Offset of the unit's text in the whole document. */
	public static final class TextBeginOffsetBUT implements BuckUnitType<Integer> {
	}

	/** End offset of the unit's text in the whole document. */
	public static final class TextEndOffsetBUT implements BuckUnitType<Integer> {
	}

	/** Sentences of the unit's text. */
	public static final class SentencesBUT implements BuckUnitType<ArrayList<TokenSpan>> {
	}

	/** Mentions to wikify. */
	public static final class MentionsBUT implements BuckUnitType<ArrayList<Mention>> {
	}

	/** Mentions already linked in the source (e.g. the links of a wiki article). */
	public static final class ExistingMentionsBUT implements BuckUnitType<ArrayList<Mention>> {
	}

	/** Gold annotations of the unit. */
	public static final class GoldAnnotationMentionsBUT implements BuckUnitType<ArrayList<Mention>> {
	}

	/** Ranked candidates of each mention. */
	public static final class RankCandidateMentionsBUT implements BuckUnitType<ArrayList<WikifyRankResult>> {
	}

	/** Link decisions of each ranked mention. */
	public static final class LinkMentionsBUT implements BuckUnitType<ArrayList<WikifyLinkResult>> {
	}

	/** Link decisions of each surface. */
	public static final class LinkSurfacesBUT implements BuckUnitType<ArrayList<SurfaceLinkResult>> {
	}

	/** Concepts referred to by the document, for relatedness features. */
	public static final class RefConceptHelperBUT implements BuckUnitType<RefConceptHelper> {
	}

	/** Location of the unit in a paper (TITLE, ABSTRACT, INTRODUCTION, BODY...). */
	public static final class LocationTypeBUT implements BuckUnitType<String> {
	}

	/** Short-text problem of an ERD query. */
	public static final class ERDShortTextProblemBUT implements BuckUnitType<ERDShortTextProblem> {
	}

	/** Table of the unit. */
	public static final class WikiTableBUT implements BuckUnitType<WikiTable> {
	}

	/** Table mentions of the unit. */
	public static final class TableMentionsBUT implements BuckUnitType<ArrayList<TableMention>> {
	}

	/** Per mention, the titles chosen in past annotation iterations. */
	public static final class TableMentionAnnotationHistoryBUT implements BuckUnitType<ArrayList<ArrayList<Integer>>> {
	}

	/** Whether the current iteration of the collective annotation is the last one. */
	public static final class LastGibbsIterBoolean implements BuckUnitType<Boolean> {
	}

	/** Bucks made by a step, to be run by a later pipeline. */
	public static final class BuckListBUT implements BuckUnitType<List<Buck>> {
	}
}
