package edu.melvatix.websail.el.data.tac;

/**
 * The system's answer to one query: the KB entity id it links to, or a NIL cluster id.
 */
public class TACAnswer {
	private String queryId;
	private String entityId;

	public TACAnswer(String queryId, String entityId) {
		this.queryId = queryId;
		this.entityId = entityId;
	}

	/**
	 * One line of the answer file, in the tab-separated form of the gold file: query id, then
	 * entity id, e.g. "EL13_ENG_0001\tE0000001".
	 */
	@Override
	public String toString() {
		return queryId + "\t" + entityId;
	}
}
