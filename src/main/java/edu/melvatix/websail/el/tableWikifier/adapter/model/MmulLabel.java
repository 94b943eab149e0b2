package edu.melvatix.websail.el.tableWikifier.adapter.model;

/**
 * The label of one table MMUL: id is the _id of its TableMMULDoc, isCorrect says whether the
 * mention really links to the reused target.
 */
public class MmulLabel {

	private String id;

	private Boolean isCorrect;

	public MmulLabel() {
	}

	public MmulLabel(String id, Boolean isCorrect) {
		this.id = id;
		this.isCorrect = isCorrect;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Boolean getIsCorrect() {
		return isCorrect;
	}

	public void setIsCorrect(Boolean isCorrect) {
		this.isCorrect = isCorrect;
	}
}
