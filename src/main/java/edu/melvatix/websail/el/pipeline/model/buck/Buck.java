package edu.melvatix.websail.el.pipeline.model.buck;

import java.util.ArrayList;

/**
 * What a pipeline works on: the units of one source (a text, an article, a table batch...).
 * Steps walk units() in order. unit() is the single unit that holds the whole source; when none
 * was set it is the first unit, created and added when the buck has none.
 */
public abstract class Buck {
	protected String source;
	protected BuckUnit singleUnit;
	protected ArrayList<BuckUnit> units = new ArrayList<BuckUnit>();

	protected Buck(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public BuckUnit unit() {
		if (singleUnit == null) {
			if (units.isEmpty()) {
				units.add(new BuckUnit());
			}
			singleUnit = units.get(0);
		}
		return singleUnit;
	}

	public ArrayList<BuckUnit> units() {
		return units;
	}

	public void setUnits(ArrayList<BuckUnit> units) {
		this.units = units;
	}

	/**
	 * The single unit is not added to units(); callers that want it walked add it too.
	 */
	public void setSingleUnit(BuckUnit unit) {
		this.singleUnit = unit;
	}

	public void addUnit(BuckUnit unit) {
		units.add(unit);
	}
}
