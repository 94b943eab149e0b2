/*
 * Keeps two append-only inverted indexes on disk under a base directory and ranks similar posts
 * and blogs from them. The first index holds, per blog, the topic IDs of each post; the second
 * holds, per topic, the posts that carry it. Writers (addPost, addPosts, and computeSims, which
 * batches a tab-separated input into addPosts) append variable-byte encoded records to both index
 * files, and readers decode them back into the parallel-array collection types. getSimilarPosts
 * reads a post's topics from its blog file, loads each topic's post list, and scores candidates by
 * shared topics weighted by 1/ln of list length; getSimilarBlogs sums those post scores per blog.
 * Every path is built from the static base directory at call time, so the directory must be set
 * before any read or write.
 */
package pulse.sim;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import pulse.util.FileUtilities;
import pulse.util.VariableByteInteger;

public class Sims {
	
	/**
	 * Result set whose arrays are parallel: entry i is the post (blogIDs[i], postIDs[i]) with
	 * weight ws[i] and, when filled by the similarity methods, the topics it matched. From
	 * getPostsForTopic, ws holds the post's topic count; from the similarity methods it holds the
	 * score.
	 */
	public static class PostCollection{
		int [] blogIDs, postIDs; 
		double [] ws; //similarity or frequency
		TopicCollection [] topicsMatched;

	}
	/**
	 * Parallel arrays of topic IDs and their weights; from getTopicsForPost, each weight is how
	 * many times the topic occurs in the selected records.
	 */
	public static class TopicCollection{
		int [] topicIDs; 
		double [] ws;
	}
	/**
	 * Batch input for addPosts: entry i pairs a blog and post with a TopicCollection, of which
	 * only topicIDs is read. A negative blog ID marks a slot to skip.
	 */
	public static class PostsTopicsCollection{
		int [] blogIDs, postIDs;
		TopicCollection [] topicIDs;
	}
	/**
	 * Map key for a blog and post pair, used while scoring candidates.
	 */
	private static class BlogPostID{
		int blogID, postID;
		public String toString() {
			return blogID + " " + postID;
		}
		public BlogPostID(int b, int p) {
			blogID = b;
			postID = p;
		}
		public boolean equals(Object bp) {
			if(!(bp instanceof BlogPostID))
				return false;
			if(this.blogID == ((BlogPostID)bp).blogID && this.postID == ((BlogPostID)bp).postID)
				return true;
			else
				return false;
		}
		/**
		 * Different pairs can share a hash, for example (1,0) and (0,10000) both give 10000;
		 * equals still tells them apart.
		 */
		public int hashCode() {
			return this.blogID*10000+this.postID;
		}
	}
		
	/**
	 * Base directory for both indexes; paths under it use backslash separators.
	 */
	public static String _SIMSDIR = "c:\\data\\samplecorp\\pulse2";
	/**
	 * When set, blog-level queries (negative post ID) skip some topics to limit file reads; see
	 * getSimilarPosts.
	 */
	public static boolean _OPTIMIZEFORBLOGS = false;
	
	public static void setSimsDir(String s) {
		_SIMSDIR = s;
	}
	/**
	 * Topic IDs above 1000 are spread over subdirectories by thousands: topic 12345 maps to
	 * topicToPost\12\345.dat, and the 12 directory is created if it does not exist. Smaller IDs
	 * sit directly in topicToPost.
	 */
	private static String getTopicToPostFileName(int p) {
		
		if(p > 1000) {
			File f = new File(_SIMSDIR + "\\topicToPost\\" + (p / 1000) + "\\");
			if(!f.exists())
				f.mkdir();
			return _SIMSDIR + "\\topicToPost\\" + (p / 1000) + "\\" + (p % 1000) + ".dat";
		}
		return _SIMSDIR + "\\topicToPost\\" + p + ".dat";
	}
	private static String getBlogToTopicFileName(int p) {
		return _SIMSDIR + "\\blogToTopic\\" + p + ".dat";
	}
	
