/*
 * Defines the string keys that name mention-level features, each built as a group prefix, a dot
 * and a feature suffix. Each group has its own prefix constant, and every feature constant in that
 * group is derived from it by string concatenation. The class holds no state and no methods, so
 * callers only read these keys.
 */
package edu.melvatix.websail.el.wikifier.feature.constant;

/**
 * All fields are compile-time constant expressions, so other classes get the literal values copied
 * in when they are built; after editing a value here, rebuild every user of it.
 */
public class MentionFeatureName {
  /**
   * Renaming this prefix renames all seven ngram keys below, for example NGRAM_CORPUS_PROB becomes
   * the new prefix plus ".corpus_ngram".
   */
  public static final String NGRAM_GROUP = "ngram";
  /**
   * Evaluates to "ngram.corpus_ngram", since the group string and the suffix are joined with no
   * separator other than the suffix's own leading dot.
   */
  public static final String NGRAM_CORPUS_PROB = NGRAM_GROUP + ".corpus_ngram";
  public static final String NGRAM_NORM_CORPUS_PROB = NGRAM_GROUP
          + ".norm_corpus_ngram";
  public static final String NGRAM_LOCAL_PROB = NGRAM_GROUP + ".local_ngram";
  public static final String NGRAM_NORM_LOCAL_PROB = NGRAM_GROUP
          + ".norm_local_ngram";
  public static final String NGRAM_LOCAL_CORPUS_RATIO = NGRAM_GROUP
          + ".local_corpus_ratio";
  public static final String NGRAM_GAP_SCORE = NGRAM_GROUP + ".gap_score";
  
  /**
   * The two keys below evaluate to "common.corpus_value" and "common.corpus_log_value".
   */
  public static final String COMMON_GROUP = "common";
  public static final String COMMON_CORPUS_VALUE = COMMON_GROUP
          + ".corpus_value";
  public static final String COMMON_CORPUS_LOG_VALUE = COMMON_GROUP
          + ".corpus_log_value";
  
  /**
   * The group string here, "paper_loc", differs from the constant's name, so keys such as
   * LOCATION_TITLE evaluate to "paper_loc.title".
   */
  public static final String LOCATION_GROUP = "paper_loc";
  public static final String LOCATION_TITLE = LOCATION_GROUP + ".title";
  public static final String LOCATION_ABSTR = LOCATION_GROUP + ".abstract";
  public static final String LOCATION_INTRO = LOCATION_GROUP + ".intro";
  public static final String LOCATION_BODY = LOCATION_GROUP + ".body";
  public static final String LOCATION_RELATIVE_FIRST_OCC = LOCATION_GROUP
          + ".relative_first_occur";
  
  /**
   * Suffixes in this group use camel case, for example "citation.kpInCitance", unlike the
   * underscore style of the ngram keys.
   */
  public static final String CITATION_GROUP = "citation";
  public static final String CITATION_IN_CITANCE = CITATION_GROUP
          + ".kpInCitance";
  public static final String KP_FROM_CITANCE_PARA = CITATION_GROUP
          + ".kpFromCitancePara";
  
  /**
   * The keys below are "index_stat.idf", "index_stat.log_tf" and "index_stat.tf_idf".
   */
  public static final String INDEX_GROUP = "index_stat";
  public static final String INDEX_IDF = INDEX_GROUP + ".idf";
  public static final String INDEX_LOG_TF = INDEX_GROUP + ".log_tf";
  public static final String INDEX_TF_IDF = INDEX_GROUP + ".tf_idf";
  
  /**
   * Keys in this group follow the string values exactly as written, so the one-token key is
   * "orthogr.1_token" and the five-or-more key is "orthogr.5plus_tokens".
   */
  public static final String ORTHOGR_GROUP = "orthogr";
  public static final String ORTHOGR_DIFF_CASE = ORTHOGR_GROUP + ".diff_case";
  public static final String ORTHOGR_NUM_TOKENS_1 = ORTHOGR_GROUP
          + ".1_token";
  public static final String ORTHOGR_NUM_TOKENS_2 = ORTHOGR_GROUP
          + ".2_tokens";
  public static final String ORTHOGR_NUM_TOKENS_3 = ORTHOGR_GROUP
          + ".3_token";
  public static final String ORTHOGR_NUM_TOKENS_4 = ORTHOGR_GROUP
          + ".4_tokens";
  public static final String ORTHOGR_NUM_TOKENS_5p = ORTHOGR_GROUP
          + ".5plus_tokens";
  
