/*
 * Deserializes corpus statistics from disk on every request and keeps nothing between calls. An
 * IOException is printed and turned into a null result.
 */
package edu.melvatix.websail.el.adapter.corpusStat;

import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;

import java.io.IOException;

public class LowMemoryOntoCorpusStatAdapter extends OntoCorpusStatAdapter {

	@Override
	public CorpusStat getCorpusStat(String language,String id) {
		try {
			// Builds the same path that getCorpusStatFileName produces in the base class.
			CorpusStat cs = CorpusStatSerializer.deserialize(GlobalSystemConfig.wdaStatDirectory+"/"+language+"/"+
				GlobalSystemConfig.ontologyClassSubDir+"/"+id+".stat");
			if(cs!=null)
				return cs;
			else
				return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

}
