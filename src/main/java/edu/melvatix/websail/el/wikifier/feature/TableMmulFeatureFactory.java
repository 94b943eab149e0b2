/*
 * Turns table link-candidate mentions (MMULMention) into Weka feature vectors labelled isCorrect,
 * for a classifier that judges whether a candidate link in a table cell is right. The constructor
 * loads the feature switches and the normalizer config, then builds one empty Instances schema for
 * column, row or combined mentions, chosen by the prefix of the TableMmulType name. Each
 * conversion computes page features from the source article's internal links and relatedness
 * scores, and table features from the stored table, context sketches, header co-occurrence and
 * noun phrases, then writes only the enabled ones into the shared schema. The adapters, the
 * analyzer and the title-to-id map (loadWikiPgMap) are dereferenced directly by the feature code,
 * so they must be set before the first conversion.
 */
package edu.melvatix.websail.el.wikifier.feature;

import edu.melvatix.websail.el.adapter.dbpOntology.DbpOntologyAdapter;
import edu.melvatix.websail.el.adapter.sr.WikiSRAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.WikiExtractedPageAdapter;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.mention.MMULMention;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableMmulType;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.syntax.StanfordSyntacticAnalyzer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wikiparser.parsers.model.WikiExtractedPage;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiPageLocationType;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Properties;

import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

public class TableMmulFeatureFactory {
  /**
   * Boolean switches keyed like "all.sr" or "row.textContext". isEnabled reads them both when the
   * schema is built and when an instance is filled, so the two agree on which attributes exist as
   * long as this object is not changed in between.
   */
  Properties featureConfig = new Properties();
  /**
   * Loaded from a fixed relative path, so the working directory must contain
   * config/normalizer.config; only pgTitleidFile is read from it here.
   */
  Properties mmulConfig = new Properties();
  /**
   * Name of the nominal class attribute that every schema appends last, with the values "false"
   * and "true" in that order.
   */
  private String classLabel = "isCorrect";
  /**
   * Empty schema built by initFeatureConfig. Created instances point to it so that attribute names
   * and nominal strings resolve, but no code here adds rows to it.
   */
  Instances data;
  WikiSRAdapter wikiSRAdapter;
  TableAdapter tableMongoAdapter;
  DbpOntologyAdapter ontologyAdapter;
  WikiExtractedPageAdapter pageAdapter;
  TableMmulType type;
  /**
   * Maps page titles to page ids. It is filled by loadWikiPgMap and is needed by getPageFeatures.
   */
  HashMap<String, Integer> wikiPageIdMap;
  /**
   * Header co-occurrence probabilities keyed first by the lexically smaller header, then by the
   * larger one; getTableFeatures sorts each header pair before looking it up.
   */
  HashMap<String, HashMap<String, Double>> cooccurrenceProb;
  /**
   * textSketchManager sketches both the text and the entity token contexts;
   * tableEntitiesSketchManager is used only to load stored entity sketches.
   */
  SketchSummaryManager textSketchManager;
  SketchSummaryManager tableEntitiesSketchManager;
  StanfordNLPTokenizer tokenizer;
  StanfordSyntacticAnalyzer analyzer;
  /**
   * Lucene's English stop-word set, shared by all instances and handed to the tokenizer as its
   * stop-word list.
   */
  private static CharArraySet stopwords = StopAnalyzer.ENGLISH_STOP_WORDS_SET;
  /**
   * Context keys passed to loadContextSketch to select the stored text-context and entity-context
   * sketches of a candidate page.
   */
  private String tableTextContextLanguage = "enTables";
  private String tableEntityContextLanguage = "enTablesEntities";
  String articleLang;
  CorpusStat textContextStat;
  CorpusStat entityContextStat;

  /**
   * Both config files are read before initFeatureConfig runs, because the schema depends on the
   * switches; a missing file throws IOException, so no factory is created.
   */
  public TableMmulFeatureFactory(String featureConfigFile, TableMmulType type,
      HashMap<String, HashMap<String, Double>> cooccurrenceProb)
      throws IOException {
    try (FileInputStream featureIn = new FileInputStream(featureConfigFile)) {
      this.featureConfig.load(featureIn);
    }
    this.mmulConfig = new Properties();
    try (FileInputStream mmulIn = new FileInputStream(new File(
        "./config/normalizer.config"))) {
      this.mmulConfig.load(mmulIn);
    }
    this.type = type;
    this.cooccurrenceProb = cooccurrenceProb;
    this.textSketchManager = new SketchSummaryManager();
    this.tableEntitiesSketchManager = new SketchSummaryManager();
    this.tokenizer = new StanfordNLPTokenizer();
    this.tokenizer.setToLower(true);
    this.tokenizer.setStopwords(stopwords);
    this.articleLang = "en";
    initFeatureConfig();
  }

