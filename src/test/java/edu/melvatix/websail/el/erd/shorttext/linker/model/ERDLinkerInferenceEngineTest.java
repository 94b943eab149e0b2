/*
 * Creates ERDLinkerInferenceEngine by class name through InferenceEngine.getIntstance, with one
 * feature. It trains the engine, links a problem and prunes the problem by the resulting linker
 * scores. Labelled-linked training mentions get high feature values and unlinked ones low values,
 * so a high-valued mention should score above 0.5. Training on an empty list must leave the model
 * as it was.
 */
package edu.melvatix.websail.el.erd.shorttext.linker.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.erd.shorttext.ERDShortTextInterpretation;
import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.mention.ERDShortTextMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;

import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;

public class ERDLinkerInferenceEngineTest {

	/**
	 * Each mention spans two characters from start and gets the distinct surface "w" plus start. A
	 * null label marks it as unlabelled.
	 */
	private static ERDShortTextMention mention(int start, double probSurfaceLinked, Boolean label) {
		ERDShortTextMention m = new ERDShortTextMention("w" + start, start, start + 2, "q");
		m.setERDMentionFeatureValue("erdm.probSurfaceLinked", new FeatureValue(probSurfaceLinked));
		m.goldLinkLabel(label);
		return m;
	}

	@Test
	public void linksTheMentionsLikeTheLabelledOnes() throws Exception {
		Properties config = new Properties();
		config.setProperty("engine.className", ERDLinkerInferenceEngine.class.getName());
		config.setProperty("engine.features", "erdm.probSurfaceLinked");
		ERDLinkerInferenceEngine engine = (ERDLinkerInferenceEngine) InferenceEngine.getIntstance(config);

		ArrayList<Mention> training = new ArrayList<Mention>();
		for (int i = 0; i < 10; i++) {
			// Gives ten positives valued 4, 5 or 6 and ten negatives valued -4, -5 or -6. Starts
			// 3i and 3i+1 keep every span distinct.
			training.add(mention(3 * i, 4.0 + i % 3, true));
			training.add(mention(3 * i + 1, -4.0 - i % 3, false));
		}
		// the dotted feature name is stored under the mention's group, where the engine reads it
		assertEquals(4.0, ((ERDShortTextMention) training.get(0)).getMentionFeatures()
				.get("erdm.probSurfaceLinked").getValue(), 0.0);
		engine.train(training);

		ERDShortTextProblem p = new ERDShortTextProblem("q", "aa bb", null);
		ERDShortTextInterpretation i12n = new ERDShortTextInterpretation(1, p);
		i12n.addMention(mention(0, 5.0, null), null);
		i12n.addMention(mention(3, -5.0, null), null);
		p.addInterpretation(i12n, false);
		// link sets a linker score on each mention of the problem. Pruning at 0.5 then leaves only
		// the mention at offset 0, valued 5.
		engine.link(p);
		p.removeMentionUnderLinkerScore(0.5);

		assertEquals(1, p.getUniqMentions().size());
		assertEquals(0, p.getUniqMentions().get(0).getStartOffset());

		// nothing labelled: the trained model stays
		double before = engine.linkProbability(mention(0, 5.0, null));
		// An empty training list changes nothing, so the same input gets exactly the same
		// probability.
		engine.train(new ArrayList<Mention>());
		assertEquals(before, engine.linkProbability(mention(0, 5.0, null)), 0.0);
		assertTrue(before > 0.5);
	}
}