	/**
	 * Appends one post to the indexes: its record in the blog file, then a blog, post, topic-count
	 * triple to the file of each topic. Files are opened in append mode, so adding the same post
	 * twice stores it twice.
	 */
	public static void addPost(int blogID, int postID, int [] topicIDs) throws Exception {

		String fn = getBlogToTopicFileName(blogID);
		DataOutputStream dsOut = new DataOutputStream(new FileOutputStream(fn, true));
		
		
		byte [] abTopics = VariableByteInteger.encode(topicIDs);
		byte [] abPost = VariableByteInteger.encode(new int[]{postID});
		byte [] abBlog = VariableByteInteger.encode(new int[]{blogID});
		byte [] abNumTopics = VariableByteInteger.encode(new int[]{topicIDs.length});
		
		// Blog record layout is post ID, topic IDs, then the delimiter; getTopicFreqFromFileArray
		// relies on the delimiter decoding to -1 and being followed by the next post ID.
		dsOut.write(abPost);
		dsOut.write(abTopics);
		dsOut.write(VariableByteInteger._delim);
		dsOut.close();
		
		// A topic repeated in topicIDs gets the triple appended to its file once per occurrence,
		// and the count written is the array length including repeats.
		for(int i=0; i<topicIDs.length;i++) {
			fn = getTopicToPostFileName(topicIDs[i]);
			dsOut = new DataOutputStream(new FileOutputStream(fn, true));
			dsOut.write(abBlog);
			dsOut.write(abPost);
			dsOut.write(abNumTopics);
			dsOut.close();
		}
		
		
		
	}
	
	/**
	 * Batch form of addPost: builds every blog and topic byte stream in memory, checks the topic
	 * streams, then appends to each blog file and each topic file, opening each once. Files
	 * already written stay written if a later append fails.
	 */
	public static void addPosts(PostsTopicsCollection ptc) throws Exception {

		HashMap<Integer, ArrayList<Byte>> hmBlogToTopic = new HashMap<Integer, ArrayList<Byte>>();
		
		HashMap<Integer, ArrayList<Byte>> hmTopicToPost = new HashMap<Integer, ArrayList<Byte>>();
		
		// The check maps record the integers that were encoded, in step with the byte lists, so
		// the topic streams can be compared after decoding.
		HashMap<Integer, ArrayList<Integer>> hmBlogToTopicCheck = new HashMap<Integer, ArrayList<Integer>>();
		HashMap<Integer, ArrayList<Integer>> hmTopicToPostCheck = new HashMap<Integer, ArrayList<Integer>>();
		
		for(int i=0; i<ptc.blogIDs.length; i++) {
			int blogID = ptc.blogIDs[i];
			// computeSims fills unused array slots with -1, so those entries are passed over here.
			if(blogID < 0) //marks an unused slot in the collection
				continue;
			
			if(!hmBlogToTopic.containsKey(blogID))
				hmBlogToTopic.put(blogID, new ArrayList<Byte>());
			ArrayList<Byte> blogBytes = hmBlogToTopic.get(blogID);
			
			if(!hmBlogToTopicCheck.containsKey(blogID))
				hmBlogToTopicCheck.put(blogID, new ArrayList<Integer>());
			ArrayList<Integer> blogInts = hmBlogToTopicCheck.get(blogID);
			
			int postID = ptc.postIDs[i];
			
			int [] topicIDs = ptc.topicIDs[i].topicIDs;
			byte [] abTopics = VariableByteInteger.encode(topicIDs);
			byte [] abPost = VariableByteInteger.encode(new int[]{postID});
			byte [] abBlog = VariableByteInteger.encode(new int[]{blogID});
			byte [] abNumTopics = VariableByteInteger.encode(new int[]{topicIDs.length});
			
			for(int j=0;j<abPost.length;j++)
				blogBytes.add(abPost[j]);
			blogInts.add(blogID);
			
			for(int j=0;j<abTopics.length;j++)
				blogBytes.add(abTopics[j]);
			blogInts.add(postID);
			for(int j=0;j<VariableByteInteger._delim.length;j++)
				blogBytes.add(VariableByteInteger._delim[j]);
			
			for(int j=0; j<topicIDs.length;j++)
				blogInts.add(topicIDs[j]);
			
			for(int k=0; k < topicIDs.length; k++) {
				int topicID = topicIDs[k];
				if(!hmTopicToPost.containsKey(topicID))
					hmTopicToPost.put(topicID, new ArrayList<Byte>());
				ArrayList<Byte> topicBytes = hmTopicToPost.get(topicID);
				
				if(!hmTopicToPostCheck.containsKey(topicID))
					hmTopicToPostCheck.put(topicID, new ArrayList<Integer>());
				ArrayList<Integer> topicInts = hmTopicToPostCheck.get(topicID);
				
				
				for(int j=0;j<abBlog.length;j++)
					topicBytes.add(abBlog[j]);
				
				topicInts.add(blogID);
				
				for(int j=0;j<abPost.length;j++)
					topicBytes.add(abPost[j]);
				
				topicInts.add(postID);
				
				for(int j=0;j<abNumTopics.length;j++)
					topicBytes.add(abNumTopics[j]);
				
				topicInts.add(topicIDs.length);
				
			}
			
		}
		
		// Every topic stream is decoded and compared with the recorded integers before any file is
		// opened, so a mismatch throws without writing anything.
		Iterator<Integer> topicItCheck = hmTopicToPost.keySet().iterator();
		while(topicItCheck.hasNext()){
			int topicID = topicItCheck.next();
			ArrayList<Byte> alBytes = hmTopicToPost.get(topicID);
			
			ArrayList<Integer> alInts = hmTopicToPostCheck.get(topicID);
			
			byte [] aBytes = new byte[alBytes.size()];
			for(int j=0; j<aBytes.length; j++)
				aBytes[j] = (byte)(alBytes.get(j));
			
			int [] decoded = VariableByteInteger.decode(aBytes);
			// Only positions 0, 3, 6 and so on are compared, which is the blog ID of each triple.
			for(int j=0; j < decoded.length; j+=3) //first by blog, then by post, then by num topics
				if(decoded[j] != alInts.get(j))
					throw new Exception("Encoding problem.");
		}
			
		Iterator<Integer> blogIt = hmBlogToTopic.keySet().iterator();
		while(blogIt.hasNext()){
			int blogID = blogIt.next();
			
			String fn = getBlogToTopicFileName(blogID);
			DataOutputStream dsOut = new DataOutputStream(new FileOutputStream(fn, true));
			
			ArrayList<Byte> alBytes = hmBlogToTopic.get(blogID);
			
			byte [] aBytes = new byte[alBytes.size()];
			for(int j=0; j<aBytes.length; j++)
				aBytes[j] = (byte)(alBytes.get(j));
			dsOut.write(aBytes);
			
			dsOut.close();
			
			
		}
		
		Iterator<Integer> topicIt = hmTopicToPost.keySet().iterator();
		
		while(topicIt.hasNext()){
			int topicID = topicIt.next();
			String fn = getTopicToPostFileName(topicID);
			DataOutputStream dsOut = new DataOutputStream(new FileOutputStream(fn, true));
			
			ArrayList<Byte> alBytes = hmTopicToPost.get(topicID);
			byte [] aBytes = new byte[alBytes.size()];
			for(int j=0; j<aBytes.length; j++)
				aBytes[j] = (byte)(alBytes.get(j));
			
			VariableByteInteger.decode(aBytes);
			
			dsOut.write(aBytes);

			dsOut.close();
		}
		
	}
	