  /**
   * Prefix matching lets a *_LABELED type reuse its base schema, e.g. ROW_MMUL_LABELED starts with
   * ROW_MMUL. If no prefix matches, data stays null, and mmulMentionToInstance returns null by the
   * same test.
   */
  private void initFeatureConfig() {
    if (type.toString().startsWith(TableMmulType.COLUMN_MMUL.toString())) {
      initColFeatureConfig();
    } else if (type.toString().startsWith(TableMmulType.ROW_MMUL.toString())) {
      initRowFeatureConfig();
    } else if (type.toString().startsWith(TableMmulType.ALL.toString())) {
      initAllMmulFeatureConfig();
    }
  }

  /**
   * Builds the combined schema. Each enabled switch adds one attribute named after its key,
   * numeric unless it is given a nominal value list. The class attribute comes last, so
   * setClassIndex(numAttributes - 1) points at it, and attribute order follows this code rather
   * than the config file.
   */
  private void initAllMmulFeatureConfig() {
    FastVector features = new FastVector();
    if (isEnabled("all.sr")) {
      features.addElement(new Attribute("all.sr"));
    }
    if (isEnabled("all.pageContainsLink")) {
      // The values are declared as "false" then "true" so that String.valueOf(boolean) at fill
      // time matches one of them exactly.
      FastVector classLabels = new FastVector();
      classLabels.addElement(String.valueOf(false));
      classLabels.addElement(String.valueOf(true));
      features.addElement(new Attribute("all.pageContainsLink", classLabels));
    }
    if (isEnabled("all.rowOrCol")) {
      FastVector classLabels = new FastVector();
      // The values are the enum names, matching what setRowOrCol writes.
      classLabels.addElement(TableMmulType.COLUMN_MMUL.toString());
      classLabels.addElement(TableMmulType.ROW_MMUL.toString());
      features.addElement(new Attribute("all.rowOrCol", classLabels));
    }
    if (isEnabled("all.surfaceSourceCellPerc")) {
      features.addElement(new Attribute("all.surfaceSourceCellPerc"));
    }
    if (isEnabled("all.surfaceTargetCellPerc")) {
      features.addElement(new Attribute("all.surfaceTargetCellPerc"));
    }
    if (isEnabled("all.sourceTargetTextSame")) {
      FastVector classLabels = new FastVector();
      classLabels.addElement(String.valueOf(false));
      classLabels.addElement(String.valueOf(true));
      features.addElement(new Attribute("all.sourceTargetTextSame",
          classLabels));
    }
    if (isEnabled("all.colHeaderMatch")) {
      features.addElement(new Attribute("all.colHeaderMatch"));
    }
    if (isEnabled("all.textContext")) {
      features.addElement(new Attribute("all.textContext"));
    }
    if (isEnabled("all.entityContext")) {
      features.addElement(new Attribute("all.entityContext"));
    }
    if (isEnabled("all.exactNer")) {
      FastVector classLabels = new FastVector();
      classLabels.addElement(String.valueOf(false));
      classLabels.addElement(String.valueOf(true));
      features.addElement(new Attribute("all.exactNer", classLabels));
    }

    FastVector classLabels = new FastVector();
    classLabels.addElement(String.valueOf(false));
    classLabels.addElement(String.valueOf(true));

    Attribute classAttr = new Attribute(this.classLabel, classLabels);
    classAttr.weight();
    features.addElement(classAttr);
    // Capacity 0: the schema only defines the columns.
    this.data = new Instances("mmulClassifier", features, 0);
    this.data.setClassIndex(this.data.numAttributes() - 1);
  }

  /**
   * Row schema. The SR and page-link attributes are named "sr", "pageContainsLink" and
   * "surfaceAmbiguousInPage", without the "row." prefix their switches use.
   * rowMmulMentionToInstance looks them up under those bare names, so renaming only one side
   * breaks the lookup.
   */
  private void initRowFeatureConfig() {
    FastVector features = new FastVector();
    if (isEnabled("row.sr")) {
      features.addElement(new Attribute("sr"));
    }
    if (isEnabled("row.ontology")) {
      features.addElement(new Attribute("row.ontology"));
    }
    if (isEnabled("row.pageContainsLink")) {
      FastVector classLabels = new FastVector();
      classLabels.addElement(String.valueOf(false));
      classLabels.addElement(String.valueOf(true));
      features.addElement(new Attribute("pageContainsLink", classLabels));
    }
    if (isEnabled("row.surfaceAmbiguousInPage")) {
      FastVector classLabels = new FastVector();
      classLabels.addElement(String.valueOf(false));
      classLabels.addElement(String.valueOf(true));
      features.addElement(new Attribute("surfaceAmbiguousInPage", classLabels));
    }
    if (isEnabled("row.rowOrColMmul")) {
      FastVector classLabels = new FastVector();
      classLabels.addElement(TableMmulType.COLUMN_MMUL.toString());
      classLabels.addElement(TableMmulType.ROW_MMUL.toString());
      features.addElement(new Attribute("row.rowOrColMmul", classLabels));
    }
    if (isEnabled("row.surfaceTargetCellPerc")) {
      features.addElement(new Attribute("row.surfaceTargetCellPerc"));
    }
    if (isEnabled("row.surfaceSourceCellPerc")) {
      features.addElement(new Attribute("row.surfaceSourceCellPerc"));
    }
    if (isEnabled("row.colHeaderProb")) {
      features.addElement(new Attribute("row.colHeaderProb"));
    }
    if (isEnabled("row.textContext")) {
      features.addElement(new Attribute("row.textContext"));
    }
    if (isEnabled("row.entityContext")) {
      features.addElement(new Attribute("row.entityContext"));
    }

    FastVector classLabels = new FastVector();
    classLabels.addElement(String.valueOf(false));
    classLabels.addElement(String.valueOf(true));

    Attribute classAttr = new Attribute(this.classLabel, classLabels);

    features.addElement(classAttr);
    this.data = new Instances("rowMmulClassifier", features, 0);
    this.data.setClassIndex(this.data.numAttributes() - 1);
  }

