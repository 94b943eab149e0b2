/*
 * Sorts ActiveLearner score wrappers highest score first by comparing the second score against the
 * first.
 */
package edu.melvatix.websail.el.models.mention;

import edu.melvatix.websail.el.wikifier.inference.al.ActiveLearner;

import java.util.Comparator;

public class MentionScoreComparator implements Comparator<ActiveLearner.MentionScoreWrapper> {

    // Orders by descending score.
    @Override
    public int compare(ActiveLearner.MentionScoreWrapper o1, ActiveLearner.MentionScoreWrapper o2) {
        return o2.getScore().compareTo(o1.getScore());
    }

}