	/**
	 * Ranks posts similar to a whole blog, since a post ID of -1 selects every record in the blog
	 * file.
	 */
	public static PostCollection getSimilarPosts(int blogID, int maxToReturn) throws Exception {
	
		return getSimilarPosts(blogID, -1, maxToReturn);

	}
	
	/**
	 * Scores each post that shares a topic with the given post (or, with a negative post ID, with
	 * any post of the blog). A topic listed by n entries adds 1/ln(n) to each of them, so rarer
	 * topics count more: a topic in 100 entries adds about 0.217, one in 10 about 0.434. Only the
	 * maxToReturn best are returned, highest score first, each with its matched topics weighted
	 * 1/n.
	 */
	public static PostCollection getSimilarPosts(int blogID, int postID, int maxToReturn) throws Exception {
		

		PostCollection pcOut = new PostCollection();
		
		TopicCollection tc = getTopicsForPost(blogID, postID);
		
		PostCollection [] candidates = new PostCollection[tc.topicIDs.length];
		
		HashMap<Integer, Integer> topicDocFreq = new HashMap<Integer, Integer>();
		int skipped = 0;
		for(int i=0; i< tc.topicIDs.length; i++) {
			// Topics are skipped only for blog-level queries; a skipped topic leaves null in
			// candidates, and the scoring loop passes over nulls.
			if(_OPTIMIZEFORBLOGS && postID < 0) {
				// Weights are occurrence counts, so when the blog has more than 300 distinct
				// topics this drops the topics that occur only once in it.
				if(tc.topicIDs.length > 300 && tc.ws[i] < 1.5)
					{skipped++;continue;}
				
				// A topic file larger than 100000 bytes holds many entries, each of which would
				// get only a small 1/ln(n).
				if(new File(getTopicToPostFileName(tc.topicIDs[i])).length() > 100000)
					{skipped++;continue;}
			}
			
			candidates[i] = getPostsForTopic(tc.topicIDs[i]);
			// n here is the number of entries in the topic file, including repeats of the same
			// post.
			topicDocFreq.put(tc.topicIDs[i], candidates[i].blogIDs.length);
		}
		
		HashMap<BlogPostID, Double> candScore = new HashMap<BlogPostID, Double>();
		HashMap<BlogPostID, Double> candNormalizer = new HashMap<BlogPostID, Double>();
		HashMap<BlogPostID, ArrayList<Integer>> candMatchedTopics = new HashMap<BlogPostID, ArrayList<Integer>>(); 
				
		for(int i=0; i<candidates.length; i++) {
			if(candidates[i] == null)
				continue;
			for(int j=0; j<candidates[i].blogIDs.length; j++) {
				BlogPostID bp = new BlogPostID(candidates[i].blogIDs[j], candidates[i].postIDs[j]);
				
				if(!candScore.containsKey(bp)) {
					// A post matched by several topics collects one term per topic, and a topic
					// listed twice for the same post adds its term twice.
					candScore.put(bp, 1.0 / java.lang.Math.log(candidates[i].blogIDs.length));
					candNormalizer.put(bp, java.lang.Math.sqrt(candidates[i].ws[j]));
					candMatchedTopics.put(bp, new ArrayList<Integer>());
				}
				else {
					candScore.put(bp, candScore.get(bp) + (1.0) / java.lang.Math.log(candidates[i].blogIDs.length));
				}
				candMatchedTopics.get(bp).add(tc.topicIDs[i]);
			}
		}
			
		// keys are negated scores with a little noise, so the best candidates come first and ties stay distinct
		TreeMap<Double, BlogPostID> inverted = new TreeMap<Double, BlogPostID>();
			
		// Bounded top-k: the map holds at most maxToReturn keys, and once it is full a new key
		// smaller than the current largest replaces it. The noise is at most 1e-7, so equal scores
		// get different keys instead of overwriting each other.
		Iterator<Map.Entry<BlogPostID, Double>> it = candScore.entrySet().iterator();
		while(it.hasNext()) {
			
			Map.Entry<BlogPostID, Double> e = it.next();
			
			double valPlusNoise = -e.getValue()+java.lang.Math.random()*0.0000001;
			
			if(inverted.size() < maxToReturn)
				inverted.put(valPlusNoise, e.getKey());
			else
				if(valPlusNoise < inverted.lastEntry().getKey()) {
					// Insert first, then drop the largest key, so the map is back to maxToReturn
					// entries.
					inverted.put(valPlusNoise, e.getKey());
					inverted.remove(inverted.lastKey());
				}

			
		}
		
		Iterator<Map.Entry<Double, BlogPostID>> it2 = inverted.entrySet().iterator();
		int i = 0, j=0;
		pcOut.blogIDs = new int[inverted.size()];
		pcOut.postIDs = new int[inverted.size()]; 
		pcOut.ws = new double[inverted.size()];
		pcOut.topicsMatched = new TopicCollection[inverted.size()];
		// One mutable key is reused for lookups; this works because equals and hashCode read the
		// current fields and the key is never stored in a map.
		BlogPostID bpKey = new BlogPostID(-1,-1); 
		while(it2.hasNext()) {
			Map.Entry<Double, BlogPostID> e = it2.next();
			pcOut.blogIDs[i] = e.getValue().blogID;
			pcOut.postIDs[i] = e.getValue().postID;
			
			bpKey.blogID = pcOut.blogIDs[i];
			bpKey.postID = pcOut.postIDs[i];
			ArrayList<Integer> topicsMatched = candMatchedTopics.get(bpKey);
			
			pcOut.topicsMatched[i] = new TopicCollection();
			pcOut.topicsMatched[i].topicIDs = new int[candMatchedTopics.get(bpKey).size()];
			pcOut.topicsMatched[i].ws = new double[candMatchedTopics.get(bpKey).size()];
			
			for(j=0; j<topicsMatched.size();j++) {
				pcOut.topicsMatched[i].topicIDs[j] = topicsMatched.get(j);
				// Example: a topic whose file lists 50 entries gets weight 0.02.
				pcOut.topicsMatched[i].ws[j] = 1./(double)(topicDocFreq.get(topicsMatched.get(j)));
			}
			
			// Keys ascend, so scores come out highest first; the returned score still includes the
			// small noise.
			pcOut.ws[i++] = -e.getKey();
		}
		
		return pcOut;
	}
	
