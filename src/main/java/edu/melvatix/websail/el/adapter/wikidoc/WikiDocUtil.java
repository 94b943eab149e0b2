/*
 * Converts parsed wiki links and stored mention and candidate documents into in-memory mentions
 * and candidates, and opens the authenticated database that holds those documents. A wiki link
 * becomes an article mention whose gold title can be corrected through a title-to-id redirect map.
 * A mention document becomes a mention whose candidates either get probability and count features
 * computed here, or get feature groups from a stored feature set. Candidate feature groups can
 * also be packed back into a feature set document keyed by its mention. The connection method is
 * the only one that holds a resource, and its caller must close that resource.
 */
package edu.melvatix.websail.el.adapter.wikidoc;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import edu.melvatix.websail.el.adapter.wikidoc.model.ArticleSource;
import edu.melvatix.websail.el.adapter.wikidoc.model.CandidateDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureSetDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.LinkSource;
import edu.melvatix.websail.el.adapter.wikidoc.model.MMULDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiPageLocationType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

public class WikiDocUtil {
	/**
	 * Pairs a client with the database opened from it, so whoever holds this can close the client
	 * once done with the database.
	 */
	public static class WikiDocMongoInfo{
		MongoClient mongoClient;
		DB db;

		public WikiDocMongoInfo(MongoClient mongoClient, DB db) {
			super();
			this.mongoClient = mongoClient;
			this.db = db;
		}

		public MongoClient getMongoClient() {
			return mongoClient;
		}

		public DB getDb() {
			return db;
		}

		public void setMongoClient(MongoClient mongoClient) {
			this.mongoClient = mongoClient;
		}

		public void setDb(DB db) {
			this.db = db;
		}

	}
	
	/**
	 * The mention m supplies the surface and offsets, aSource supplies the article id (as a
	 * string) and title, and mSource supplies the gold title and the wiki link it came from.
	 */
	public static MMULDoc mentionToMMUL(ArticleMention m, WikiTitle aSource, ArticleMention mSource){
		ArticleSource.EmptyAS aS = new ArticleSource.EmptyAS(aSource.getTitleId()+"", aSource.getTitle());
		LinkSource.ArticleLS lS = new LinkSource.ArticleLS(mSource.getGoldAnnotation(), mSource.getSourceLink());
		MMULDoc mmul = new MMULDoc(aS, lS, m.getSurfaceForm(), m.getStartOffset(), m.getEndOffset());
		return mmul;
	}	

	public static Mention toMention(WikiLink link){
		return toMention(link, null);
	}
	
	public static ArrayList<Mention> toMentions(ArrayList<WikiLink> links){
		return toMentions(links, null);
	}
	
	public static Mention toMention(WikiLink link, HashMap<String, Integer> redirectMap){
		ArticleMention m = new ArticleMention(link.getSurface(), link.getOffset(),link.getEndOffset());
		// The gold title is a new WikiTitle built from the link target, so changing its id below
		// leaves the link target itself unchanged.
		WikiTitle gold = new WikiTitle(link.getTarget().getId(), link.getTarget().getTitle());
		m.setGoldAnnotation(gold);
		m.setSourceLink(link);
		//correct for redirects
		if(redirectMap != null){
			// The lookup uses the target title, and only the id is replaced: a target titled A
			// that maps to 42 keeps title A with id 42. A title missing from the map keeps the
			// parsed id.
			Integer titleId = redirectMap.get(link.getTarget().getTitle());
			if(titleId != null){
				m.getGoldAnnotation().setTitleId(titleId);
			}
		}
		return m;
	}
	
