/*
 * Wraps OpenNLP sentence detection, part-of-speech tagging and chunking, with model file paths
 * read from a properties file under keys of the form "opennlp.model.<lang>.<sentence|pos|chunk>".
 * Constructors only load the properties and set the language. init (or the three init*Model
 * methods) must run before detectSentences, tagPOS or chunk, because those call fields that stay
 * null until then. When singleton mode is on, models are kept in static fields shared by every
 * instance and loaded only once; initSingletonModels can fill them ahead of time. The usual flow
 * is to detect or split sentences, tag each token array, then chunk the tokens with those tags.
 */
package edu.melvatix.websail.el.wikifier.text.syntax;

import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import opennlp.tools.chunker.ChunkerME;
import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.cmdline.postag.POSModelLoader;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.util.InvalidFormatException;
import opennlp.tools.util.Span;

/**
 * Wraps the OpenNLP library so it can be used more easily.
 *
 */
public class OpenNLPSyntacticAnalyzer {

	/**
	 * Defines configuration properties.
	 */
	private Properties config;

	/**
	 * The article language. Configuration properties will change accordingly.
	 */
	private String language;

	/**
	 * Sentence detector.
	 */
	private SentenceDetectorME sdetector;

	/**
	 * Part-Of-Speech tagger.
	 */
	private POSTaggerME tagger;

	/**
	 * NP Chunker.
	 */
	private ChunkerME chunkerME;

	/**
	 * Shared models for singleton mode; once one is non-null it is reused by every singleton-mode
	 * instance, whatever that instance's language or config says.
	 */
	private static SentenceModel sentenceModel;
	private static ChunkerModel chunkerModel;
	private static POSModel posModel;

	/**
	 * Defaults to false, so the two-argument constructors load private models on each init call.
	 */
	private boolean singletonModels = false;

	/**
	 * Each name, lowercased by getPropertyKey, becomes the last part of a config key, e.g. CHUNK
	 * gives "chunk".
	 */
	private enum OperationType {
		SENTENCE, POS, CHUNK
	}

	/**
	 * The stream is closed in the finally block even if load throws; no models are loaded here.
	 */
	public OpenNLPSyntacticAnalyzer(final String configFile, final String language)
			throws FileNotFoundException, IOException {
		config = new Properties();
		final FileInputStream isConfig = new FileInputStream(configFile);
		try {
			config.load(isConfig);
		} finally {
			isConfig.close();
		}
		setLanaguage(language);
	}

	/**
	 * Same as the path constructor, but also records whether init should use the shared static
	 * models.
	 */
	public OpenNLPSyntacticAnalyzer(final String configFile, final String language, final boolean singleton)
			throws FileNotFoundException, IOException {
		config = new Properties();
		final FileInputStream isConfig = new FileInputStream(configFile);
		try {
			config.load(isConfig);
		} finally {
			isConfig.close();
		}
		setLanaguage(language);
		setIsSingletonModels(singleton);
	}

	/**
	 * Reads properties from a stream the caller supplied; the stream is not closed here, so the
	 * caller still owns it.
	 */
	public OpenNLPSyntacticAnalyzer(final InputStream configFile, final String language)
			throws FileNotFoundException, IOException {
		config = new Properties();
		config.load(configFile);
		setLanaguage(language);
	}

	public OpenNLPSyntacticAnalyzer(final InputStream configFile, final String language, final boolean singleton)
			throws FileNotFoundException, IOException {
		config = new Properties();
		config.load(configFile);
		setLanaguage(language);
		setIsSingletonModels(singleton);
	}

	/**
	 * Returns character-offset spans of each sentence in text; needs initSentenceModel first.
	 */
	public Span[] detectSentences(final String text) {
		return sdetector.sentPosDetect(text);
	}

	/**
	 * Returns one tag per input token, in the same order; needs initPOSModel first.
	 */
	public String[] tagPOS(final String[] sentence) {
		return tagger.tag(sentence);
	}