	/**
	 * Aggregates post results into blog results: it fetches five times maxToReturn similar posts,
	 * sums their scores per blog and keeps the maxToReturn highest blogs. Example: two posts of
	 * blog 7 scoring 0.4 and 0.3 give blog 7 a score of 0.7.
	 */
	public static PostCollection getSimilarBlogs(int blogID, int postID, int maxToReturn) throws Exception {
		
		PostCollection pc = getSimilarPosts(blogID, postID, maxToReturn*5);
		PostCollection pcAgg = new PostCollection();
		HashMap<Integer, Double> blogIDScore = new HashMap<Integer, Double>();
		HashMap<Integer, ArrayList<Integer>> blogIDMatchedTopics = new HashMap<Integer, ArrayList<Integer>>();
		// All weights come from one getSimilarPosts call, where each topic has a single 1/n
		// weight, so overwriting the weight per topic loses nothing.
		HashMap<Integer, Double> topicDocW = new HashMap<Integer, Double>(); 
		
		for(int i=0; i< pc.blogIDs.length; i++) {
			int simID = pc.blogIDs[i];
			double score = pc.ws[i];
			
			if(!blogIDScore.containsKey(simID)) {
				blogIDScore.put(simID, score);
				blogIDMatchedTopics.put(simID, new ArrayList<Integer>());
			}
			else
				blogIDScore.put(simID, blogIDScore.get(simID) + score);
			
			for(int j=0; j<pc.topicsMatched[i].topicIDs.length; j++) {
				int topicID = pc.topicsMatched[i].topicIDs[j];
				double topicW = pc.topicsMatched[i].ws[j];
				// Matched topics are concatenated across a blog's posts, so a topic shared by
				// several of its posts appears several times.
				blogIDMatchedTopics.get(simID).add(topicID);
				topicDocW.put(topicID, topicW);
			}
		}
		
		TreeMap<Double, Integer> inverted = new TreeMap<Double, Integer>();
			
		Iterator<Map.Entry<Integer, Double>> it = blogIDScore.entrySet().iterator();
		while(it.hasNext()) {
			
			Map.Entry<Integer, Double> e = it.next();
			
			// Same bounded top-k selection as in getSimilarPosts.
			double valPlusNoise = -e.getValue()+java.lang.Math.random()*0.0000001;
			
			if(inverted.size() < maxToReturn)
				inverted.put(valPlusNoise, e.getKey());
			else
				if(valPlusNoise < inverted.lastEntry().getKey()) {
					inverted.put(valPlusNoise, e.getKey());
					inverted.remove(inverted.lastKey());
				}
		}
		
		Iterator<Map.Entry<Double, Integer>> it2 = inverted.entrySet().iterator();
		int i = 0;
		pcAgg.blogIDs = new int[inverted.size()];
		pcAgg.postIDs = new int[inverted.size()]; 
		pcAgg.ws = new double[inverted.size()];
		pcAgg.topicsMatched = new TopicCollection[inverted.size()];
		while(it2.hasNext()) {
			Map.Entry<Double, Integer> e = it2.next();
			pcAgg.blogIDs[i] = e.getValue();
			// -1 marks that the entry stands for a whole blog.
			pcAgg.postIDs[i] = -1;
						
			pcAgg.topicsMatched[i] = new TopicCollection();
			
			ArrayList<Integer> topicsMatched = blogIDMatchedTopics.get(pcAgg.blogIDs[i]);
			
			pcAgg.topicsMatched[i].topicIDs = new int[topicsMatched.size()];
			pcAgg.topicsMatched[i].ws = new double[topicsMatched.size()];
			
			for(int j=0; j < topicsMatched.size(); j++) {
				pcAgg.topicsMatched[i].topicIDs[j] = topicsMatched.get(j);
				pcAgg.topicsMatched[i].ws[j] = topicDocW.get(topicsMatched.get(j));
			}
			
			
			
			pcAgg.ws[i++] = -e.getKey();
		}
		
		return pcAgg;
		
	}
	public static PostCollection getSimilarBlogs(int blogID, int maxToReturn) throws Exception {
		return getSimilarBlogs(blogID, -1, maxToReturn);
	}
	
