package edu.melvatix.websail.kpe.data;

import edu.melvatix.websail.el.pipeline.model.buck.ACLBuck;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;
import edu.melvatix.websail.kpe.model.ACLPaper;
import edu.melvatix.websail.kpe.model.Citance;
import edu.melvatix.websail.kpe.model.ParsedPaperSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import com.google.gson.Gson;

/**
 * Reads ACL papers and turns them into bucks.
 * <p>
 * The paper file holds one JSON object per line with the fields id, title, paperAbstract,
 * bodyText and, optionally, parsedPaper.sections (each with header, genericHeader and body).
 * The citation file holds one citance per line: citing paper id, cited paper id and the citing
 * sentence, separated by tabs; each citance is attached to the cited paper.
 */
public class ACLPaperAdapter {
	public static final Logger logger = Logger.getLogger(ACLPaperAdapter.class.getName());

	public static final String TITLE = "TITLE";
	public static final String ABSTRACT = "ABSTRACT";
	public static final String INTRODUCTION = "INTRODUCTION";
	public static final String BODY = "BODY";

	private InputFileManager in;
	private boolean locationUnits;
	private HashMap<String, ArrayList<Citance>> citances;
	private ArrayList<Buck> bucks;

	/**
	 * @param paperFile
	 *            the JSON-lines paper file
	 * @param locationUnits
	 *            true gives each paper one unit per location (TITLE, ABSTRACT, INTRODUCTION,
	 *            BODY), false one unit with the whole paper text and no location
	 * @param citationFile
	 *            the citance file
	 * @param loadCitances
	 *            false leaves the papers without citances and the citation file unread
	 */
	public ACLPaperAdapter(String paperFile, boolean locationUnits, String citationFile,
			boolean loadCitances) {
		this.locationUnits = locationUnits;
		if (loadCitances)
			this.citances = loadCitances(citationFile);
		this.in = new InputFileManager(paperFile);
	}

	/**
	 * Lines that are blank or do not hold three tab-separated fields are skipped.
	 */
	public static HashMap<String, ArrayList<Citance>> loadCitances(String citationFile) {
		HashMap<String, ArrayList<Citance>> map = new HashMap<>();
		InputFileManager cin = new InputFileManager(citationFile);
		String line;
		int skipped = 0;
		while ((line = cin.readLine()) != null) {
			String[] parts = line.split("\t", 3);
			if (parts.length < 3 || parts[2].trim().isEmpty()) {
				if (!line.trim().isEmpty())
					skipped++;
				continue;
			}
			Citance c = new Citance(parts[0].trim(), parts[1].trim(), parts[2]);
			if (!map.containsKey(c.getTo()))
				map.put(c.getTo(), new ArrayList<Citance>());
			map.get(c.getTo()).add(c);
		}
		cin.close();
		if (skipped > 0)
			logger.warning("Skipped " + skipped + " malformed citance lines in " + citationFile);
		return map;
	}

	/**
	 * Every paper of the file as an ACLBuck whose source is the paper id. The file is read on the
	 * first call; later calls return the same bucks.
	 */
	public ArrayList<Buck> getBucks() {
		if (bucks != null)
			return bucks;
		bucks = new ArrayList<>();
		Gson gson = new Gson();
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().isEmpty())
				continue;
			ACLPaper paper = gson.fromJson(line, ACLPaper.class);
			if (citances != null && citances.containsKey(paper.getId())) {
				for (Citance c : citances.get(paper.getId()))
					paper.addCitance(c);
			}
			bucks.add(createBuck(paper));
		}
		return bucks;
	}

	private ACLBuck createBuck(ACLPaper paper) {
		ACLBuck buck = new ACLBuck(paper.getId(), paper);
		if (!locationUnits) {
			buck.addUnit(createUnit(paper.getTitle() + "\n\n" + paper.getPaperAbstract() + "\n\n"
					+ paper.getBodyText(), null));
			return buck;
		}
		buck.addUnit(createUnit(paper.getTitle(), TITLE));
		buck.addUnit(createUnit(paper.getPaperAbstract(), ABSTRACT));
		if (paper.getParsedPaper() != null && paper.getParsedPaper().getSections() != null) {
			// A section whose generic header is "introduction" (in any case) is the
			// introduction; every other section is body.
			for (ParsedPaperSection section : paper.getParsedPaper().getSections()) {
				if (section.getBody() == null)
					continue;
				boolean intro = "introduction".equalsIgnoreCase(section.getGenericHeader());
				buck.addUnit(createUnit(section.getBody(), intro ? INTRODUCTION : BODY));
			}
		} else {
			buck.addUnit(createUnit(paper.getBodyText(), BODY));
		}
		return buck;
	}

	private static BuckUnit createUnit(String text, String location) {
		BuckUnit unit = new BuckUnit();
		unit.set(BuckUnitTypes.TextBUT.class, text);
		unit.set(BuckUnitTypes.LocationTypeBUT.class, location);
		return unit;
	}

	/**
	 * Removes the citation markers from a citance: bracketed reference numbers such as "[3]" or
	 * "[2, 5-7]" and parentheses holding a year such as "(Smith et al., 2005; Lee, 2003a)"; then
	 * collapses the spaces left behind. "Smith et al. (2005) parse
	 * trees." becomes "Smith et al. parse trees."
	 */
	public static String cleanCitance(String citance) {
		String s = citance.replaceAll("\\[[0-9][0-9,;\\s\\-]*\\]", " ");
		s = s.replaceAll("\\([^()]*\\b(?:1[89]|20)[0-9]{2}[a-z]?\\b[^()]*\\)", " ");
		s = s.replaceAll("\\s+", " ").trim();
		// Removing a marker before punctuation leaves " ." or " ,"; the space is dropped.
		return s.replaceAll(" ([.,;:])", "$1");
	}

	public void close() {
		in.close();
	}
}
