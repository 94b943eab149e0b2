/*
 * Fits and applies a logistic model whose output is the sigmoid of a bias plus the weighted sum of
 * sparse feature values held in index-to-value maps. Examples are loaded from a text file into
 * parallel lists of feature maps and targets, where position j in one matches position j in the
 * other. train then runs full-batch gradient steps over those lists, and test reports the summed
 * absolute error. Models round-trip through writeModel and readModel as a bracketed weight-list
 * line followed by a bias line.
 */
package pulse.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Logistic regression on sparse feature vectors, trained by batch gradient steps
public class LogisticRegression 
{
	/**
	 * _bW holds one weight per feature index and _a is the bias; every feature index in an example
	 * must be below _NUMFEATS.
	 */
	private double[] _bW;	
	private double _a;	
	public int _NUMFEATS;
	/**
	 * Step size applied to the gradient summed over the whole training set, once per iteration.
	 */
	private double _LEARNRATE = 0.00001;
	
	public LogisticRegression(int numFeats) {
		_NUMFEATS = numFeats;
		_bW = new double[_NUMFEATS];
		
	}
		
	private void initRandom() {
		_a = 0.01 * Math.random();
		for (int i=0; i < _NUMFEATS; i++) {
			_bW[i] = 0.01 * (Math.random() - 0.5);
		}
	}
	
	private void initZero() {
		_a = 0.0;
		for (int i=0; i < _NUMFEATS; i++) {
			_bW[i] = 0.0;
		}
	}

	// for complete input vector
	public double eval(double[] in) {
		double sum = _a;
		for (int i=0; i < _NUMFEATS; i++) {
			sum += _bW[i] * in[i];
		}
		return (1/(1+Math.exp(-1*sum)));		
	}
	
	// for sparse input feature map
	public double eval(HashMap<Integer, Double> example) {
		double sum = _a;
		Iterator<Map.Entry<Integer, Double>> featIt = example.entrySet().iterator();
		while (featIt.hasNext()) {
			Map.Entry<Integer, Double> featVal = featIt.next();
			int feat = featVal.getKey();
			double val = featVal.getValue();
			// Only features present in the map contribute, so an absent index counts as value
			// zero.
			sum += _bW[feat] * val;
		}
		return (1/(1+Math.exp(-1*sum)));		
	}
	
	public void train(ArrayList<HashMap<Integer, Double>> inFeats, 
			ArrayList<Double> targets, int numIterations) {
		// acc serves only as a zeroed scratch gradient: eval keeps reading the current weights
		// throughout an iteration, and they change only after every example has been summed.
		LogisticRegression acc = new LogisticRegression(_NUMFEATS);
		for (int i=0; i < numIterations; i++) {
			acc.initZero();
			double trainError = 0.0;
			for (int j=0; j < inFeats.size(); j++) {
				HashMap<Integer, Double> example = inFeats.get(j);
				double target = targets.get(j);				
				double output = eval(example);
				// target minus output is the log-likelihood gradient for the bias; e.g. target 1
				// and output 0.5 add 0.5 here, and a feature of value 2 gets 1.0 added below.
				acc._a += (target - output);
				trainError += Math.abs(target - output);
				Iterator<Map.Entry<Integer, Double>> featIt = example.entrySet().iterator();
				while (featIt.hasNext()) {
					Map.Entry<Integer, Double> featVal = featIt.next();
					int feat = featVal.getKey();
					double val = featVal.getValue();
					acc._bW[feat] += val * (target - output);
				}
			}			
			// change sums the absolute size of every step taken this iteration and is printed with
			// the training error every 100 iterations.
			double change = 0.0;
			_a += _LEARNRATE * acc._a;
			change += Math.abs(_LEARNRATE * acc._a);
			for (int j=0; j < _NUMFEATS; j++) {
				_bW[j] += _LEARNRATE * acc._bW[j];
				change += Math.abs(_LEARNRATE * acc._bW[j]);
			}
			if (i % 100 == 0) System.out.println("Iter "+i+" Training Error: "+trainError+" Model Change: "+change);
		}
	}		

	// Prints the summed absolute error
	public void test(ArrayList<HashMap<Integer, Double>> inFeats, ArrayList<Double> targets) {
		double error = 0.0;
			for (int j=0; j < inFeats.size(); j++) {
				HashMap<Integer, Double> example = inFeats.get(j);
				double target = targets.get(j);				
				double output = eval(example);
				error += Math.abs(target - output);
			}
		System.out.println("error: "+error);
	}
	
	// sparse features stored as index:value
	public static void readExampleFile(String inFile, ArrayList<HashMap<Integer, Double>> outFeats, 
			ArrayList<Double> outTargets) throws Exception {
		BufferedReader brIn = new BufferedReader(new FileReader(inFile));
		String sLine;	
		try {
		while ((sLine = brIn.readLine()) != null) {
			String[] fields = sLine.split(" ");
			// Each line is the target followed by space-separated index:value pairs, e.g. "1 3:0.5
			// 7:2" gives target 1 with features 3 and 7.
			outTargets.add(Double.parseDouble(fields[0]));
			HashMap<Integer, Double> featVals = new HashMap<Integer, Double>();
			for (int i=1; i < fields.length; i++) {
				String[] featVal = fields[i].split(":");
				int feat = Integer.parseInt(featVal[0]);
				double val = Double.parseDouble(featVal[1]);
				featVals.put(feat, val);
			}
			outFeats.add(featVals);
		}
		} finally {
			brIn.close();
		}
	}

	// reads model
	public void readModel(String inFile) throws Exception {
		BufferedReader brIn = new BufferedReader(new FileReader(inFile));
		String sLine = brIn.readLine();
		// Strips the brackets that Arrays.toString writes; parseDouble trims the space after each
		// comma, and the weight count read here resets _NUMFEATS.
		String[] fields = sLine.substring(1, sLine.length()-1).split(",");
		_NUMFEATS = fields.length;
		_bW = new double[_NUMFEATS];
		for (int i=0; i < _NUMFEATS; i++) {
			_bW[i] = Double.parseDouble(fields[i]);
		}
		_a = Double.parseDouble(brIn.readLine());
		brIn.close();
	}
	
	public void writeModel(String outFile) throws Exception {
		BufferedWriter bwOut = new BufferedWriter(new FileWriter(outFile));
		bwOut.write(Arrays.toString(_bW));
		bwOut.write("\r\n");
		bwOut.write(_a+"\r\n");
		bwOut.close();
	}
		
	public static void main(String[] args) throws Exception {
		ArrayList<HashMap<Integer, Double>> inFeats = new ArrayList<HashMap<Integer, Double>>();
		ArrayList<Double> targets = new ArrayList<Double>();
		int numFeats = 19881;
		LogisticRegression lr = new LogisticRegression(numFeats);
		// Starts from small random weights, trains and tests on the same examples, then saves the
		// model.
		lr.initRandom();
		readExampleFile("c:\\data\\rexonomy\\anger\\exampleVectors.txt", inFeats, targets);
		lr.train(inFeats, targets, 100000);
		lr.test(inFeats, targets);
		lr.writeModel("c:\\data\\rexonomy\\anger\\angerModel150.txt");
	}
	
}