  /**
   * Column schema. Like the row schema it uses the bare names "sr", "pageContainsLink" and
   * "surfaceAmbiguousInPage"; the two schemas share these names but never coexist in one factory,
   * since the type is fixed at construction.
   */
  private void initColFeatureConfig() {
    FastVector features = new FastVector();
    if (isEnabled("col.sr")) {
      features.addElement(new Attribute("sr"));
    }
    if (isEnabled("col.pageContainsLink")) {
      FastVector classLabels = new FastVector();
      classLabels.addElement(String.valueOf(false));
      classLabels.addElement(String.valueOf(true));
      features.addElement(new Attribute("pageContainsLink", classLabels));
    }
    if (isEnabled("col.surfaceAmbiguousInPage")) {
      FastVector classLabels = new FastVector();
      classLabels.addElement(String.valueOf(false));
      classLabels.addElement(String.valueOf(true));
      features.addElement(new Attribute("surfaceAmbiguousInPage", classLabels));
    }
    if (isEnabled("col.surfaceAmbiguousInColumn")) {
      FastVector classLabels = new FastVector();
      classLabels.addElement(String.valueOf(false));
      classLabels.addElement(String.valueOf(true));
      features.addElement(new Attribute("col.surfaceAmbiguousInColumn",
          classLabels));
    }
    if (isEnabled("col.textContext")) {
      features.addElement(new Attribute("col.textContext"));
    }
    if (isEnabled("col.entityContext")) {
      features.addElement(new Attribute("col.entityContext"));
    }

    FastVector classLabels = new FastVector();
    classLabels.addElement(String.valueOf(false));
    classLabels.addElement(String.valueOf(true));

    Attribute classAttr = new Attribute(this.classLabel, classLabels);

    features.addElement(classAttr);
    this.data = new Instances("colMmulClassifier", features, 0);
    this.data.setClassIndex(this.data.numAttributes() - 1);
  }

  /**
   * A missing key gives null, and Boolean.valueOf(null) is false, so a feature is on only when its
   * value is "true" in any letter case.
   */
  private Boolean isEnabled(String featureName) {
    return Boolean.valueOf(this.featureConfig.getProperty(featureName));
  }

  /**
   * Training overload: isTest is false, so the label, and for the combined schema the weight, is
   * taken from the mention.
   */
  public Instance mmulMentionToInstance(MMULMention mention) throws IOException,
      ClassNotFoundException {
    return mmulMentionToInstance(mention, false);

  }

  /**
   * Sets the row-or-column attribute from the MMUL's type. Labeled types fold into the two declared
   * nominal values; any other type leaves the attribute unset.
   */
  private void setRowOrCol(Instance instance, Attribute attribute, MMULMention mention) {
    switch (mention.getMmulDoc().getType()) {
      case ROW_MMUL:
      case ROW_MMUL_LABELED:
        instance.setValue(attribute, String.valueOf(TableMmulType.ROW_MMUL));
        break;
      case COLUMN_MMUL:
      case COLUMN_MMUL_LABELED:
        instance.setValue(attribute, String.valueOf(TableMmulType.COLUMN_MMUL));
        break;
    }
  }

  /**
   * Dispatch matches the type name by prefix, as the schema setup does, so a *_LABELED value uses
   * its base schema. Any other type returns null.
   */
  public Instance mmulMentionToInstance(MMULMention mention, Boolean isTest)
      throws IOException, ClassNotFoundException {
    if (this.type.toString().startsWith(TableMmulType.COLUMN_MMUL.toString())) {
      return colMmulMentionToInstance(mention, isTest);
    } else if (this.type.toString().startsWith(TableMmulType.ROW_MMUL.toString())) {
      return rowMmulMentionToInstance(mention, isTest);
    } else if (this.type.toString().startsWith(TableMmulType.ALL.toString())) {
      return allMmulMentionToInstance(mention, isTest);
    }
    return null;
  }

