/*
 * Stores n-gram counts for each order 1 to maxOrder, loaded from tab-separated lines, along with
 * each order's running total, log10 total and most frequent n-gram. getScore turns a count into a
 * log10 relative frequency. Java serialization is routed through Kryo in writeObject and
 * readObject, which must handle the fields in the same order.
 */
package edu.melvatix.websail.kpe.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class NGramCountMap implements Serializable{
	private static final long serialVersionUID = 3739534753846927481L;
	
	/**
	 * Each list holds maxOrder entries, and order n lives at index n-1.
	 */
	ArrayList<HashMap<String, Integer>> countMap;
	ArrayList<Long> totalCounts;
	ArrayList<String> maxNgrams;
	ArrayList<Integer> maxCountNgrams;
	ArrayList<Double> totalLogCounts;
	int maxOrder=5;
	public NGramCountMap(){
		countMap = new ArrayList<HashMap<String, Integer>>();
		totalCounts = new ArrayList<Long>();
		maxCountNgrams = new ArrayList<Integer>();
		maxNgrams = new ArrayList<String>();
		totalLogCounts = new ArrayList<Double>();
		for (int i=0;i<maxOrder;i++){
			countMap.add(new HashMap<String, Integer>());
			totalCounts.add(0L);
			maxNgrams.add("");
			maxCountNgrams.add(0);
			totalLogCounts.add(0.0);
		}
	}
	
	public NGramCountMap(int maxOrder){
		this.maxOrder = maxOrder;
		countMap = new ArrayList<HashMap<String, Integer>>();
		totalCounts = new ArrayList<Long>();
		maxCountNgrams = new ArrayList<Integer>();
		maxNgrams = new ArrayList<String>();
		totalLogCounts = new ArrayList<Double>();
		for (int i=0;i<maxOrder;i++){
			countMap.add(new HashMap<String, Integer>());
			totalCounts.add(0L);
			maxNgrams.add("");
			maxCountNgrams.add(0);
			totalLogCounts.add(0.0);
		}
	}
	/**
	 * Returns null above maxOrder; an n of 0 or less indexes at -1 and throws
	 * IndexOutOfBoundsException.
	 */
	public String getMaxNgram(int n){
		if (this.maxOrder<n){
			return null;
		}
		return this.maxNgrams.get(n-1);
	}
	public Integer getMaxCountNgram(int n){
		if (this.maxOrder<n){
			return null;
		}
		return this.maxCountNgrams.get(n-1);
	}
	public Long getTotalCountNgram(int n){
		if (this.maxOrder<n){
			return null;
		}
		return this.totalCounts.get(n-1);
	}
	public Double getLogTotalCountNgram(int n){
		if (this.maxOrder<n){
			return null;
		}
		return this.totalLogCounts.get(n-1);
	}
	
	/**
	 * Both unseen n-grams and orders above maxOrder return 1. Because count-1 lines are never
	 * stored, 1 means either once or unseen.
	 */
	public Integer getCount(String ngram, int n){
		if (this.maxOrder<n){
			return 1;
		}
		Integer count = this.countMap.get(n-1).get(ngram);
		if (count==null){
			return 1;
		}else{
			return count;
		}
	}
	
	public Double getScore(String ngram, int n){
		if (this.maxOrder<n){
			return null;
		}
		// Subtracting 1 and then mapping 0 to 1 gives stored count 101 with total 10000 a score of
		// log10(100) - 4 = -2. Unseen n-grams and count 2 both end at log10(1) minus the log
		// total.
		int count = getCount(ngram, n)-1;
		count = (count==0)? 1:count;
		double logTotal = getLogTotalCountNgram(n); 
		return (Math.log10(count) - logTotal);
	}
	
	public int getMaxOrder(){
		return this.maxOrder;
	}
	
	/**
	 * Expects "w1 w2\tcount". n is the word count, so an n-gram longer than maxOrder throws
	 * IndexOutOfBoundsException.
	 */
	public void addNgramCountLine(String line){
		String[] parts = line.split("\t");
		String[] ngram = parts[0].split(" ");
		int n = ngram.length;
		int count = Integer.parseInt(parts[1]);
		this.totalCounts.set(n-1, this.totalCounts.get(n-1)+count);
		// The log total is recomputed from the running total after every line.
		this.totalLogCounts.set(n-1, Math.log10(this.totalCounts.get(n-1)));
		int max = this.maxCountNgrams.get(n-1);
		// Lines containing sentence markers never become the max. Strict < keeps the first of tied
		// counts.
		if (max < count && !line.contains("<s>") && !line.contains("</s>")){
			this.maxCountNgrams.set(n-1, count);
			this.maxNgrams.set(n-1, parts[0]);
		}
		// Singletons still add to the totals but are not stored, since getCount already defaults
		// to 1.
		if (count==1){
			return;
		}
		this.countMap.get(n-1).put(parts[0],count);
	}
	/**
	 * Writes go in a fixed order that readObject mirrors, and each call builds a Kryo with the
	 * same registrations.
	 */
	private void writeObject(ObjectOutputStream oss)  throws IOException {
		Kryo kryo = createKryo();
		Output output = new Output(oss);
		kryo.writeObject(output, this.maxOrder);
		output.flush();
		kryo.writeObject(output, this.countMap);
		output.flush();
		kryo.writeObject(output, this.maxCountNgrams);
		output.flush();
		kryo.writeObject(output, this.totalLogCounts);
		output.flush();
		kryo.writeObject(output, this.maxNgrams);
		output.flush();
		kryo.writeObject(output, this.totalCounts);
		output.flush();
	}
	
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		Kryo kryo = createKryo();
		Input input = new Input(ois);
		// maxOrder is written as a boxed Integer and read back as Integer, then unboxed.
		this.maxOrder = kryo.readObject(input, Integer.class);
		this.countMap = kryo.readObject(input, ArrayList.class);
		this.maxCountNgrams  = kryo.readObject(input, ArrayList.class);
		this.totalLogCounts = kryo.readObject(input, ArrayList.class);
		this.maxNgrams = kryo.readObject(input, ArrayList.class);
		this.totalCounts = kryo.readObject(input, ArrayList.class);
	}

	/**
	 * Kryo assigns registration IDs in call order, so writer and reader must register the same
	 * classes in this same order.
	 */
	public static Kryo createKryo() {
		Kryo kryo  = new Kryo();
		kryo.register(HashMap.class);
		kryo.register(ArrayList.class);
		kryo.register(Long.class);
		kryo.register(String.class);
		kryo.register(Integer.class);
		kryo.register(Double.class);
		return kryo;
	}
}
