/*
 * Loads a long-text entity-linking dataset. The constructor reads a tab-separated annotation file
 * once and keeps the gold mentions in memory, grouped by source id. loadBuck then reads one
 * source's text file and converts each mention's UTF-8 byte offsets into character offsets for
 * that text. It attaches the mentions to a new TextBuck as gold annotations. Annotation lines are
 * resolved to Wikipedia titles through the two maps passed to the constructor, and lines whose
 * Freebase type has no id are dropped.
 */
package edu.melvatix.websail.el.data.erd;

import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.mention.ERDLongTextMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.pipeline.model.buck.TextBuck;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ERDLongTextDataAdapter {
	private String textDirectory;
	/**
	 * Maps each source id to its gold mentions in annotation-file order; initAnnotations fills it
	 * once, and every later loadBuck call shares it.
	 */
	private HashMap<String, ArrayList<Mention>> annotations;
	private HashMap<String, Integer> freebaseType2WikiMap;
	private HashMap<Integer, String> titleMap;

	public ERDLongTextDataAdapter(String textDirectory,
			String annotationFileName,
			HashMap<String, Integer> freebaseType2WikiMap,
			HashMap<Integer, String> titleMap) {
		this.textDirectory = textDirectory;
		this.freebaseType2WikiMap = freebaseType2WikiMap;
		this.titleMap = titleMap;
		initAnnotations(annotationFileName);
	}

	/**
	 * Expects a source id that isSourceAnnotated accepts, because the mention list is taken
	 * straight from the map. That same list is filtered and its mentions get their offsets set in
	 * place.
	 */
	public TextBuck loadBuck(String sourceId) throws IOException {
		String text = InputFileManager.readFileText(textDirectory + "/"
				+ sourceId + ".txt", "UTF-8");
		// Each slash becomes one space, and both are a single UTF-8 byte and a single char, so the
		// byte offsets from the annotation file still line up with the changed text.
		text = text.replaceAll("/", " ");
		TextBuck buck = new TextBuck(sourceId, text);
		ArrayList<Mention> goldMentions = this.annotations.get(sourceId);
		this.addCharOffsets(text, goldMentions);
		buck.unit().set(BuckUnitTypes.GoldAnnotationMentionsBUT.class,
				goldMentions);
		return buck;
	}

	private void addCharOffsets(String text, ArrayList<Mention> mentions)
			throws UnsupportedEncodingException {
		// Offsets in the annotation file count UTF-8 bytes, so they are measured against the
		// encoded text rather than the Java string.
		byte[] bytes = text.getBytes("UTF-8");
		// A mention whose end lies past the text is dropped.
		mentions.removeIf(m -> ((ERDLongTextMention) m).getEndByteOffset() > bytes.length);
		for (Mention m : mentions) {
			ERDLongTextMention mention = (ERDLongTextMention) m;
			addCharOffsets(bytes, mention);
		}
	}

	/**
	 * Decodes the bytes before each offset and takes the decoded length, which turns a byte offset
	 * into a UTF-16 char offset. Example: in "é b" the é takes two bytes, so start byte 3 decodes
	 * to "é " and becomes char offset 2.
	 */
	private void addCharOffsets(byte[] text, ERDLongTextMention m)
			throws UnsupportedEncodingException {
		String prefix = new String(text, 0, m.getStartByteOffset(), "UTF-8");
		String pre2end = "";
		try {
			pre2end = new String(text, 0, m.getEndByteOffset(), "UTF-8");
		} catch (StringIndexOutOfBoundsException e) {
			System.out.println(text.length + ", " + m.getEndByteOffset());
		}

		int startOffset = prefix.length();
		int endOffset = pre2end.length();
		m.setStartOffset(startOffset);
		m.setEndOffset(endOffset);
	}

	public Set<String> getAllSourceIds() {
		return this.annotations.keySet();
	}
	
	public boolean isSourceAnnotated(String source) {
		return this.annotations.containsKey(source);
	}

	/*
	 * This will load all the annotations.
	 */
	private final void initAnnotations(String annotationFile) {
		// Blank lines and lines whose Freebase type has no Wikipedia id come back null and are
		// skipped; each other line is appended under its source id.
		this.annotations = new HashMap<String, ArrayList<Mention>>();
		InputFileManager inMgr = new InputFileManager(annotationFile);
		String line = null;
		while ((line = inMgr.readLine()) != null) {
			ERDLongTextMention m = parseAnnotationLine(line);
			if (m == null) {
				continue;
			}
			if (!annotations.containsKey(m.getSource())) {
				annotations.put(m.getSource(), new ArrayList<Mention>());

			}
			annotations.get(m.getSource()).add(m);
		}
		inMgr.close();

	}

	/**
	 * Fields are tab-separated: 0 is the source id, 1 the start byte, 2 the end byte, 3 the
	 * Freebase type, 5 the surface, and 6 and 7 the two scores. The title name comes from titleMap
	 * and is null when the id is absent there.
	 */
	private final ERDLongTextMention parseAnnotationLine(String line) {
		if (line == null || line.trim().equals("")) {
			return null;
		}
		String[] parts = line.trim().split("\t");

		String sourceId = parts[0];
		int startByteOffset = Integer.parseInt(parts[1]);
		int endByteOffset = Integer.parseInt(parts[2]);
		String freebaseType = parts[3];
		String surface = parts[5];
		double score1 = Double.parseDouble(parts[6]);
		double score2 = Double.parseDouble(parts[7]);
		
		Integer wikiId = this.freebaseType2WikiMap.get(freebaseType);
		if (wikiId == null) {
			return null;
		}
		String wikiTitle = this.titleMap.get(wikiId);
		WikiTitle title = new WikiTitle(wikiId, wikiTitle);
		ERDLongTextMention m = new ERDLongTextMention(surface, sourceId,
				startByteOffset, endByteOffset);
		m.setGoldAnnotation(title);
		m.setScore1(score1);
		m.setScore2(score2);

		return m;
	}

}
