package edu.melvatix.websail.el.wikifier.inference.al;

import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.candidate.CandidateScoreComparator;
import edu.melvatix.websail.el.models.candidate.CandidateScoreWrapper;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.mention.MentionScoreComparator;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * This class implements a Query by Comittee algorithm for active learning. 
 * It is quite hard to implement generally since it works only for classifier-based algorithms.
 * 
 *
 * @deprecated
 */
@Deprecated
public class QBCActiveLearner extends ActiveLearner {
	
	private InferenceEngine[] commitees;
	private int initialLabeledDataSize;

	public QBCActiveLearner(ArrayList<Mention> labeledData) throws Exception {
		super(labeledData);
		// Mentions at indexes below this size form the partitioned seed set. Later labels are
		// appended after it.
		this.initialLabeledDataSize = labeledData.size();
	}
	
	public QBCActiveLearner(ArrayList<Mention> labeledData, int batchSize) throws Exception {
		super(labeledData, batchSize);
		this.initialLabeledDataSize = labeledData.size();
	}
	
	/**
	 * args: [0]: model type: for instance, edu.iastate.el.system.ChenModel.
	 *       [1]: number of commitee members.
	 */
	@Override
	public void initializeModel(String[] args) throws Exception {
		// Requires at least two arguments. A second argument that is not an integer throws
		// NumberFormatException.
		String engineName = args[0];
		int numEngines = Integer.parseInt(args[1]);
		// Must be set before training, because getTrainingPartition divides by the committee
		// count.
		this.setCommitees(new InferenceEngine[numEngines]);
		for (int i=0; i<numEngines; i++) {
			commitees[i] = InferenceEngine.getInstance(engineName);
			commitees[i].train(getTrainingPartition(i));
		}
	}
	
	private ArrayList<Mention> getTrainingPartition(int commiteeNum) {
		// Get size of partition
		int initialPartitionSize = initialLabeledDataSize / commitees.length; 
		ArrayList<Mention> mentions = new ArrayList<Mention>();
		// Get partition of initial set
		for (int i=0; i<initialPartitionSize; i++) {
			mentions.add(labeledData.get(i + commiteeNum*initialPartitionSize));
		}
		// Add all recently added mentions
		// TODO: Partition these mentions as well
		for (int i=initialLabeledDataSize; i<labeledData.size(); i++) {
			mentions.add(labeledData.get(i));
		}
		return mentions;
	}
	
	/**
	 * Evaluate a set of unlabeled data
	 * Use entropy below:
	 * @return: a priority queue of queries to be labeled
	 */
	@Override
	public PriorityQueue<MentionScoreWrapper> evaluateUnlabeledData(
			ArrayList<Mention> unlabeledData) throws Exception {
		PriorityQueue<MentionScoreWrapper> p = 
			new PriorityQueue<MentionScoreWrapper>(this.batchSize, new MentionScoreComparator());
		for (Mention m : unlabeledData) {
			// if no candidates for mention, go to next
			if (m.getCandidates().size() == 0) 
				continue;
			HashMap<Integer, Integer> votes = new HashMap<Integer, Integer>();
			// Get votes for each commitee; an empty result votes for id -1
			for (InferenceEngine e : commitees) {
				int id = -1;
				ArrayList<Candidate> result = e.inference(m).getRankCandidates();
				if (result != null && result.size() != 0)
					id = result.get(0).getTitleId();
				if (!votes.containsKey(id))
					votes.put(id, 0);
				votes.put(id, votes.get(id) + 1);
			}
			p.add(new MentionScoreWrapper(m, voteEntropy(votes)));
		}
		
		return p;
	}
	
	/**
	 * Return vote entropy
	 */
	private Double voteEntropy(HashMap<Integer, Integer> votes) {
		double entropy = 0.;
		int c = commitees.length;
		for (Integer v : votes.values()) {
			// Only ids that received a vote are keys, so v is at least 1 and log of zero never
			// occurs. Votes {2,1} from 3 members give about 0.918 bits, and a unanimous vote gives
			// 0.
			entropy += ((double) v/c) * (Math.log((double) v/c)/Math.log(2));
		}
		return entropy * -1.0;
	}
	
	/**
	 * Retrain model.
	 */
	@Override
	public void train(ArrayList<Mention> mentions) throws Exception {
		// Retrain each commitee
		for (int i=0; i<commitees.length; i++) {
			// Ignores the mentions argument and rebuilds the partitions from labeledData.
			commitees[i].train(getTrainingPartition(i));
		}
	}

	@Override
	public void init() {
		// empty
	}

	@Override
	public void saveModel(String fileName) throws IOException {
		// empty
	
	}

	@Override
	public void loadModel(String fileName) throws IOException,
			ClassNotFoundException {
		// empty
	}

	@Override
	public WikifyRankResult inference(Mention mention) throws Exception {
		// Votes are merged by Candidate equality. A member with an empty result casts no vote
		// here, unlike in evaluateUnlabeledData.
		HashMap<Candidate, Integer> votes = new HashMap<Candidate, Integer>();
		ArrayList<CandidateScoreWrapper> candidateScores = new ArrayList<CandidateScoreWrapper>();
		// Get votes for each commitee
		for (InferenceEngine e : commitees) {
			Candidate c = null;
			ArrayList<Candidate> result = e.inference(mention).getRankCandidates();
			if (result == null || result.size() == 0)
				continue;
			c = result.get(0);
			if (!votes.containsKey(c))
				votes.put(c, 0);
			votes.put(c, votes.get(c) + 1);
		}
		// Sort candidates based on votes
		Iterator<Map.Entry<Candidate, Integer>> it = votes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Candidate, Integer> pairs = it.next();
			// A candidate's score is its vote count.
			candidateScores.add(new CandidateScoreWrapper(pairs.getValue()*1.0, pairs.getKey()));
		}
		Collections.sort(candidateScores, new CandidateScoreComparator());
		// Convert candidate scores to rank result
		return candidateScores2RankResult(mention, candidateScores);
	}

	public InferenceEngine[] getCommitees() {
		return commitees;
	}

	public void setCommitees(InferenceEngine[] commitees) {
		this.commitees = commitees;
	}

	@Override
	public void addValidationSet(ArrayList<Mention> mentions) {
		return;
	}

}