  /**
   * Page and table features are computed in full before filling, even for disabled switches, so
   * every conversion hits the page, SR and table sources whatever the config says.
   */
  private Instance allMmulMentionToInstance(MMULMention mention, Boolean isTest)
      throws IOException, ClassNotFoundException {
    // The instance is sized from the schema and attached to it so that instanceDs.attribute(name)
    // resolves names and nominal strings map to their indices.
    Instance instance = new Instance(this.data.numAttributes());
    instance.setDataset(this.data);
    Instances instanceDs = instance.dataset();
    instance.setDataset(this.data);

    // First compute page features
    PageFeatures p = getPageFeatures(mention);
    // Second compute table features
    TableFeatures tf = getTableFeatures(mention);

    // /// after computing all features, assign scores to schema

    // sr
    if (isEnabled("all.sr")) {
      Double sr = p.getAvgSr();
      if (sr == null) {
        instance.isMissing(instanceDs.attribute("all.sr"));
      } else {
        instance.setValue(instanceDs.attribute("all.sr"), sr);
      }
    }

    // pageContainsExactLink
    if (isEnabled("all.pageContainsLink")) {
      instance.setValue(instanceDs.attribute("all.pageContainsLink"),
          String.valueOf(p.isPageContainsExactLink()));
    }

    // Surface Percentage of Source Cell
    if (isEnabled("all.surfaceSourceCellPerc")) {
      instance.setValue(instanceDs.attribute("all.surfaceSourceCellPerc"),
          tf.getSurfaceSourceCellOverlap());
    }

    // surfacePercentage of Target Cell
    if (isEnabled("all.surfaceTargetCellPerc")) {
      instance.setValue(instanceDs.attribute("all.surfaceTargetCellPerc"),
          tf.getSurfaceTargetCellOverlap());
    }

    // text Context
    if (isEnabled("all.textContext")) {
      // getTableFeatures stores -1 when no context sketch is stored for the candidate; this schema
      // turns that into a missing value rather than a score.
      if (tf.getTextSimilarityScore() == -1) {
        instance.setMissing(instanceDs.attribute("all.textContext"));
      } else {
        instance.setValue(instanceDs.attribute("all.textContext"),
            tf.getTextSimilarityScore());

      }
    }

    // entity Context
    if (isEnabled("all.entityContext")) {
      if (tf.getEntitySimilarityScore() == -1) {
        instance.setMissing(instanceDs.attribute("all.entityContext"));
      } else {
        instance.setValue(instanceDs.attribute("all.entityContext"),
            tf.getEntitySimilarityScore());
      }
    }

    // Is Source and target text same
    if (isEnabled("all.sourceTargetTextSame")) {
      instance.setValue(instanceDs.attribute("all.sourceTargetTextSame"),
          String.valueOf(tf.isSourceTargetTextSame()));
    }

    // Col Headers Match
    if (isEnabled("all.colHeaderMatch")) {
      // colHeaderProb is -1 when the table has no header rows or the pair is unknown, and it is
      // written here as -1, not as missing.
      instance.setValue(instanceDs.attribute("all.colHeaderMatch"),
          tf.getColHeadersProb());
    }

    // rowOrColMmul
    if (isEnabled("all.rowOrCol")) {
      setRowOrCol(instance, instanceDs.attribute("all.rowOrCol"), mention);
    }

    // exact Ner
    if (isEnabled("all.exactNer")) {
      instance.setValue(instanceDs.attribute("all.exactNer"),
          String.valueOf(tf.isTargetSurfaceNer()));
    }

    // Test instances keep the class missing. In training a wrong candidate weighs three times a
    // right one; e.g. 30 wrong and 90 right rows carry equal total weight, 90 against 90.
    if (!isTest) {
      instance.setValue(instanceDs.attribute(this.classLabel),
          String.valueOf(mention.getMmulDoc().getIsCorrect()));
      if (mention.getMmulDoc().getIsCorrect()) {
        instance.setWeight(1);
      } else {
        instance.setWeight(3);
      }
    }
    return instance;
  }

  /**
   * Column conversion: the context scores are written as computed, so a -1 "no sketch" value
   * reaches the classifier as a number.
   */
  private Instance colMmulMentionToInstance(MMULMention mention, Boolean isTest)
      throws IOException, ClassNotFoundException {
    Instance instance = new Instance(this.data.numAttributes());
    instance.setDataset(this.data);
    Instances instanceDs = instance.dataset();
    instance.setDataset(this.data);

    // First compute page features
    PageFeatures p = getPageFeatures(mention);
    // Second compute table features
    TableFeatures tf = getTableFeatures(mention);

    // /// after computing all features, assign scores to schema
    if (isEnabled("col.sr")) {
      Double sr = p.getAvgSr();
      if (sr == null) {
        instance.isMissing(instanceDs.attribute("sr"));
      } else {
        instance.setValue(instanceDs.attribute("sr"), sr);
      }
    }
    if (isEnabled("col.pageContainsLink")) {
      instance.setValue(instanceDs.attribute("pageContainsLink"),
          String.valueOf(p.isPageContainsExactLink()));
    }
    if (isEnabled("col.surfaceAmbiguousInPage")) {
      instance.setValue(instanceDs.attribute("surfaceAmbiguousInPage"),
          String.valueOf(p.isLinkAmbiguous()));
    }
    if (isEnabled("col.surfaceAmbiguousInColumn")) {
      instance.setValue(instanceDs.attribute("col.surfaceAmbiguousInColumn"),
          String.valueOf(tf.isSurfaceAmbiguousInCol()));
    }
    if (isEnabled("col.textContext")) {
      instance.setValue(instanceDs.attribute("col.textContext"),
          tf.getTextSimilarityScore());
    }
    if (isEnabled("col.entityContext")) {
      instance.setValue(instanceDs.attribute("col.entityContext"),
          tf.getEntitySimilarityScore());
    }

    if (!isTest) {
      instance.setValue(instanceDs.attribute(this.classLabel),
          String.valueOf(mention.getMmulDoc().getIsCorrect()));
    }
    // The weight is set for test instances too, so getIsCorrect is read even when isTest is true;
    // a wrong candidate weighs 1000 times a right one, 100 against 0.1.
    if (mention.getMmulDoc().getIsCorrect()) {
      instance.setWeight(0.1);
    } else {
      instance.setWeight(100);
    }

    return instance;
  }

