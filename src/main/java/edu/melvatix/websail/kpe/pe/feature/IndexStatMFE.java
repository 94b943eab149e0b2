/*
 * Computes four statistics per mention of a paper: the phrase idf from a Lucene index, log term
 * frequency and tf-idf over the paper's own tokens, and a relative-first-occurrence score. init
 * takes a pooled sentence splitter and the shared index reader, and builds an exact-phrase query
 * parser. execute must come after init. It clears the per-paper tf cache and rebuilds the token
 * haystacks (the paper text, then each citance), then extracts every mention of each okay unit.
 * Document frequencies are cached statically across instances, term frequencies per paper, and
 * populateFeature names the values in the order extract produces them.
 */
package edu.melvatix.websail.kpe.pe.feature;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.ACLBuck;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.feature.me.MFeatureExtractor;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.kpe.data.ACLPaperAdapter;
import edu.melvatix.websail.kpe.model.Citance;
import edu.melvatix.websail.kpe.model.PhraseMention;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.util.Version;

/**
 * Extract each phrase mention's index statistics.
 * 
 */
public class IndexStatMFE extends MFeatureExtractor {
	private DirectoryReader reader;
	private IndexSearcher searcher;
	private QueryParser qp;
	/**
	 * Static, so document frequencies persist across papers and across every instance. Keys are
	 * the lowercased, escaped query phrase. Reads and writes lock on the map itself.
	 */
	private static HashMap<String, Integer> dfCache = new HashMap<>();
	private HashMap<String, Integer[]> tfCache;
	/**
	 * Haystack 0 is the whole paper and later entries are single citances, all normalized with the
	 * lowercase and stem flags below.
	 */
	private ArrayList<List<Token>> fullTextTokens;
	/**
	 * Document count captured in init; it is both the idf numerator and the hit cap for each
	 * search.
	 */
	private int totalDocs;
	private StanfordNLPSSplit ssplit;
	/**
	 * Source of the mention being extracted, used only to label warnings.
	 */
	private String currentSource;

	/**
	 * These flags drive both the query phrase (lowercase only) and the haystack normalization.
	 */
	boolean lowercase = true;
	boolean stem = true;