  /**
   * Both keys share the "syntactic." prefix and differ only in the final "_simple" or "_complex"
   * part.
   */
  public static final String SYNTACTIC_GROUP = "syntactic";
  public static final String SYNTACTIC_IS_TECHNICAL_TERM_SIMPLE = SYNTACTIC_GROUP
          + ".is_tech_term_simple";
  public static final String SYNTACTIC_IS_TECHNICAL_TERM_COMPLEX = SYNTACTIC_GROUP
          + ".is_tech_term_complex";
  
  /**
   * The three keys below all begin with "link.".
   */
  public static final String LINK_GROUP = "link";
  public static final String LINK_LOG_COUNT = LINK_GROUP + ".logLinkCount";
  public static final String LINK_COUNT = LINK_GROUP + ".linkCount";
  public static final String LINK_NUM_CANDIDATES = LINK_GROUP
          + ".numCandidates";
  
  /**
   * The four keys below all begin with "surface.", for example "surface.numTokens".
   */
  public static final String SURFACE_GROUP = "surface";
  public static final String SURFACE_NUM_TOKEN = SURFACE_GROUP
          + ".numTokens";
  public static final String SURFACE_START_SENTENCE = SURFACE_GROUP
          + ".startSentence";
  public static final String SURFACE_LOG_NGRAM_PROB = SURFACE_GROUP
          + ".logNgramProb";
  public static final String SURFACE_FREEBASE_SURFACE = SURFACE_GROUP
          + ".freebaseSurface";
  
  /**
   * The key names end in "Importance" while their values end in "ScoreToFirstRank" and
   * "ScoreToFreebase", so match on the value, not the name.
   */
  public static final String CC_GROUP = "cc";
  public static final String CC_SURFACE_LINK_SCORE = CC_GROUP
          + ".surfaceLinkScore";
  public static final String CC_SURFACE_SPECIFIC = CC_GROUP
          + ".surfaceSpecific";
  public static final String CC_SURFACE_FIRSTRANK_IMPORTANCE = CC_GROUP
          + ".surfaceScoreToFirstRank";
  public static final String CC_SURFACE_FIRST_FREEBASE_IMPORTANCE = CC_GROUP
          + ".surfaceScoreToFreebase";
  
  /**
   * Every key in this group begins with "ranker.firstFreebase".
   */
  public static final String RANKER_GROUP = "ranker";
  public static final String RANKER_FIRST_FREEBASE_RANK = RANKER_GROUP
          + ".firstFreebaseRank";
  public static final String RANKER_FIRST_FREEBASE_SURFACE_MATCH = RANKER_GROUP
          + ".firstFreebaseSurfaceMatch";
  public static final String RANKER_FIRST_FREEBASE_SURFACE_SOFTMATCH  = RANKER_GROUP
          + ".firstFreebaseSurfaceSoftMatch";
  public static final String RANKER_FIRST_FREEBASE_INC_PR  = RANKER_GROUP
          + ".firstFreebaseInCPr";
  public static final String RANKER_FIRST_FREEBASE_TOP = RANKER_GROUP
          + ".firstFreebaseTopRank";
  public static final String RANKER_FIRST_FREEBASE_SCOREDIFF = RANKER_GROUP
          + ".firstFreebaseScoreDiffFromTop";
  
  /**
   * The last group's keys begin with "kpeDict.", for example "kpeDict.existInDict".
   */
  public static final String KPE_DICT_GROUP = "kpeDict";
  public static final String KPE_DICT_IN_PATTERN_DICT = KPE_DICT_GROUP
          + ".inPatternDict";
  public static final String KPE_DICT_PREFIX_PATTERN_DICT = KPE_DICT_GROUP
          + ".patternDictPrefix";
  public static final String KPE_DICT_IN_KPE_DICT = KPE_DICT_GROUP
          + ".existInKPEDict";
  public static final String KPE_DICT_IN_ANY_DICT = KPE_DICT_GROUP
          + ".existInDict";
  
}
