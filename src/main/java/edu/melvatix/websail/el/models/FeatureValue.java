package edu.melvatix.websail.el.models;

import java.io.Serializable;

/**
 * The value of one feature. A binary feature takes 0 or 1; a missing value marks a feature that
 * could not be computed, its value is then only a placeholder.
 */
public class FeatureValue implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A value that could not be computed. Shared: don't change it.
	 */
	public static final FeatureValue missing = new FeatureValue(-1.0, false, true);

	private Double value;
	private Boolean isBinary = false;
	private Boolean isMissing = false;

	public FeatureValue() {
	}

	public FeatureValue(Double value) {
		this(value, false, false);
	}

	public FeatureValue(Double value, boolean isBinary) {
		this(value, isBinary, false);
	}

	public FeatureValue(Double value, boolean isBinary, boolean isMissing) {
		this.value = value;
		this.isBinary = isBinary;
		this.isMissing = isMissing;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	public Boolean getIsBinary() {
		return isBinary;
	}

	public void setIsBinary(Boolean isBinary) {
		this.isBinary = isBinary;
	}

	public Boolean getIsMissing() {
		return isMissing;
	}

	public void setIsMissing(Boolean isMissing) {
		this.isMissing = isMissing;
	}

	@Override
	public String toString() {
		return isMissing ? "?" : String.valueOf(value);
	}
}