	public IndexStatMFE() {
		super("index_stat");
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		this.ssplit = (StanfordNLPSSplit) env.getPoolResource(
				PipelineEnvResourcesType.S_SENTENCE_SPLITER_POOL, threadId,
				PipelineEnvResourcesType.S_SENTENCE_SPLITER);

		// retrieve Lucene Index
		reader = (DirectoryReader) env
				.getResource(PipelineEnvResourcesType.INDEX_READER);
		if (reader == null) {
			logger.severe(PipelineEnvResourcesType.INDEX_READER
					+ " is not in the environment.");
			return false;
		}
		totalDocs = reader.numDocs();
		this.searcher = new IndexSearcher(reader);
		// Lucene parameter settings
		WhitespaceAnalyzer analyzer = new WhitespaceAnalyzer(Version.LUCENE_40);
		// Queries hit the "article" field; the whitespace analyzer keeps tokens as given, and AND
		// with zero slop makes a quoted query an exact contiguous phrase.
		qp = new QueryParser(Version.LUCENE_40, "article", analyzer);
		qp.setDefaultOperator(QueryParser.Operator.AND);
		qp.setPhraseSlop(0);
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		boolean oneSuccess = true;
		// A fresh tf cache per paper, created before any extraction for this buck.
		tfCache = new HashMap<>();
		try {
			// On failure the error is only logged, and mentions are matched against whatever
			// haystacks were added before it.
			setFullText(prev);
		} catch (IOException e1) {
			logger.severe("Error while getting full text from a buck.");
			e1.printStackTrace();
		}

		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			ArrayList<Mention> mentions = unit
					.get(BuckUnitTypes.MentionsBUT.class);
			for (Mention m : mentions) {
				try {
					// Set before extract so its warnings name the right source.
					currentSource = m.getSource();
					ArrayList<FeatureValue> fvs = extract(m);
					populateFeature(fvs, m);
				} catch (Exception e) {
					logger.severe("Unexpected error while extracting feature from a mention: "
							+ m);
					e.printStackTrace();
				}
			}
		}
		return oneSuccess;
	}

	private void populateFeature(ArrayList<FeatureValue> fvs, Mention m)
			throws Exception {
		int i = 0;
		m.setFeatureValue("index_stat.idf", fvs.get(i++));
		m.setFeatureValue("index_stat.log_tf", fvs.get(i++));
		m.setFeatureValue("index_stat.tf_idf", fvs.get(i++));
		// The fourth value is stored under the paper_loc prefix, not index_stat.
		m.setFeatureValue("paper_loc.relative_first_occur", fvs.get(i++));
	}

	@Override
	public ArrayList<FeatureValue> extract(Mention m) throws Exception {
		ArrayList<FeatureValue> fvs = new ArrayList<>();
		// idf
		String phrase = getQueryPhrase(m);
		int df = search(phrase);
		double idf = 0;
		// A phrase absent from the index gets idf 0 rather than a division by zero; otherwise, for
		// example, 1000 docs and df 10 give log10(100) = 2.
		if (df == 0) {
			idf = 0;
		} else {
			idf = Math.log10((double) this.totalDocs / df);
		}
		fvs.add(new FeatureValue(idf));
		// tf
		int totalTF = 0;
		double maxRelativeFirstOcc = 0;
		for (int iHayStack = 0; iHayStack < fullTextTokens.size(); iHayStack++) {
			List<Token> hayStack = fullTextTokens.get(iHayStack);
			if (hayStack.size() == 0) {
				continue;
			}
			Integer[] info = findPhrases(m, iHayStack);
			int tf = info[0];
			int index = info[1];
			totalTF += tf;
			if (tf == 0 || index == -1) {
				continue;
			}
			// First-occurrence position relative to haystack length, raised to the frequency; for
			// example, 200 tokens, first match at 50 and tf 3 give 0.75^3 = 0.421875, and the
			// maximum over haystacks is kept.
			double rfocc = Math.pow(1 - (double) index / hayStack.size(), tf);
			if (rfocc > 1) {
				logger.warning(currentSource + ": " + m.getSurfaceForm()
						+ " is more than one for tokens: " + hayStack);
			}

			if (Double.isNaN(rfocc) || Double.isInfinite(rfocc)) {
				logger.warning(currentSource + ": " + m.getSurfaceForm()
						+ " has infinity rfocc for tokens: " + hayStack);
			}
			if (rfocc > maxRelativeFirstOcc) {
				maxRelativeFirstOcc = rfocc;
			}
		}
		// The retry glues the following token's text onto the span's last token and sets the after
		// token to END. This changes the mention itself and its tf cache key, so findPhrases
		// counts afresh.
		if (totalTF == 0) {
			// if tf for article is 0, try heuristics
			PhraseMention pm = (PhraseMention) m;

			// 1. Cross mention boundary
			Token lastToken = pm.getSpan().getTokens()
					.get(pm.getSpan().getTokens().size() - 1);
			lastToken.setText(lastToken.getText() + pm.getAfter().getText());
			pm.setAfter(Token.END);
			for (int iHayStack = 0; iHayStack < fullTextTokens.size(); iHayStack++) {
				List<Token> hayStack = fullTextTokens.get(iHayStack);
				if (hayStack.size() == 0)
					continue;
				Integer[] info = findPhrases(m, iHayStack);
				int tf = info[0];
				int index = info[1];
				totalTF += tf;
				if (tf == 0 || index == -1) {
					continue;
				}
				double rfocc = Math.pow(1 - (double) index / hayStack.size(),
						tf);
				if (!(Double.isNaN(rfocc) || Double.isInfinite(rfocc))
						&& rfocc > maxRelativeFirstOcc) {
					maxRelativeFirstOcc = rfocc;
				}
			}
			if (totalTF == 0) {
				logger.warning(currentSource + ": " + pm.getSpan().getTokens()
						+ " has 0 count.");
				// -1.0 marks a phrase found in no haystack even after the retry.
				fvs.add(new FeatureValue(-1.0));
			} else {
				fvs.add(new FeatureValue(Math.log10(totalTF)));
			}
		} else {
			fvs.add(new FeatureValue(Math.log10(totalTF)));
		}
		// tf-idf uses 1 + log10(tf); for example, tf 10 and idf 2 give (1 + 1) * 2 = 4, and zero
		// tf gives 0.
		fvs.add(new FeatureValue(totalTF == 0 ? 0.0 : (Math.log10(totalTF) + 1) * idf));
		fvs.add(new FeatureValue(maxRelativeFirstOcc));
		return fvs;
	}

	/**
	 * Return frequency and index of the first occurrence.
	 */
	private Integer[] findPhrases(Mention m, int iHayStack) throws IOException {
		List<Token> hayStack = fullTextTokens.get(iHayStack);
		Integer[] info = new Integer[2];
		List<Token> tokens = null;
		if (m instanceof PhraseMention) {
			PhraseMention pm = (PhraseMention) m;
			tokens = pm.getSpan().getTokens();
		} else if (m instanceof ArticleMention) {
			ArticleMention am = (ArticleMention) m;
			tokens = am.getSourceSpan().getTokens();
		}
		if (tokens == null) {
			System.out.println("Null tokens!");
			return info;
		}
		// The key includes the haystack index because the same phrase has separate counts in the
		// paper and in each citance.
		String key = Tokenizer.convertTokensToString(tokens) + "@stack_"
				+ iHayStack;
		if (tfCache.containsKey(key)) {
			return tfCache.get(key);
		}
		// info[0] is frequency.
		// info[1] is index of first occurrence, start from 0.
		int index = Tokenizer.kmpSearch(hayStack, tokens, 0);
		// Misses return without caching, so each call for an absent phrase searches again.
		if (index == -1) {
			info[0] = 0;
			info[1] = -1;
			return info;
		}
		info[1] = index;
		info[0] = 1;
		// Each search restarts one token past the previous match start, so overlapping occurrences
		// are counted too.
		while ((index = Tokenizer.kmpSearch(hayStack, tokens, index + 1)) != -1) {
			info[0]++;
		}
		tfCache.put(key, info);
		return info;
	}

	/**
	 * Builds the phrase sent to Lucene from the mention's span tokens, lowercased if configured
	 * and escaped so query syntax characters stay literal inside the quotes.
	 */
	private String getQueryPhrase(Mention m) throws IOException {
		List<Token> tokens = null;
		if (m instanceof PhraseMention) {
			PhraseMention pm = (PhraseMention) m;
			tokens = pm.getSpan().getTokens();
		}
		if (m instanceof ArticleMention) {
			ArticleMention am = (ArticleMention) m;
			if (am.getSourceSpan() != null) {
				tokens = am.getSourceSpan().getTokens();
			}
		}

		String phrase = Tokenizer.convertTokensToString(tokens);
		if (lowercase) {
			phrase = phrase.toLowerCase();
		}
		return QueryParser.escape(phrase);
	}

	/**
	 * Search the phrase in the Lucene index and return the number of matching
	 * documents.
	 */
	private Integer search(String phrase) throws ParseException, IOException {
		Integer searchResult;
		// The lock covers only map access and the search runs unlocked, so concurrent misses on
		// one phrase may each search before storing.
		synchronized (IndexStatMFE.dfCache) {
			searchResult = dfCache.get(phrase);
		}
		if (searchResult == null) {
			Query q = qp.parse("\"" + phrase + "\"");
			// Asking for up to totalDocs hits makes the array length the full count of matching
			// documents.
			ScoreDoc[] hits = searcher.search(q, null, this.totalDocs).scoreDocs;
			searchResult = hits.length;
			synchronized (IndexStatMFE.dfCache) {
				IndexStatMFE.dfCache.put(phrase, searchResult);
			}
		}
		return searchResult;
	}

	/**
	 * Rebuilds the haystacks from an ACLBuck: title, abstract and body are joined by blank lines
	 * with their inner newlines flattened, then sentence-split, concatenated and normalized.
	 */
	private void setFullText(Buck buck) throws IOException {
		this.fullTextTokens = new ArrayList<>();
		// Add main article.
		StringBuilder sb = new StringBuilder();
		ACLBuck b = (ACLBuck) buck;
		sb.append(b.getPaper().getTitle());
		sb.append("\n\n");
		sb.append(b.getPaper().getPaperAbstract().replaceAll("\n", " "));
		sb.append("\n\n");
		sb.append(b.getPaper().getBodyText().replaceAll("\n", " "));
		String paperText = sb.toString();
		List<Token> paperTokens = new ArrayList<>();
		for (TokenSpan span : this.ssplit.sentenceSplit(paperText)) {
			paperTokens.addAll(span.getTokens());
		}
		paperTokens = Tokenizer.normalize(paperTokens, lowercase, stem);
		this.fullTextTokens.add(paperTokens);

		// Add each citance as its own haystack.
		if (b.getPaper().getCitancesFrom() != null
				&& b.getPaper().getCustomCitanceCollection() != null) {
			ArrayList<Citance> allCitances = b.getPaper()
					.getCustomCitanceCollection();
			for (int i = 0; i < allCitances.size(); i++) {
				Citance citance = allCitances.get(i);
				List<Token> citationTokens = new ArrayList<>();
				for (TokenSpan span : this.ssplit.sentenceSplit(ACLPaperAdapter
						.cleanCitance(citance.getSentence()))) {
					citationTokens.addAll(span.getTokens());
				}
				citationTokens = Tokenizer.normalize(citationTokens, lowercase,
						stem);
				this.fullTextTokens.add(citationTokens);
			}
		}
	}
}
