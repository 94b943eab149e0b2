/*
 * Declares the lookup of a CorpusStat by language and id, and builds its file path. For example,
 * language "en" and id "X" give wdaStatDirectory + "/en/" + ontologyClassSubDir + "/X.stat".
 */
package edu.melvatix.websail.el.adapter.corpusStat;

import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.wda.model.CorpusStat;

public abstract class OntoCorpusStatAdapter {
	
	protected OntoCorpusStatAdapter(){
		
	}
	
	public abstract CorpusStat getCorpusStat(String language,String id);
	
	protected String getCorpusStatFileName(String language,String id){
		return GlobalSystemConfig.wdaStatDirectory+"/"+language+"/"+ 
				GlobalSystemConfig.ontologyClassSubDir+"/"+id+".stat";
	}
}
