package edu.melvatix.websail.wda.data.index;

import edu.melvatix.websail.wda.data.dict.DictAggregator;
import edu.melvatix.websail.wda.util.SWATHAdapter;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.FieldInfo.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Writes plain-text documents into the Lucene index of one language, under &lt;dir&gt;/&lt;language&gt;.
 * Each document carries the id of the concept it belongs to ("id"), the source it came from
 * ("title") and its text ("article", indexed with term vectors), which IndexDocReader reads back.
 * Several threads may add documents at once.
 */
public class IndexAggregator {

	public static final String ID_FIELD = "id";
	public static final String TITLE_FIELD = "title";
	public static final String TEXT_FIELD = "article";

	private static final FieldType TEXT_TYPE = new FieldType();
	static {
		TEXT_TYPE.setIndexed(true);
		TEXT_TYPE.setTokenized(true);
		TEXT_TYPE.setStored(false);
		TEXT_TYPE.setStoreTermVectors(true);
		TEXT_TYPE.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
		TEXT_TYPE.freeze();
	}

	private String language;
	private CharArraySet stopWords;
	private boolean onlyWhiteSpace = false;
	private IndexWriter writer;

	public IndexAggregator(String language) {
		this.language = language;
	}

	/**
	 * Terms listed in stopWordsFile, one a line, are not indexed (unless only white space splits
	 * the text).
	 */
	public IndexAggregator(String language, String stopWordsFile) {
		this(language);
		this.stopWords = DictAggregator.loadStopWords(stopWordsFile);
	}

	/**
	 * With true, text is split at white space only and indexed as it is, for text that was already
	 * tokenized; otherwise Lucene's standard analyzer tokenizes and lowercases it. Must be set
	 * before initEmptyAggregator.
	 */
	public void setOnlyWhiteSpace(boolean onlyWhiteSpace) {
		this.onlyWhiteSpace = onlyWhiteSpace;
	}

	/**
	 * Creates a new, empty index at dir/language, replacing any index there.
	 */
	public void initEmptyAggregator(String dir) throws IOException {
		File indexDir = new File(dir, language);
		indexDir.mkdirs();
		Analyzer analyzer;
		if (onlyWhiteSpace) {
			analyzer = new WhitespaceAnalyzer(Version.LUCENE_4_10_4);
		} else {
			analyzer = new StandardAnalyzer(Version.LUCENE_4_10_4,
					stopWords == null ? CharArraySet.EMPTY_SET : stopWords);
		}
		IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_4_10_4, analyzer);
		config.setOpenMode(OpenMode.CREATE);
		writer = new IndexWriter(FSDirectory.open(indexDir), config);
	}

	/**
	 * Adds content as one document of concept pageId, coming from pageTitle. Blank content is
	 * skipped. Thai text is segmented by swath first.
	 */
	public void addPlaintextDocument(int pageId, String pageTitle, String content)
			throws IOException, InterruptedException {
		if (content.trim().equals("")) {
			return;
		}
		if ("th".equals(language)) {
			content = SWATHAdapter.swath(content, true, "long", " ");
		}
		Document doc = new Document();
		doc.add(new StringField(ID_FIELD, String.valueOf(pageId), Field.Store.YES));
		doc.add(new StringField(TITLE_FIELD, pageTitle, Field.Store.YES));
		doc.add(new Field(TEXT_FIELD, content, TEXT_TYPE));
		writer.addDocument(doc);
	}

	/**
	 * Commits every added document and closes the index.
	 */
	public void close() throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}
}
