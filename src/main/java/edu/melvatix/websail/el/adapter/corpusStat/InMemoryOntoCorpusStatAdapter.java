/*
 * Keeps corpus statistics in memory, keyed by language and then by id. Each entry is deserialized
 * from its stat file on first request, and later calls from any instance read the shared static
 * map.
 */
package edu.melvatix.websail.el.adapter.corpusStat;

import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;

import java.io.IOException;
import java.util.HashMap;

public class InMemoryOntoCorpusStatAdapter extends OntoCorpusStatAdapter {
	
	/**
	 * Static, so all adapter instances share one cache. The outer key is the language and the
	 * inner key is the id.
	 */
	static HashMap<String, HashMap<String, CorpusStat>> corpusStatHashMap = new HashMap<String, HashMap<String, CorpusStat>> ();
	
	
	@Override
	public CorpusStat getCorpusStat(String language,String id) {
		// Locking on the class covers the static map, so lookups from any instance are serialized.
		synchronized (InMemoryOntoCorpusStatAdapter.class) {
		if(!corpusStatHashMap.containsKey(language)){
			corpusStatHashMap.put(language, new HashMap<String, CorpusStat>());
		}
		if (!corpusStatHashMap.get(language).containsKey(id)) {	
			try {
				CorpusStat cs = CorpusStatSerializer.deserialize(getCorpusStatFileName(language, id));
				// A null result is not cached, so the next call for that id reads the file again.
				// After an IOException the final get also yields null.
				if(cs == null){
					return null;
				 }else {
					corpusStatHashMap.get(language).put(id, cs);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return corpusStatHashMap.get(language).get(id);
		}
	}
}