	/**
	 * Loads a topic's file and splits the decoded integers into blog, post, topic-count triples;
	 * ws holds the count.
	 */
	public static PostCollection getPostsForTopic(int topicID) throws Exception {
	
		PostCollection pc;
		String fn = getTopicToPostFileName(topicID);
		
		
		byte [] aBytes = FileUtilities.readFileToByteArray(fn);	
		int [] aTopicFile = VariableByteInteger.decode(aBytes);		
				
		int len = aTopicFile.length / 3;
		pc = new PostCollection();
		pc.blogIDs = new int[len];
		pc.postIDs = new int [len];
		pc.ws = new double [len];
		int outid = 0;
		// Each pass consumes three values: two increments inside the body plus the loop's own.
		for(int i=0; i < aTopicFile.length; i++) {
			pc.blogIDs[outid] = aTopicFile[i++];
			pc.postIDs[outid] = aTopicFile[i++];
			pc.ws[outid++] = aTopicFile[i];
		}
		
		return pc;
	
	}
	
	/**
	 * Decodes the blog's file and counts topic occurrences in the records of the given post, or in
	 * all records when postID is negative; the map yields topics in ascending ID order.
	 */
	public static TopicCollection getTopicsForPost(int blogID, int postID) throws Exception {

		
		String fn = getBlogToTopicFileName(blogID);
		byte [] aBytes = FileUtilities.readFileToByteArray(fn);	
		int [] aTopicFile = VariableByteInteger.decode(aBytes);		
		
		TreeMap<Integer, Double> tm = getTopicFreqFromFileArray(aTopicFile, postID);
		TopicCollection tc = new TopicCollection();
		tc.topicIDs = new int[tm.size()];
		tc.ws = new double[tm.size()];
		Iterator<Map.Entry<Integer, Double>> it = tm.entrySet().iterator();
		int i=0;
		while(it.hasNext()) {
			Map.Entry<Integer, Double> e = it.next();
			tc.topicIDs[i] = e.getKey();
			tc.ws[i++] = e.getValue();
		}
		
		
		
		return tc;
	
	}
	