  /**
   * Row conversion is the only one that uses the ontology feature. It sets no weight, so its
   * instances keep Weka's default weight of 1.
   */
  private Instance rowMmulMentionToInstance(MMULMention mention, Boolean isTest)
      throws IOException, ClassNotFoundException {
    Instance instance = new Instance(this.data.numAttributes());
    instance.setDataset(this.data);
    Instances instanceDs = instance.dataset();
    instance.setDataset(this.data);

    // First compute page features
    PageFeatures p = getPageFeatures(mention);
    // Second compute table features
    TableFeatures tf = getTableFeatures(mention);

    // /// after computing all features, assign scores to schema
    if (isEnabled("row.sr")) {
      Double sr = p.getAvgSr();
      if (sr == null) {
        instance.isMissing(instanceDs.attribute("sr"));
      } else {
        instance.setValue(instanceDs.attribute("sr"), sr);
      }
    }
    if (isEnabled("row.ontology")) {
      // null means no usable ontology evidence: either the candidate has no paths or every other
      // row scored 0.
      Double jaccard = getPathsJaccardCoefficients(mention);
      if (jaccard == null) {
        instance.isMissing(instanceDs.attribute("row.ontology"));
      } else {
        instance.setValue(instanceDs.attribute("row.ontology"), jaccard);
      }
    }
    if (isEnabled("row.pageContainsLink")) {
      instance.setValue(instanceDs.attribute("pageContainsLink"),
          String.valueOf(p.isPageContainsExactLink()));
    }
    if (isEnabled("row.surfaceAmbiguousInPage")) {
      instance.setValue(instanceDs.attribute("surfaceAmbiguousInPage"),
          String.valueOf(p.isLinkAmbiguous()));
    }
    if (isEnabled("row.rowOrColMmul")) {
      setRowOrCol(instance, instanceDs.attribute("row.rowOrColMmul"), mention);
    }
    if (isEnabled("row.surfaceSourceCellPerc")) {
      instance.setValue(instanceDs.attribute("row.surfaceSourceCellPerc"),
          tf.getSurfaceSourceCellOverlap());
    }
    if (isEnabled("row.surfaceTargetCellPerc")) {
      instance.setValue(instanceDs.attribute("row.surfaceTargetCellPerc"),
          tf.getSurfaceTargetCellOverlap());
    }
    if (isEnabled("row.colHeaderProb")) {
      instance.setValue(instanceDs.attribute("row.colHeaderProb"),
          tf.getColHeadersProb());
    }

    if (isEnabled("row.textContext")) {
      instance.setValue(instanceDs.attribute("row.textContext"),
          tf.getTextSimilarityScore());
    }
    if (isEnabled("row.entityContext")) {
      instance.setValue(instanceDs.attribute("row.entityContext"),
          tf.getEntitySimilarityScore());
    }

    // Only training instances get the label, as "true" or "false" to match the nominal class
    // values.
    if (!isTest) {
      String val = String.valueOf(mention.getMmulDoc().getIsCorrect());
      instance.setValue(instanceDs.attribute(this.classLabel), val);
    }

    return instance;
  }