	public static ArrayList<Mention> toMentions(ArrayList<WikiLink> links, HashMap<String, Integer> redirectMap){
		ArrayList<Mention> mentions = new ArrayList<Mention>();
		for(WikiLink link : links){
			// Zero-length links and links inside tables or templates are dropped, so the result
			// can be shorter than links and its positions may not line up with those of links.
			if(link.getOffset() == link.getEndOffset() || link.getLocType() == WikiPageLocationType.OTHER_TABLE || link.getLocType() == WikiPageLocationType.MAIN_TABLE || link.getLocType() == WikiPageLocationType.TEMPLATE)
				continue;
			mentions.add(toMention(link, redirectMap));
		}
		return mentions;
	}
	
	/**
	 * Reads credentials from a properties file and connects to two fixed replica members. It then
	 * opens the database named after the language plus "wiki", so "en" gives "enwiki".
	 */
	public static WikiDocMongoInfo connectWikiDocMongo (String language) throws FileNotFoundException, IOException{
		MongoClient mongoClient = null;
		DB db = null;		
		Properties  mongoConfig = new Properties();
				
		FileInputStream configStream = new FileInputStream("config/mongo.config");
		// The stream is closed even if loading fails, and the IOException then propagates before
		// any client exists.
		try {
			mongoConfig.load(configStream);
		} finally {
			configStream.close();
		}
		mongoClient = new MongoClient(Arrays.asList(
				new ServerAddress("mongo-node1.example", 27017),new ServerAddress("mongo-node2.example", 27017)));
		// Reads go to secondaries when one is available, so documents written a moment ago may not
		// be visible yet.
		mongoClient.setReadPreference(ReadPreference
				.secondaryPreferred());
		db = mongoClient.getDB(language+"wiki");
		// Any runtime failure here closes the client before rethrowing, so no connection is left
		// open. That includes a missing password property, which makes getProperty return null.
		try {
			db.authenticate(mongoConfig.getProperty("mongo_wiki.username"),
					mongoConfig.getProperty("mongo_wiki.password").toCharArray());
		} catch (RuntimeException e) {
			mongoClient.close();
			throw e;
		}
		// From here the caller owns the client and must close it.
		return new WikiDocMongoInfo(mongoClient, db);
	}

	public static Mention toMention(MentionDoc mentionDoc) {
		return toMention(mentionDoc, true);
	}

	/**
	 * The candidate list of mentionDoc must not be null. Each built candidate gets a
	 * back-reference to the new mention before it is added.
	 */
	private static Mention toMention(MentionDoc mentionDoc, boolean withFeatures) {
		ArticleMention m = new ArticleMention(mentionDoc.getSurface(), mentionDoc.getStartOffset(),mentionDoc.getEndOffset());
		m.setSourceMention(mentionDoc);
		m.setGoldAnnotation(mentionDoc.getGold());
		
		m.setCandidates(new ArrayList<Candidate>());
		for(CandidateDoc c : mentionDoc.getCandidates()){
			Candidate candidate = toCandidate(mentionDoc, c, withFeatures);
			candidate.setMention(m);
			m.getCandidates().add(candidate);
		}
		return m;
	}

	/**
	 * Candidates are built without features, then kept only if fsd holds a feature document for
	 * their title id. A null fsd leaves the mention with no candidates at all.
	 */
	public static Mention toMention(MentionDoc mentionDoc, FeatureSetDoc fsd){
		Mention m =  toMention(mentionDoc, false);
		if(fsd == null){
			m.setCandidates(new ArrayList<Candidate>());
			return m;
		}
		setFeatureSets(m.getCandidates(), fsd.getFeatureMap());
		for(Candidate c : m.getCandidates()){
			c.setMention(m);
		}
		return m;
	}
	
	public static Candidate toCandidate(MentionDoc m, CandidateDoc c){
		return toCandidate(m, c, true);
	}
	