	public static TopicCollection getTopicsForBlog(int blogID) throws Exception {
		return getTopicsForPost(blogID, -1);
	}

	/**
	 * The parameter named blogID is compared with the post ID at the start of each record. Records
	 * are split at the -1 separator and the first post ID sits at index 0, so the loop starts at
	 * 1.
	 */
	private static TreeMap<Integer, Double> getTopicFreqFromFileArray(int [] aTopicFile, int blogID) {
		
		TreeMap<Integer, Double> out = new TreeMap<Integer, Double>();
		
		boolean inRequestedPost = false;
		// Example: decoded [5, 9, 9, -1, 6, 9] with ID 5 gives {9=2}; with a negative ID the post
		// IDs 5 and 6 are skipped and the result is {9=3}.
		if(blogID < 0 || aTopicFile[0] == blogID)
			inRequestedPost = true;
		for(int i=1; i<aTopicFile.length; i++) {
			
			if(aTopicFile[i] == -1) {
				
				if(blogID < 0)
					i++;
				else{
					// addPost always ends a record with the separator, so a separator at the very
					// end closes the last record with nothing after it.
					if(i+1 < aTopicFile.length) {
						i++;
						if(blogID == aTopicFile[i])
							inRequestedPost = true;
						else
							inRequestedPost = false;
					}
					else
						inRequestedPost = false;
				}
			}
			else
				if(inRequestedPost) {

					// A post stored in several records, for example because it was added twice,
					// has its counts summed across them.
					if(!out.containsKey(aTopicFile[i]))
						out.put(aTopicFile[i], 1.);
					else
						out.put(aTopicFile[i], out.get(aTopicFile[i]) + 1.);
				}
				

			
		}
		
		return out;
	}	
	