  /**
   * Loads the mention's table by page id and table id, then derives the context similarities,
   * column ambiguity, surface overlaps, header co-occurrence and noun-phrase match. The source and
   * target cell indices index getTableData directly, so an index outside that array throws.
   */
  private TableFeatures getTableFeatures(MMULMention mention)
      throws IOException, ClassNotFoundException {
    TableFeatures tf = new TableFeatures();

    WikiTable wt = this.tableMongoAdapter.getTable(mention.getMmulDoc()
        .getPgId(), mention.getMmulDoc().getTableId());
    SketchLexicalFeatureExtractor featureExtractor = new SketchLexicalFeatureExtractor(
        "", "sk");
    int numHeadRows = wt.getNumHeaderRows();
    int srcRowIdx = mention.getMmulDoc().getSourceCellRowIdx();
    int srcColIdx = mention.getMmulDoc().getSourceCellColIdx();
    int tgtRowIdx = mention.getMmulDoc().getTargetCellRowIdx();
    int tgtColIdx = mention.getMmulDoc().getTargetCellColIdx();

    WtTable wtTable = new WtTable(wt);
    // Cells are tokenized with the shared lower-casing tokenizer before any row or column tokens
    // are read.
    wtTable.setPerColumnPerRowTokens(tokenizer);

    // Similarity score for text context
    ArrayList<Token> textTokens = wtTable.getRowAllTokens(mention.getMmulDoc()
        .getTargetCellRowIdx());
    // The text context is every token of the target cell's row plus every token of its column, all
    // gathered into one list.
    textTokens.addAll(wtTable.getColAllTokens(mention.getMmulDoc()
        .getTargetCellColIdx()));
    MaxTFSketch textTokenContext = this.textSketchManager.sketch(textTokens);
    ArrayList<String> textContextStrings = this.getStringsFromTokens(textTokens);

    MaxTFSketch textSketch = this.textSketchManager.loadContextSketch(
        this.tableTextContextLanguage,
        mention.getMmulDoc().getSource().getPotentialLink().getTitleId());

    // The stored sketch is keyed by the candidate's page id. When none exists the score becomes
    // -1, which only the combined schema treats as missing.
    double textSimilarityScore = textSketch == null ? -1
        : featureExtractor.computeSimilarity(textContextStrings, textSketch,
            textContextStat, textTokenContext, textContextStat);
    tf.setTextSimilarityScore(textSimilarityScore);

    // Similarity score for entity context
    ArrayList<Token> entityTokens = wtTable.getRowLinkTokens(mention
        .getMmulDoc().getTargetCellRowIdx());
    // The entity context works the same way but uses only link tokens from the target row and
    // column, compared against the candidate's stored entity-context sketch.
    entityTokens.addAll(wtTable.getColLinkTokens(mention.getMmulDoc()
        .getTargetCellColIdx()));
    MaxTFSketch entityTokenContext = this.textSketchManager
        .sketch(entityTokens);
    ArrayList<String> entityContextStrings = this
        .getStringsFromTokens(entityTokens);

    MaxTFSketch entitySketch = this.tableEntitiesSketchManager
        .loadContextSketch(this.tableEntityContextLanguage, mention
            .getMmulDoc().getSource().getPotentialLink().getTitleId());

    double entitySimilarityScore = entitySketch == null ? -1
        : featureExtractor.computeSimilarity(entityContextStrings,
            entitySketch, entityContextStat, entityTokenContext,
            entityContextStat);
    tf.setEntitySimilarityScore(entitySimilarityScore);

    WikiCell[][] tableData = wt.getTableData();
    int numRows = wt.getNumDataRows();

    int colIdx = mention.getMmulDoc().getTargetCellColIdx();
    // is surface Ambiguous in column
    for (int i = 0; i < numRows; i++) {
      ArrayList<WikiLink> cellLinks = tableData[i][colIdx].getSurfaceLinks();
      for (WikiLink link : cellLinks) {
        if (link.getSurface().equalsIgnoreCase(mention.getMmulDoc().getSurface())
            && link.getTarget().getId() != mention.getMmulDoc().getSource()
                .getPotentialLink().getTitleId()) {
          tf.setSurfaceAmbiguousInCol(true);
        }
      }
    }

    // Surface overlap with source cell
    double surfaceOverlapSourceCell = (double) mention.getMmulDoc()
        .getSurface().length() / tableData[srcRowIdx][srcColIdx].getText().length();

    // Surface overlap with target cell
    double surfaceOverlapTargetCell = (double) mention.getMmulDoc()
        .getSurface().length() / tableData[tgtRowIdx][tgtColIdx].getText().length();

    boolean sourceTextTargetTextSame = tableData[srcRowIdx][srcColIdx]
        .getText().equalsIgnoreCase(tableData[tgtRowIdx][tgtColIdx].getText());

    // Each overlap is the surface length over the cell text length, e.g. "Paris" (5 chars) in a
    // cell reading "Paris, France" (13 chars) gives 5/13 ≈ 0.385. The division is in double, so an
    // empty cell text gives Infinity rather than an exception.
    tf.setSurfaceSourceCellOverlap(surfaceOverlapSourceCell);
    tf.setSurfaceTargetCellOverlap(surfaceOverlapTargetCell);
    tf.setSourceTargetTextSame(sourceTextTargetTextSame);
    // Get Header co-occurrence Probability for table
    WikiCell[][] tableHeader = wt.getTableHeaders();
    // Only the last header row is used. A table with zero header rows is treated as an absent
    // header pair.
    String firstColheader = numHeadRows == 0 ? ""
        : tableHeader[numHeadRows - 1][srcColIdx].getText();
    String secondColHeader = numHeadRows == 0 ? ""
        : tableHeader[numHeadRows - 1][tgtColIdx].getText();
    // Sorting the pair makes the lookup independent of column order: headers "Team" and "City"
    // swap to ("City", "Team"), the same key as if the columns were reversed.
    if (firstColheader.compareTo(secondColHeader) > 0) {
      String temp = secondColHeader;
      secondColHeader = firstColheader;
      firstColheader = temp;
    }

    // numHeadRows > 0 is checked again so that a header-less table always gets -1, whatever the
    // map contains.
    if (numHeadRows > 0 && this.cooccurrenceProb.containsKey(firstColheader)
        && this.cooccurrenceProb.get(firstColheader).containsKey(
            secondColHeader)) {
      tf.setColHeadersProb(this.cooccurrenceProb.get(firstColheader).get(
          secondColHeader));
    } else {
      tf.setColHeadersProb(-1);
    }

    String targetCellText = tableData[mention.getMmulDoc()
        .getTargetCellRowIdx()][mention.getMmulDoc().getTargetCellColIdx()]
        .getText();
    // The target surface counts as matching when it equals one of the phrases found in the target
    // cell text or, failing that, is a substring of one; e.g. "Paris" matches the phrase "Greater
    // Paris". The test is case-sensitive, unlike the other surface checks.
    HashSet<String> namedEntities = this.analyzer
        .getNounPharseList(targetCellText);
    if (!namedEntities.contains(mention.getMmulDoc().getSurface())) {
      tf.setIsTargetSurfaceNer(false);
      for (String entity : namedEntities) {
        if (entity.contains(mention.getMmulDoc().getSurface())) {
          tf.setIsTargetSurfaceNer(true);
          break;
        }
      }
    } else {
      tf.setIsTargetSurfaceNer(true);
    }
    return tf;
  }

