/*
 * Finds noun phrase mentions by splitting text into sentences, POS-tagging and chunking each
 * sentence with the OpenNLP analyzer, and trimming each NP chunk to a core span. init must succeed
 * before extractMention, because it creates both the analyzer and the sentence splitter. The
 * sentence split is kept in currentBuckUnitSentences and reused while that field is non-null. Each
 * kept chunk becomes a PhraseMention with character offsets, source, tokens and its neighbouring
 * tokens or START/END markers.
 */
package edu.melvatix.websail.kpe.pe.extractor;

import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.wikifier.mention.MentionExtractor;
import edu.melvatix.websail.el.wikifier.text.syntax.OpenNLPSyntacticAnalyzer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.kpe.model.PhraseMention;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import opennlp.tools.util.Span;

public class NounPhraseChunkExtractor extends MentionExtractor 
{
	protected OpenNLPSyntacticAnalyzer sa;
	protected StanfordNLPSSplit ssplit;

	public ArrayList<Mention> extractMention(String text) throws Exception 
	{

		// A cached split is reused whenever it is non-null, even if text differs from the text it
		// was made from. Otherwise the text is split here and stored for later calls.
		ArrayList<TokenSpan> sentences = currentBuckUnitSentences;
		if(sentences == null) 
			sentences = ssplit.sentenceSplit(text);
		
		currentBuckUnitSentences = sentences;
		
		ArrayList<Mention> mentions = new ArrayList<Mention>();
		for(TokenSpan s:sentences) 
		{
			List<Token> tokens = s.getTokens();
			// Tags and chunk indexes refer to this normalized list, so every token lookup in
			// chunkSentence must use it rather than s.getTokens().
			tokens = Tokenizer.normalize(tokens,  true, true);
			String[] sentence = Tokenizer.convertTokensToStringArray(tokens);
			String[] tags = sa.tagPOS(sentence);
			mentions.addAll(chunkSentence(sentence,tags,tokens,text));
		}
		
		return mentions;
	}


	private  ArrayList<Mention> chunkSentence(String[] sentence,String[] tags,List<Token> tokens,String inText) 
	{			ArrayList<Mention> mentions = new ArrayList<Mention>();
				Span[] chunks = sa.chunk(sentence, tags);
				
				// Numbers only the kept mentions, starting again at 0 for each sentence.
				int i=0;
				
				for(Span c:chunks) {
					
					if(c.getType().equals("NP")) 
					{
						int[] pair = cleanChunk(c,tags);
						
						if(pair!=null) 
						{
							int startOffset =pair[0];
							int endOffset =pair[1];
							
							// Chunk ends are exclusive, so the last token is endOffset-1. The
							// character offsets are then used to cut the surface form from the
							// full input text.
							int startText = tokens.get(startOffset).getStartOffset();
							int endText = tokens.get(endOffset-1).getEndOffset();
							
							String surfaceForm = inText.substring(startText,endText);
							// Drops surface forms shorter than two characters.
							if(surfaceForm.length()>=2) 
							{
								TokenSpan span = new TokenSpan(startText, endText, 
										tokens.subList(startOffset, endOffset),
										i++);		
								
								PhraseMention m = new PhraseMention(surfaceForm,startText,endText,currentBuckSource, span);
								
								if(startOffset==0)
									m.setBefore(Token.START);
								else
									m.setBefore(tokens.get(startOffset-1));
								
								if(endOffset==tokens.size())
									m.setAfter(Token.END);
								else
									m.setAfter(tokens.get(endOffset));
								
								mentions.add(m);
							}
						}
					}
				}
				
				return mentions;
	}

	
	
