package edu.melvatix.websail.el.wikifier.text.summary;

import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.Token;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A sketch summary manager customized for ontology.
 */
public class OntologySketchSummaryManager extends SketchSummaryManager {
	HashSet<String> ontologyClasses;
	
	public OntologySketchSummaryManager(Set<String> ontologyClasses) {
		// The set is copied, so later changes to the caller's set don't change which names count
		// as ontology classes.
		this.ontologyClasses = new HashSet<String>(ontologyClasses);
	}
	
	/**
	 * Extract sketch from the tokens; the title is not used.
	 * 
	 * @param s
	 * @param tokens
	 * @param title
	 * @return
	 */
	public MaxTFSketch sketch(MaxTFSketch s, List<Token> tokens, String title) {
		// The title is accepted but ignored; the sketch depends on the tokens alone.
		return super.sketch(s, tokens);
	}
	
	/**
	 * Load the ontology class sketch if the name is an ontology class, otherwise the title or context sketch.
	 * @return
	 */
	public MaxTFSketch loadOntologyOrTitleSketch(String language, 
			String sketchName, SketchType type) 
					throws IOException, ClassNotFoundException {
		// Only ONTOLOGY_CONTEXT picks the context variant. Every other type, TITLE and CONTEXT
		// included, picks the title variant.
		if (this.ontologyClasses.contains(sketchName)) {
			if (type == SketchType.ONTOLOGY_CONTEXT) {
				return this.loadOntologyClassContextSketch(language, sketchName);
			} else {
				return this.loadOntologyClassTitleSketch(language, sketchName);
			}
		} else {
			if (type == SketchType.ONTOLOGY_CONTEXT) {
				return this.loadContextSketch(language, sketchName);
			} else {
				return this.loadTitleSketch(language, sketchName);
			}
		}
	}
	
	/**
	 * This routes the same way as loadOntologyOrTitleSketch, so a sketch saved here loads back
	 * from the same place.
	 */
	public void saveOntologyOrTitleSketch(String language, 
			String sketchName, MaxTFSketch sketch, SketchType type) throws IOException {
		if (this.ontologyClasses.contains(sketchName)) {
			if (type == SketchType.ONTOLOGY_CONTEXT) {
				this.saveOntologyClassContextSketch(language, sketchName, sketch);
			} else {
				this.saveOntologyClassTitleSketch(language, sketchName, sketch);
			}
		} else {
			if (type == SketchType.ONTOLOGY_CONTEXT) {
				this.saveContextSketch(language, sketchName, sketch);
			} else {
				this.saveTitleSketch(language, sketchName, sketch);
			}
		}
	}
}