	/**
	 * Reads a tab-separated file of post ID, blog ID and topic ID lines and feeds the posts to
	 * addPosts in batches of 100000. The lines of one post must be consecutive; if they are split,
	 * the post is stored as separate records.
	 */
	private static void computeSims() throws Exception {
        BufferedReader brIn = new BufferedReader(new FileReader("c:\\data\\samplecorp\\pulse\\nouns.txt"));
        try {

        String sLine;
        ArrayList<Integer> topicsList = new ArrayList<Integer>();
        int lastPostID = -1, lastBlogID = -1;
        
        PostsTopicsCollection ptc = new PostsTopicsCollection();
        ptc.blogIDs = new int[100000];
        ptc.postIDs = new int[100000]; 
        ptc.topicIDs = new TopicCollection[100000];
        // Slots left at -1 are skipped by addPosts, which matters for the last, partly filled
        // batch.
        Arrays.fill(ptc.blogIDs, -1);
        int idx = 0;
        while((sLine = brIn.readLine()) != null) {
             String [] fields = sLine.split("\t");
             
             int blogID = Integer.parseInt(fields[1]);
             int postID = Integer.parseInt(fields[0]);
             
             int topicID = Integer.parseInt(fields[2]);
             
             // On the first line lastBlogID is still -1, so the empty group flushed here gets blog
             // ID -1 and is skipped by addPosts.
             if(blogID != lastBlogID || postID != lastPostID) {
            	 
            	 if(blogID >= 0) {
            		 	
	            	 int [] topics = new int[topicsList.size()];
	            	 for(int i=0; i<topics.length;i++)
	            		 topics[i] = topicsList.get(i);
	            	 ptc.blogIDs[idx] = lastBlogID;
	            	 ptc.postIDs[idx] = lastPostID; 
	            	 ptc.topicIDs[idx] = new TopicCollection();
	            	 ptc.topicIDs[idx++].topicIDs = topics;
	            	 topicsList = new ArrayList<Integer>();
	            	 
	            	 if(idx % 1000 == 0) {
	            		 System.out.println(idx + "..");
	            	 }
	            	 
	            	 // A full batch is written and replaced by a fresh one, so memory holds at
	            	 // most one batch.
	            	 if(idx == 100000) {
	            		 addPosts(ptc);
	            		 ptc = new PostsTopicsCollection();
	            		 ptc.blogIDs = new int[100000];
	            		 ptc.postIDs = new int[100000]; 
	            		 ptc.topicIDs = new TopicCollection[100000];
	            		 Arrays.fill(ptc.blogIDs, -1);
	            		 idx = 0;  
	            	 }
            	 }
             }
             lastBlogID = blogID;
             lastPostID = postID;
             
             topicsList.add(topicID);
             
       }
       
       int [] topics = new int[topicsList.size()];
       for(int i=0; i<topics.length;i++)
    		 topics[i] = topicsList.get(i);
       
       // Flushes the last group, which the loop writes only when a new key appears. For an empty
       // input file this stores an empty group with blog ID -1, which addPosts skips.
       ptc.blogIDs[idx] = lastBlogID;
       ptc.postIDs[idx] = lastPostID; 
       ptc.topicIDs[idx] = new TopicCollection();
       ptc.topicIDs[idx++].topicIDs = topics;
       
       addPosts(ptc);
       
       } finally {
       brIn.close(); 
       }
	}
	
	/**
	 * Prints the similar-blog result for one fixed blog and post: the parallel arrays first, then
	 * each entry's matched topics and weights.
	 */
	public static void main(String [] args) throws Exception{
	
		PostCollection pc = getSimilarBlogs(1261, 168447, 100);
		
		System.out.println(Arrays.toString(pc.blogIDs));
		System.out.println(Arrays.toString(pc.postIDs));
		System.out.println(Arrays.toString(pc.ws));
		for(int i=0; i<pc.topicsMatched.length;i++) {
			System.out.println("Matched topic for " + i + ": " + pc.blogIDs[i]+" "+pc.postIDs[i]);
			System.out.println(Arrays.toString(pc.topicsMatched[i].topicIDs));
			System.out.println(Arrays.toString(pc.topicsMatched[i].ws));
		}
		
	}
	

	
	


}