  private ArrayList<String> getStringsFromTokens(ArrayList<Token> textTokens) {
    ArrayList<String> contextStrings = new ArrayList<>();

    for (Token t : textTokens) {
      contextStrings.add(t.getText());
    }
    return contextStrings;
  }

  /**
   * Builds page features from the source article's internal links: the mean relatedness between
   * the candidate page and each linked page that has a known score, and, for links outside any
   * table whose surface equals the mention's ignoring case, whether they point at the candidate
   * (exact) or elsewhere (ambiguous). Both flags can end up true on one page.
   */
  private PageFeatures getPageFeatures(MMULMention mention) {
    PageFeatures p = new PageFeatures();

    Integer sourcePgId = mention.getMmulDoc().getPgId();

    WikiExtractedPage page = this.pageAdapter.getPage(sourcePgId);

    ArrayList<WikiLink> links = page.getInternalLinks();

    double avgDenom = 0;
    double sr = 0;
    try {
      int potentialPgId = mention.getMmulDoc().getSource()
          .getPotentialLink().getTitleId();
      // One SR lookup for the candidate gives a map from page id to score. Each link's title goes
      // through wikiPageIdMap to find its id, and links whose title or score is unknown add
      // nothing to the average.
      HashMap<Integer, Double> srMap = this.wikiSRAdapter.getSRs(potentialPgId);
      for (WikiLink link : links) {
        Double linkPotentialPgSr = srMap.get(this.wikiPageIdMap.get(link
            .getTarget().getTitle()));
        // Example: scores 0.4 and 0.8 on two links give sr 1.2 and avgDenom 2, an average of 0.6.
        if (linkPotentialPgSr != null) {
          sr += linkPotentialPgSr;
          avgDenom++;
        }
        // finding Page contains exact link
        if (link.getLocType() != WikiPageLocationType.MAIN_TABLE
            && link.getLocType() != WikiPageLocationType.OTHER_TABLE
            && link.getSurface().equalsIgnoreCase(
                mention.getMmulDoc().getSurface())) {
          // A link title missing from wikiPageIdMap never counts as an exact link.
          if (this.wikiPageIdMap.get(link.getTarget().getTitle()) != null
              && Objects.equals(this.wikiPageIdMap.get(link.getTarget().getTitle()),
              this.wikiPageIdMap.get(mention.getMmulDoc().getSource()
                  .getPotentialLink().getTitle()))) {
            p.setPageContainsExactLink(true);
          } else {
            p.setLinkAmbiguous(true);
          }
        }
      }
    } catch (IOException e) {
      // Only getSRs throws here, so on failure no link is examined: both flags keep their defaults
      // and the sums stay zero.
      System.out.println("Not found SR for "
          + mention.getMmulDoc().getArticle().getSourceId());
    }

    // With no scored link, avgDenom is 0 and 0.0 / 0.0 gives NaN, which is stored as the average.
    p.setAvgSr(sr / avgDenom);
    return p;
  }

