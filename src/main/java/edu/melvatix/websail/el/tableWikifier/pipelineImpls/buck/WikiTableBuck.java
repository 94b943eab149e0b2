package edu.melvatix.websail.el.tableWikifier.pipelineImpls.buck;

import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes.BuckUnitType;

import java.util.ArrayList;

/**
 * A batch of tables: each unit holds one table and its mentions. It starts with no unit; units
 * are added as tables are dealt to the buck.
 */
public class WikiTableBuck extends Buck {

	public WikiTableBuck(String source) {
		super(source);
	}

	/**
	 * The values of a list type over all units, in unit order; units without it add nothing.
	 */
	public <T> ArrayList<T> get(Class<? extends BuckUnitType<ArrayList<T>>> type) {
		ArrayList<T> all = new ArrayList<T>();
		for (BuckUnit unit : units) {
			ArrayList<T> values = unit.get(type);
			if (values != null) {
				all.addAll(values);
			}
		}
		return all;
	}
}