	private static Candidate toCandidate(MentionDoc m, CandidateDoc c, boolean withFeatures){
		Candidate candidate = new Candidate(c.getConcept().getTitleId(), c.getConcept().getTitle());
		if(!withFeatures) return candidate;
		// set features
		int exMentionCount = (int)(c.getExCProb()*c.getExCDenom()) + 1;
		int inMentionCount = (int)(c.getInCProb()*c.getInCDenom()) + 1;
		int exMentionNCCount = (int)(c.getExNCProb()*c.getExNCDenom()) + 1;
		int inMentionNCCount = (int)(c.getInNCProb()*c.getInNCDenom()) + 1;

		Double[] probs = new Double[6];
		probs[0]=c.getInCProb();
	    probs[1]=c.getExCProb();
	    probs[2]=c.getInNCProb();
	    probs[3]=c.getExNCProb();
	    //probs[4]: mixture of 0 and 1
	    probs[4] = (c.getExCProb()*exMentionCount + c.getInCProb()*inMentionCount);
	    probs[4] = probs[4]/(exMentionCount+inMentionCount);
	    //probs[5]: mixture of 2 and 3
	    probs[5]=(c.getExNCProb()*exMentionNCCount + c.getInNCProb()*inMentionNCCount);
	    probs[5] = probs[5]/(exMentionNCCount+inMentionNCCount);
		candidate.setProbabilityFeatures(probs);
		
		Double[] counts = new Double[8];
		// The first four counts are the link-count products as doubles, without the added one. The
		// last four are the raw denominators.
		counts[0]=c.getInCProb()*c.getInCDenom(); 
		counts[1]=c.getExCProb()*c.getExCDenom();
	    counts[2]=c.getInNCProb()*c.getInNCDenom();
	    counts[3]=c.getExNCProb()*c.getExNCDenom();
	    
	    counts[4]=(double)c.getInCDenom();
	    counts[5]=(double)c.getExCDenom();
	    counts[6]=(double)c.getInNCDenom();
	    counts[7]=(double)c.getExNCDenom();
	    
	    candidate.setLinkCountFeatures(counts);
	    
	    // Surrounding whitespace is ignored, but the comparison is case-sensitive.
	    candidate.setIsMentionExact(m.getSurface().trim().equals(c.getSurface().trim()));
	    // check if same as title
	    candidate.setIsTitle(m.getSurface().trim().replaceAll(" ", "_").toLowerCase().equals(c.getConcept().getTitle().toLowerCase()));
	    
		return candidate;
	}

	/**
	 * Mutates candidates in place: each candidate whose title id has no entry in fs is removed,
	 * and every other candidate takes that entry's feature groups.
	 */
	public static void setFeatureSets(ArrayList<Candidate> candidates, HashMap<Integer, FeatureDoc> fs) {
		for(int i=0; i<candidates.size(); i++){
			Candidate c = candidates.get(i);			
			FeatureDoc fd = fs.get(c.getWikiTitle().getTitleId());
			if(fd == null){
				candidates.remove(i);
				// Steps back so that the element shifted into slot i is checked on the next pass
				// rather than skipped.
				i--;
			}else
				c.setFeatureGroups(fd.getFeatureGroups());
		}				
	}

	/**
	 * Produces one feature document per candidate, in candidate order, tagged with the mention key
	 * so the set can be matched back to its mention document.
	 */
	public static FeatureSetDoc toFeatureSet(Mention m ,ArrayList<Candidate> candidates,
			String mentionDocKey) {
		FeatureSetDoc fsd = new FeatureSetDoc();
		ArrayList<FeatureDoc> fds = new ArrayList<FeatureDoc>();
		for(Candidate c: candidates){
			FeatureDoc fd = toFeatureDoc(c, m);
			fds.add(fd);
		}
		fsd.setFeatureDocs(fds);
		fsd.setMentionKey(mentionDocKey);
		return fsd;
	}

	public static FeatureDoc toFeatureDoc(Candidate c, Mention m) {
		FeatureDoc fd = new FeatureDoc();
		fd.setConceptId(c.getTitleId());
		fd.setFeatureGroups(c.getFeatureGroups());
		return fd;
	}


}
