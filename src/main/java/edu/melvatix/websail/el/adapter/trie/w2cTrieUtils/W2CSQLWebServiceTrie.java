/*
 * A W2CSQLTrie whose lookups go to a remote HTTP service instead of a database. Each call
 * lowercases and joins the tokens, URL-encodes the text in ISO-8859-1 into the request path, and
 * decodes the JSON body with Gson. A non-200 status or an IOException yields an empty result, not
 * an exception, so callers see a failed request the same way as no matches.
 */
package edu.melvatix.websail.el.adapter.trie.w2cTrieUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLCandidate;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrieMaximalMatch;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.candidateComparators.W2CSQLTrieComparatorImpl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class W2CSQLWebServiceTrie  extends W2CSQLTrie{

	private static final long serialVersionUID = -1425285748747623191L;

	@Override
	public ArrayList<W2CSQLTrieMaximalMatch> getMaximalMatchingCandidates(String words[], W2CSQLTrieComparatorImpl comparator,int limit, int gLimit) throws SQLException {
		ArrayList<W2CSQLTrieMaximalMatch> response = new ArrayList<W2CSQLTrieMaximalMatch>();
		String text= "" ;
		for(String s : words ){
			text = text + s.toLowerCase()+" ";
		}
		// Each '+' becomes the text %2B, which URLEncoder then encodes again to %252B. Example:
		// ["New","York"] joins to "new york" and is sent as "new+york".
		text = text.trim().replaceAll("\\+", "%2B");
		try {
			URL u;
			try {
				// limit and gLimit travel as path segments, not query parameters.
				u = new URL("http://trie-service.example:8080/websailtrie/trie/maximalMatching/"+URLEncoder.encode(text,"ISO-8859-1") + "/limit/"+limit+"/glimit/"+gLimit);
				HttpURLConnection uc = (HttpURLConnection)u.openConnection();
				try {
					uc.connect();
					int responseCode = uc.getResponseCode();
					Gson g = new Gson();
					Type listType = new TypeToken<ArrayList<W2CSQLTrieMaximalMatch>>() {}.getType();
					if(HttpURLConnection.HTTP_OK == responseCode){
						try (InputStreamReader reader = new InputStreamReader(uc.getInputStream())) {
							response = (ArrayList<W2CSQLTrieMaximalMatch>) g.fromJson(reader , listType);
						}
					}
					for(int i =0;i<response.size(); i++){
						// Gson fills fields directly without calling setters, so each match's
						// candidate map is passed back through setAllCandidates after decoding.
						response.get(i).setAllCandidates(response.get(i).getAllCandidates());
					}
				} finally {
					// Disconnecting in finally releases the HTTP connection even when reading or
					// parsing throws.
					uc.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
			return response;
		}
		finally{
		}
		
	}

	@Override
	public HashMap<String, TreeSet<W2CSQLCandidate>> getAllCandidates(
			String words[], int limit) throws SQLException {
		// Joins the tokens the same way as the maximal-match call, but without the '+'
		// replacement, then hands them to the string overload.
		String text= "" ;
		for(String s : words ){
			text = text + s.toLowerCase()+" ";
		}
		text = text.trim();

		return getAllCandidates(text, limit);
	}


	@Override
	public TreeSet<W2CSQLCandidate> getCandidateSet(String[] surfaceFormTokens,
			String surfaceForm, int limit) throws SQLException {
		// Always null: this class offers no single-surface candidate-set lookup.
		return null;
	}

	public HashMap<String, TreeSet<W2CSQLCandidate>> getAllCandidates(String text,
			int limit) {
		// Starts empty, so a non-200 status or an IOException returns an empty map.
		HashMap<String, TreeSet<W2CSQLCandidate>>  response=new HashMap<String, TreeSet<W2CSQLCandidate>> ();
		try {
			URL u;
			try {
				u = new URL("http://trie-service.example:8080/websailtrie/trie/getCandidates/"+URLEncoder.encode(text,"ISO-8859-1") + "/topCandidatesLimit/"+limit);
				HttpURLConnection uc = (HttpURLConnection)u.openConnection();
				try {
					uc.connect();
					int responseCode = uc.getResponseCode();
					Gson g = new Gson();
					Type listType = new TypeToken<HashMap<String, TreeSet<W2CSQLCandidate>>>() {}.getType();
					if(HttpURLConnection.HTTP_OK == responseCode){
						try (InputStreamReader reader = new InputStreamReader(uc.getInputStream())) {
							response = (HashMap<String, TreeSet<W2CSQLCandidate>>) g.fromJson(reader , listType);
						}
					}
				} finally {
					uc.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return response;
		}
		finally{
		}
	}
}