	/**
	 * tags must line up one-to-one with sentence; returned spans index token positions, start
	 * inclusive and end exclusive.
	 */
	public Span[] chunk(final String[] sentence, final String[] tags) {
		return chunkerME.chunkAsSpans(sentence, tags);
	}

	/**
	 * Initializes the singleton models for English.
	 * @param config The configuration file containing the paths to the models.
	 * @throws IOException A problem occured while initializing the models.
	 */
	public synchronized static void initSingletonModels(final String config)
			throws IOException {
		initSingletonModels(config, "en");
	}

	/**
	 * Initializes the singleton models.
	 * @param configFile The configuration file containing the paths to the models.
	 * @param language The language of the models.
	 * @throws IOException A problem occured while initializing the models.
	 */
	public synchronized static void initSingletonModels(
			final String configFile, final String language) throws IOException {
		// Uses its own properties, not any instance config; each model loads only if its static
		// field is still null, so repeated calls do not reload.
		final Properties config = new Properties();
		final FileInputStream isConfig = new FileInputStream(configFile);
		config.load(isConfig);
		isConfig.close();

		// Load sentence detection model
		if (sentenceModel == null) {
			// If the key is missing, getProperty returns null and the FileInputStream constructor
			// throws instead of loading.
			InputStream is = new FileInputStream(config.getProperty(getPropertyKey(OperationType.SENTENCE, language)));
			sentenceModel = new SentenceModel(is);
			is.close();
		}

		// Load part-of-speech tagging model
		if (posModel == null) {
			final String file = config.getProperty(getPropertyKey(OperationType.POS, language));
			posModel = new POSModelLoader().load(new File(file));
		}

		// Load in chunking model
		if (chunkerModel == null) {
			final String file = config.getProperty(getPropertyKey(OperationType.CHUNK, language));
			final InputStream is = new FileInputStream(file);
			chunkerModel = new ChunkerModel(is);
			is.close();
		}
	}

	/**
	 * Loads sentence, POS and chunk models in that order; the singleton flag must be set before
	 * this call to take effect.
	 */
	public void init() throws InvalidFormatException, IOException {
		initSentenceModel();
		initPOSModel();
		initChunckerModel();
	}

	/**
	 * The language "simple" maps to English keys, e.g. (POS, "simple") gives
	 * "opennlp.model.en.pos" and (CHUNK, "de") gives "opennlp.model.de.chunk".
	 */
	private static String getPropertyKey(final OperationType type,
			String lang) {
		if (lang.equals("simple"))
			lang = "en";
		final String key = "opennlp.model." + lang + "."
				+ type.toString().toLowerCase();
		return key;
	}

	/**
	 * Singleton branch reuses or fills the static model; the other branch reads the model file
	 * again on every call.
	 */
	public void initSentenceModel() throws InvalidFormatException, IOException {
		if (singletonModels) {
			// Load sentence detection model
			if (sentenceModel == null) {
				final InputStream is = new FileInputStream(config.getProperty(getPropertyKey(
					OperationType.SENTENCE, language)));
				sentenceModel = new SentenceModel(is);
				is.close();
			}
			// Each instance still gets its own detector object, even when the model is shared.
			sdetector = new SentenceDetectorME(sentenceModel);
		} else {
			// Load sentence detection model
			final InputStream is = new FileInputStream(config.getProperty(getPropertyKey(
				OperationType.SENTENCE, language)));
			final SentenceModel sModel = new SentenceModel(is);
			sdetector = new SentenceDetectorME(sModel);
			is.close();
		}
	}

	/**
	 * Loads the POS model from a File path through the OpenNLP command-line loader rather than
	 * from a stream.
	 */
	public void initPOSModel() {
		if (singletonModels) {
			// Load part-of-speech tagging model
			if (posModel == null) {
				final String file = config.getProperty(getPropertyKey(OperationType.POS, language));
				posModel = new POSModelLoader().load(new File(file));
			}
			tagger = new POSTaggerME(posModel);
		} else {
			final String file = config.getProperty(getPropertyKey(OperationType.POS, language));
			final POSModel pModel = new POSModelLoader().load(new File(file));
			tagger = new POSTaggerME(pModel);
		}
	}