	/**
	 * Returns token indexes {start, end}, end exclusive, after trimming a chunk, or null when
	 * nothing is left. Example: tags DT NN for chunk [0,2) move the start to 1, NN already ends
	 * the chunk, giving {1,2}. A single DT chunk [0,1) returns null at once.
	 */
	public static int[] cleanChunk(Span c,String[] tags) 
	{
		int startOffset =c.getStart();
		int endOffset =c.getEnd();
		
		String startPOS = tags[startOffset];
		String endPOS = tags[endOffset-1];
		
		// Skips leading determiner-like tags (DT, PDT, WDT), numbers, PR* pronoun tags, tags
		// containing a hyphen, POS possessives and commas.
		while(startPOS.startsWith("DT")||startPOS.endsWith("DT") ||startPOS.endsWith("CD") || startPOS.startsWith("PR") ||startPOS.contains("-") ||startPOS.contains("POS") ||startPOS.contains(","))  
		{
			if(c.getEnd()-startOffset<=1)
				return null;
			if(++startOffset==endOffset)
				break;
			startPOS = tags[startOffset];
		}
		
		
		// Drops trailing tokens until the last tag starts with N or CD or contains a comma. For
		// example, NN JJ ends after the NN. Like the start loop, it gives up with null once the
		// chunk's end is at most one token past the current start.
		while(!endPOS.startsWith("N") && !endPOS.startsWith("CD")&&  !endPOS.contains(",")) 			
		{
			if(c.getEnd()-startOffset<=1)
				return null;
			if(--endOffset==0)
				break;
			endPOS = tags[endOffset-1];
		}
		
			
		// Catches the case where trimming met or crossed from both sides.
		if(startOffset>=endOffset) {
			return null;
		}
	
		int[] ret = new int[2];
		ret[0] = startOffset;
		ret[1] = endOffset;
		return ret;
	}

 	

	/**
	 * Returns false and leaves initialized false if me.openNLPConfigFile is missing, or if the
	 * analyzer cannot be built or its models loaded.
	 */
	public boolean init(PipelineEnvironment env, Properties config) {
		if(!super.init(env, config))
			return false;

		this.initialized = false;

		String openNLPConfigFile = null;
		if(config.containsKey("me.openNLPConfigFile")) {
			openNLPConfigFile = config.getProperty("me.openNLPConfigFile");
		}		
		if(openNLPConfigFile==null) {
			logger.severe("me.openNLPConfigFile is not found");
			return false;
		}
		
		try {
			sa = new OpenNLPSyntacticAnalyzer(openNLPConfigFile, "en");	
		}catch(Exception e) {
			logger.severe("Cannot create OpenNLPSyntacticAnalyzer from config file: " + openNLPConfigFile);
			e.printStackTrace();
			return false;
		}
		// When me.openNLPSingletonModel is true, the static initSingletonModels runs before
		// sa.init(). Only IOException is caught on this path, so any other exception propagates
		// out of init.
		if(config.containsKey("me.openNLPSingletonModel") && Boolean.parseBoolean(config.getProperty("me.openNLPSingletonModel"))) {

			try {
				OpenNLPSyntacticAnalyzer.initSingletonModels(openNLPConfigFile);
				sa.setIsSingletonModels(true);		
				sa.init();
			} catch (IOException e) {
				logger.severe("Cannot load OpenNLP Models from config file: " + openNLPConfigFile);
				e.printStackTrace();
				return false;
			}				
			
		}else {
			try {
				sa.init();
			} catch (Exception e) {
				logger.severe("Cannot load OpenNLP Models from config file: " + openNLPConfigFile);
				e.printStackTrace();
				return false;
			}						
		}

		// Takes this thread's sentence splitter from the environment pool and builds a new one
		// when the pool returns null.
		ssplit = (StanfordNLPSSplit) env.getPoolResource(PipelineEnvResourcesType.S_SENTENCE_SPLITER_POOL, threadId, PipelineEnvResourcesType.S_SENTENCE_SPLITER);
		if(ssplit == null) {
			ssplit = new StanfordNLPSSplit();
		}
		
		this.initialized = true;
		return true;
	}

}
