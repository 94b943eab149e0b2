/*
 * Corpus statistics that store each term's measures in a list indexed by a word indexer, not keyed
 * by term text. Each addTerm strips the text from the stat, registers the term with the indexer
 * and stores the stat at the term's index; getTermMeasureStat goes back through the indexer and
 * restores the text. Serialization goes through Kryo and writes only the name, the counters and
 * the list, so after reading, the indexer must be reattached with setWordIndexer.
 */
package edu.melvatix.websail.context.collection.stat;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import edu.melvatix.websail.context.collection.Indexer;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.TermMeasureStat;
import edu.melvatix.websail.wda.model.TermStat;
import edu.melvatix.websail.wda.util.Measurement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class IndexerCorpusStat extends CorpusStat {

    private static final long serialVersionUID = 7086602877642216327L;

    private Indexer<String> wordIndexer;
    /**
     * Parallel to the indexer: slot i holds the stat for the term at index i, or null if none was
     * added.
     */
    private ArrayList<TermMeasureStat> objects;
    private Kryo kryo;
    
    public IndexerCorpusStat (String name, int totalDocs, Indexer<String> wordIndexer) {
    	super(name, totalDocs);
    	this.wordIndexer = wordIndexer;
    	this.kryo = createKryo();
        // Pre-filling one null per existing indexer entry makes the list as long as the indexer,
        // so a term added later is appended at the position the indexer gives it, provided new
        // indices continue from the current size.
        this.objects = new ArrayList<TermMeasureStat>(this.wordIndexer.size());
        for (int i = 0; i < this.wordIndexer.size(); i++) {
        	objects.add(null);
        }
    }
    
    public IndexerCorpusStat () { 
    	super("", 0);
    }

    @Override
	public void addTerm(String term, long tf) {
		TermMeasureStat t = new TermMeasureStat(term, tf);
		Measurement.computeAllMeasures(t, totalDocs);
		t.setTerm(null);
		boolean added = wordIndexer.add(term);
		if (added) {
			objects.add(t);
		} else {
			objects.set(wordIndexer.indexOf(term), t);
		}
        this.totalTerms++;
        this.totalTermFrequency += tf;
	}
    
    @Override
	public void addTerm(TermStat t) {
		TermMeasureStat tM = new TermMeasureStat(t);
		Measurement.computeAllMeasures(tM, totalDocs);
		String term = tM.getTerm();
		tM.setTerm(null);
		boolean added = wordIndexer.add(term);
		if (added) {
			objects.add(tM);
		} else {
			objects.set(wordIndexer.indexOf(term), tM);
		}
        this.totalTerms++;
        this.totalTermFrequency += t.getTf();
	}

    /**
     * Unlike the other two overloads, this stores the given object itself with its existing
     * measures, and it nulls the term on the caller's object.
     */
    public void addTerm(TermMeasureStat t) {
		String term = t.getTerm();
		t.setTerm(null);
		boolean added = wordIndexer.add(term);
		if (added) {
			objects.add(t);
		} else {
			objects.set(wordIndexer.indexOf(term), t);
		}
        this.totalTerms++;
        this.totalTermFrequency += t.getTf();
	}
    
    @Override
	public TermMeasureStat getTermMeasureStat(String key) throws IOException {
    	int index = wordIndexer.indexOf(key);
    	if (index == -1) {
    		return null;
    	}
    	// Guards indices the indexer knows but the list never received, such as terms added to the
    	// indexer after this stat was built.
    	if (index >= objects.size()) {
    		return null;
    	}
    	TermMeasureStat tm = objects.get(index);
    	if (tm == null) {
    		return null;
    	}
    	// Writes the key back into the stored object itself, so the stat stays labelled after this
    	// call returns.
    	tm.setTerm(key);
    	return tm;
	}

	public Indexer<String> getWordIndexer() {
		return wordIndexer;
	}

	public ArrayList<TermMeasureStat> getObjects() {
		return objects;
	}

	public void setWordIndexer(Indexer<String> wordIndexer) {
		this.wordIndexer = wordIndexer;
	}

	public void setObjects(ArrayList<TermMeasureStat> objects) {
		this.objects = objects;
	}

	/**
	 * Field order here must match readObject exactly; each value is flushed through to the
	 * underlying stream.
	 */
	private void writeObject(ObjectOutputStream oss) throws IOException {
        Output output = new Output(oss);
        kryo.writeObject(output, getName());
        output.flush();
        kryo.writeObject(output, getTotalTerms());
        output.flush();
        kryo.writeObject(output, getTotalDocs());
        output.flush();
        kryo.writeObject(output, getTotalTermFrequency());
        output.flush();
        kryo.writeObject(output, this.objects);
        output.flush();
    }
	
    @SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream ois) throws
               ClassNotFoundException, IOException {
        kryo = createKryo();
        Input input = new Input(ois);
        this.name =  kryo.readObject(input, String.class);
        this.totalTerms = kryo.readObject(input, Integer.class);
        this.totalDocs = kryo.readObject(input, Integer.class);
        this.totalTermFrequency = kryo.readObject(input, Long.class);
        this.objects = kryo.readObject(input, ArrayList.class);
    }
    
    public static Kryo createKryo() {
        Kryo kryo = new Kryo();
        kryo.register(HashMap.class);
        kryo.register(ArrayList.class);
        kryo.register(TermMeasureStat.class);
        return kryo;
    }
}
