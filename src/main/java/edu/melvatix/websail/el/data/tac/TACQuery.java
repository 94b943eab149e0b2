package edu.melvatix.websail.el.data.tac;

/**
 * One TAC entity-linking query: a name mentioned in a source document, its character span in that
 * document and, when a gold file was read, the KB entity id it links to (an "E..." id, or a
 * "NIL..." id for an entity outside the KB).
 */
public class TACQuery {
	private String queryId;
	private String name;
	private String docId;
	/**
	 * Offset of the first character of the name in the document's full text.
	 */
	private int begin;
	/**
	 * Offset just after the last character, so the name is fullText.substring(begin, end). The
	 * query files give the offset of the last character; TACDataReader adds one.
	 */
	private int end;
	/**
	 * Null while no gold file names the query.
	 */
	private String entityId;

	public TACQuery(String queryId, String name, String docId, int begin, int end) {
		this.queryId = queryId;
		this.name = name;
		this.docId = docId;
		this.begin = begin;
		this.end = end;
	}

	public String getQueryId() {
		return queryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDocId() {
		return docId;
	}

	public int getBegin() {
		return begin;
	}

	public int getEnd() {
		return end;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
}
