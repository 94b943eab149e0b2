package edu.melvatix.websail.el.data.tac;

import edu.melvatix.websail.el.generalUtils.FileReadUtils;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps between TAC KB entity ids and Wikipedia page ids through the entity map that
 * ExtractKBPRefEntities writes ("pageId\tentityId" lines), and turns ranked mentions into answers.
 */
public class TACEntityUtil {

	/**
	 * Page id of every KB entity id of the map file.
	 */
	public static HashMap<String, Integer> loadEntityIdMap2PageId(String entityMapFile) throws IOException {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for (Map.Entry<Integer, String> e : FileReadUtils.getMapIntToString(entityMapFile).entrySet()) {
			map.put(e.getValue().trim(), e.getKey());
		}
		return map;
	}

	/**
	 * KB entity id of every page id of the map file.
	 */
	public static HashMap<Integer, String> loadPageId2EntityIdMap(String entityMapFile) throws IOException {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		for (Map.Entry<Integer, String> e : FileReadUtils.getMapIntToString(entityMapFile).entrySet()) {
			map.put(e.getKey(), e.getValue().trim());
		}
		return map;
	}

	/**
	 * The gold Wikipedia title of a query's entity id. No entity id (an evaluation query without
	 * gold) gives null. A NIL id, or a KB entity with no page in entityMap, gives title id 0 (the
	 * NIL gold of RunExperiment) with the entity id as title.
	 */
	public static WikiTitle entityToWikiTitle(String entityId, HashMap<String, Integer> entityMap,
			HashMap<Integer, String> titleMap) {
		if (entityId == null) {
			return null;
		}
		Integer pageId = entityMap.get(entityId);
		if (pageId == null) {
			return new WikiTitle(0, entityId);
		}
		String title = titleMap.get(pageId);
		return new WikiTitle(pageId, title != null ? title : entityId);
	}

	/**
	 * The answer for a ranked mention: the KB entity of its top candidate, or else a NIL id. NIL
	 * mentions whose top candidate is the same page (or, with no candidate, whose surface forms are
	 * equal ignoring case) share one NIL id; nilMap keeps those ids across calls and numbers new
	 * ones NIL0001, NIL0002, ... The query id is the mention's source id.
	 */
	public static TACAnswer getTACAnswer(ArticleMention m, HashMap<Integer, String> title2entityMap,
			HashMap<String, String> nilMap) {
		String queryId = m.getSource();
		Candidate top = null;
		if (m.getCandidates() != null && !m.getCandidates().isEmpty()) {
			top = m.getCandidates().get(0);
			String entityId = title2entityMap.get(top.getTitleId());
			if (entityId != null) {
				return new TACAnswer(queryId, entityId);
			}
		}
		String key = top != null ? "page:" + top.getTitleId()
				: "surface:" + m.getSurfaceForm().trim().toLowerCase();
		String nilId = nilMap.get(key);
		if (nilId == null) {
			nilId = String.format("NIL%04d", nilMap.size() + 1);
			nilMap.put(key, nilId);
		}
		return new TACAnswer(queryId, nilId);
	}
}