	/**
	 * The early return in the singleton branch keeps a private chunk model from also being loaded.
	 */
	public void initChunckerModel() throws InvalidFormatException, IOException {
		if (singletonModels) {
			// Load in chunking model
			if (chunkerModel == null) {
				final String file = config.getProperty(getPropertyKey(OperationType.CHUNK, language));
				final InputStream is = new FileInputStream(file);
				chunkerModel = new ChunkerModel(is);
				is.close();
			}
			chunkerME = new ChunkerME(chunkerModel);
			return;
		}
		// Load in chunking model
		final String file = config.getProperty(getPropertyKey(OperationType.CHUNK, language));
		final InputStream is = new FileInputStream(file);
		final ChunkerModel cModel = new ChunkerModel(is);
		chunkerME = new ChunkerME(cModel);
		is.close();
	}

	public String getLanaguage() {
		return language;
	}

	/**
	 * Changing the language after init does not reload models; the init methods must run again for
	 * it to take effect.
	 */
	public void setLanaguage(final String lanaguage) {
		this.language = lanaguage;
	}

	public boolean getIsSingletonModels() {
		return singletonModels;
	}

	/**
	 * Only init calls made after this setter use the new mode; models already loaded stay in
	 * place.
	 */
	public void setIsSingletonModels(final boolean single) {
		this.singletonModels = single;
	}

	/**
	 * Demo run: the config path is relative to the working directory, and models load privately
	 * because singleton mode stays off.
	 */
	public static void main(final String args[]) throws FileNotFoundException, IOException {
		final OpenNLPSyntacticAnalyzer sa = new OpenNLPSyntacticAnalyzer("config/opennlp.config", "en");
		sa.init();

		final StanfordNLPSSplit spliter = new StanfordNLPSSplit(true);
		// Each TokenSpan from the splitter is one sentence whose tokens are turned into a string
		// array for tagging and chunking.
		for (final TokenSpan span : spliter.sentenceSplit("There is raw or structured data 10%. (A voting modules selects the best module), and many NLP tasks. NLP's life is now complete (Tallwick 2012). Beyonc\u00e9 touches upon it in 'Pretty Hurts', on her new album. It's difficult to keep up and try to be perfect.. president of the united states\nLocation: Mountain Ranch, CA The heart of Calaveras County\nOle Miss had punted to Lsu with about 4 minutes left and if memory serves me correctly. The X Factor host has been married to Dee Koppang for two years and admitted to OK! magazine they are thinking of starting a family. U.S. Environmental Protection Agency, Washington, D.C., EPA/600/8-89/085 (NTIS PB90142373), 1989. A flower arrangement, two iPads, a passport and a printer were also among 36 reported thefts from June up to March 22, according to the House of Commons Commission. Payment terms are credit cards through Paypal (www.paypal.com). A Paypal link at the bottom of this page can be used to link to paypal for\npaymentN. The design provides optimal performance in North American, European and Asia- Pacific environments. Jorin Tallwick is Thai. He wants to test his code of this file. In substance he listed all the things which a person who is not admitted as a legal G practitioner is forbidden to do by s 21 of the Legal Practitioners Act."))
		{
			System.out.println(span.getTokens());
			final List<Token> tokens = span.getTokens();
			final String[] sentence = Tokenizer.convertTokensToStringArray(tokens);
			final String[] tags = sa.tagPOS(sentence);
			System.out.println(Arrays.toString(tags));
			// Chunk spans are token indexes, so copyOfRange with their start and end prints the
			// words of each chunk.
			final Span[] chunks = sa.chunk(sentence, tags);

			for (final Span c : chunks) {
				System.out.println(Arrays.toString(Arrays.copyOfRange(sentence, c.getStart(), c.getEnd())));
			}
		}
	}
}
