/*
 * Saves the table mentions of the first unit in the incoming buck to the mention document store,
 * choosing the save method from the me.source setting read in init. A running count of mentions
 * handed to it is kept in a static field shared by every instance, updated under a lock on the
 * class, and printed after each batch.
 */
package edu.melvatix.websail.el.tableWikifier.pipelineImpls.mongoDataWorkers;

import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableMentionDocAdapter;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class SaveMentionsPLWorker implements PipelineExecutable {
	Properties config;
	/**
	 * Set by init when me.source is cellFile or webTables; at most one becomes true, and with
	 * neither set mentions go through the plain save.
	 */
	Boolean cellsFromFile = false;
	Boolean webTables = false;
	
	/**
	 * Shared across all instances and threads; read and written only inside the synchronized block
	 * in execute.
	 */
	private static Integer totalMentions = 0;
	@Override
	public int getThreadId() {
		return 0;
	}

	@Override
	public void setThreadId(int id) {
	}

	
	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		// only the mentions of the first unit are saved
		Iterator<BuckUnit> mentionBucks= prev.units().iterator();
        if(mentionBucks.hasNext()){
        	BuckUnit mentionBuck = mentionBucks.next();
        	ArrayList<Mention> mentions = mentionBuck.get(BuckUnitTypes.MentionsBUT.class);
        	// Null or empty mention lists end the call with true without opening an adapter.
        	if(mentions== null || mentions.size()==0) return true;
        	int numConn = 20;
    		if (config.getProperty("mongo.numConn")!=null)
    			numConn = Integer.parseInt(config.getProperty("mongo.numConn")); 
    		// mongo.numConn overrides the default pool size of 20 for the adapter instance.
    		TableMentionDocAdapter mentionDocAdapter = TableMentionDocAdapter.getInstance(numConn);
            try{
            	int currentTotal;
            	// The total is raised before the saves run, so mentions whose save later throws
            	// are still counted; currentTotal is copied inside the lock so the printed value
            	// is this call's own total even if another thread adds more.
            	synchronized (SaveMentionsPLWorker.class) {
            		totalMentions = totalMentions + mentions.size();
            		currentTotal = totalMentions;
            	}
            	for(Mention mention: mentions){
            		TableMention tableMention = (TableMention) mention;
            		// Each mention is cast to TableMention; any exception from a cast or save ends
            		// the loop and returns false, leaving the mentions saved before it in place.
            		if(cellsFromFile)
    				{
    					mentionDocAdapter.saveTestCellMention(tableMention);
    				}
    				else if(webTables)
    				{
    					mentionDocAdapter.saveWebTableMention(tableMention);
    				}
    				else
    				{
    					mentionDocAdapter.save(tableMention);
    				}

            	}
            	System.out.println("Total mentions saved = " + currentTotal);
            	return true;
            	
            } catch (Exception e) {
            	e.printStackTrace();
            	return false;
            }
        }
        else
        	return true;
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		
		// me.source values other than cellFile or webTables leave both flags false.
		if(this.config.containsKey("me.source"))
		{
			if(this.config.getProperty("me.source").equals("cellFile"))
				cellsFromFile = true;
			else if(this.config.getProperty("me.source").equals("webTables"))
				webTables = true;
		}
		return true;
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		return true;
	}
}