  /**
   * Measures how well the candidate's ontology type fits the target column. For each data row
   * other than the target's, it takes the best path Jaccard between the candidate and any link in
   * that row's target-column cell, then averages over those rows; rows with no scorable link count
   * as 0. Example: rows scoring 0.5, 0 and 0.25 give 0.75 / 3 = 0.25.
   */
  private Double getPathsJaccardCoefficients(MMULMention mention) {
    WikiTable wt = this.tableMongoAdapter.getTable(mention.getMmulDoc()
        .getPgId(), mention.getMmulDoc().getTableId());
    WikiCell[][] tableData = wt.getTableData();
    int rows = wt.getNumDataRows();
    int targetCol = mention.getMmulDoc().getTargetCellColIdx();
    String mmulTargetTitle = mention.getMmulDoc().getSource()
        .getPotentialLink().getTitle();

    ArrayList<ArrayList<String>> targetPageOntologyPaths = this.ontologyAdapter
        .getPaths(mmulTargetTitle);
    // The candidate must have ontology paths; without them no row can score, so null is returned
    // at once.
    if (targetPageOntologyPaths.size() == 0) {
      return null;
    }
    double avgJaccard = 0;
    double count = 0;
    for (int i = 0; i < rows; i++) {
      if (i != mention.getMmulDoc().getTargetCellRowIdx()) {
        WikiCell cell = tableData[i][targetCol];
        ArrayList<WikiLink> cellLinks = cell.getSurfaceLinks();
        double maxJaccard = 0;
        for (WikiLink link : cellLinks) {
          String linkTitle = link.getTarget().getTitle();
          ArrayList<ArrayList<String>> linkTargetPaths = this.ontologyAdapter
              .getPaths(linkTitle);
          if (linkTargetPaths.size() == 0) {
            continue;
          }
          double jaccardCoeff = this.findPathJaccard(targetPageOntologyPaths,
              linkTargetPaths);
          if (maxJaccard < jaccardCoeff) {
            maxJaccard = jaccardCoeff;
          }
        }
        avgJaccard += maxJaccard;
        count++;
      }
    }
    if (avgJaccard == 0) {
      return null;
    }
    return avgJaccard / count;

  }

  /**
   * Best Jaccard over every pair of paths, each path taken as a set of classes: {Agent, Person,
   * Athlete} and {Agent, Person, Artist} share 2 of 4 classes, giving 0.5. Two empty paths give
   * 0/0 = NaN, which fails the comparison and is skipped; the result is 0 when nothing overlaps.
   */
  private double findPathJaccard(
      ArrayList<ArrayList<String>> targetPageOntologyPaths,
      ArrayList<ArrayList<String>> linkTargetPaths) {
    double jaccard = 0.0;
    for (int i = 0; i < targetPageOntologyPaths.size(); i++) {
      // The candidate set is built once per outer path, while each inner pair copies the link path
      // twice, because retainAll and addAll change the set they are called on.
      HashSet<String> targetPageOntologyClasses = new HashSet<String>(
          targetPageOntologyPaths.get(i));
      for (int j = 0; j < linkTargetPaths.size(); j++) {
        HashSet<String> linkTargetOntologyClassesIntersect = new HashSet<String>(
            linkTargetPaths.get(j));
        HashSet<String> linkTargetOntologyClassesUnion = new HashSet<String>(
            linkTargetPaths.get(j));
        linkTargetOntologyClassesIntersect.retainAll(targetPageOntologyClasses);
        double intersectionCount = linkTargetOntologyClassesIntersect.size();
        linkTargetOntologyClassesUnion.addAll(targetPageOntologyClasses);
        double unionCount = linkTargetOntologyClassesUnion.size();
        if (jaccard < intersectionCount / unionCount) {
          jaccard = intersectionCount / unionCount;
        }
      }
    }
    return jaccard;
  }

  public WikiSRAdapter getWikiSRAdapter() {
    return this.wikiSRAdapter;
  }

  public void setWikiSRAdapter(WikiSRAdapter wikiSRAdapter) {
    this.wikiSRAdapter = wikiSRAdapter;
  }

  /**
   * Needed by getTableFeatures and by the row ontology feature.
   */
  public void setTableMongoAdapter(TableAdapter tableMongoAdapter) {
    this.tableMongoAdapter = tableMongoAdapter;
  }

  public Instances getData() {
    return this.data;
  }

  public DbpOntologyAdapter getOntologyAdapter() {
    return ontologyAdapter;
  }

  public void setOntologyAdapter(DbpOntologyAdapter ontologyAdapter) {
    this.ontologyAdapter = ontologyAdapter;
  }

  public WikiExtractedPageAdapter getPageAdapter() {
    return pageAdapter;
  }

  public void setPageAdapter(WikiExtractedPageAdapter pageAdapter) {
    this.pageAdapter = pageAdapter;
  }

  /**
   * Reads the title-to-id map named by pgTitleidFile in the normalizer config; call it before any
   * conversion, since getPageFeatures dereferences wikiPageIdMap.
   */
  public void loadWikiPgMap() throws IOException {
    this.wikiPageIdMap = GeneralUtils
        .getTitleRedirectsIDMapsFromFile(this.mmulConfig
            .getProperty("pgTitleidFile"));
  }

  public StanfordSyntacticAnalyzer getAnalyzer() {
    return analyzer;
  }

  /**
   * The analyzer has no default value; it must be set before table features are computed.
   */
  public void setAnalyzer(StanfordSyntacticAnalyzer analyzer) {
    this.analyzer = analyzer;
  }
}
