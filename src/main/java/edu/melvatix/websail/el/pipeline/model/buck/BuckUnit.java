package edu.melvatix.websail.el.pipeline.model.buck;

import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes.BuckUnitType;

import java.util.HashMap;

/**
 * One piece of work inside a Buck: a typed map from a unit type (a nested class of BuckUnitTypes)
 * to its value, plus an okay flag. A step that fails on this unit clears the flag, and later steps
 * skip units that are not okay. A unit type never set reads as null.
 */
public class BuckUnit {
	private final HashMap<Class<?>, Object> values = new HashMap<Class<?>, Object>();
	private boolean okay = true;

	public BuckUnit() {
	}

	/**
	 * A unit holding the same values (not copies of them) and flag as other.
	 */
	BuckUnit(BuckUnit other) {
		values.putAll(other.values);
		okay = other.okay;
	}

	@SuppressWarnings("unchecked")
	public <VALUE> VALUE get(Class<? extends BuckUnitType<VALUE>> type) {
		return (VALUE) values.get(type);
	}

	/**
	 * Setting null removes the type, so a later get returns null as for a type never set.
	 */
	public <VALUE> void set(Class<? extends BuckUnitType<VALUE>> type, VALUE value) {
		if (value == null) {
			values.remove(type);
		} else {
			values.put(type, value);
		}
	}

	public boolean isOkay() {
		return okay;
	}

	public void setOkay(boolean okay) {
		this.okay = okay;
	}
}
