package edu.melvatix.websail.el.tableWikifier.main.experiments.model.annotation;

import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * The gold entities of a Limaye table, one row of entity titles per data row of the table (an
 * empty title for a cell without entity):
 *
 * <pre>
 * &lt;entityAnnotations&gt;&lt;row&gt;&lt;entity&gt;Title&lt;/entity&gt;...&lt;/row&gt;...&lt;/entityAnnotations&gt;
 * </pre>
 */
@XmlRootElement(name = "entityAnnotations")
@XmlAccessorType(XmlAccessType.FIELD)
public class LimayeAnnotation {

	@XmlElement(name = "row")
	ArrayList<AnnotationRow> annotationRows = new ArrayList<AnnotationRow>();

	public static LimayeAnnotation getInstance(String annotationFile)
			throws JAXBException, FileNotFoundException, UnsupportedEncodingException {
		Unmarshaller u = JAXBContext.newInstance(LimayeAnnotation.class).createUnmarshaller();
		// external entities are not resolved while reading the annotation file
		XMLInputFactory xif = XMLInputFactory.newFactory();
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		FileInputStream fis = new FileInputStream(annotationFile);
		try {
			return (LimayeAnnotation) u.unmarshal(xif.createXMLStreamReader(
					new InputStreamReader(fis, "UTF-8")));
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
	}

	public ArrayList<AnnotationRow> getAnnotationRows() {
		return annotationRows;
	}

	public void writeToFile(String fileName) {
		try {
			Marshaller m = JAXBContext.newInstance(LimayeAnnotation.class).createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			m.marshal(this, new File(fileName));
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One mention of source "WEB" per data cell of the table, spanning the cell text, with the
	 * cell's entity as gold title. The gold title is left null when the cell has no entity or the
	 * entity (spaces as underscores) is not in the redirect map; the map gives its page id. Cells
	 * without text give no mention.
	 *
	 * @param tableName the table's file name, named when an entity is not in the redirect map
	 */
	public ArrayList<Mention> toTableMentions(WtTable table, HashMap<String, Integer> redirectMap, String tableName) {
		ArrayList<Mention> mentions = new ArrayList<Mention>();
		WikiCell[][] td = table.getTableData();
		for (int i = 0; i < table.getNumDataRows() && i < annotationRows.size(); i++) {
			ArrayList<String> entities = annotationRows.get(i).getEntitiesInRow();
			for (int j = 0; j < table.getNumCols(); j++) {
				String text = td[i][j] == null ? null : td[i][j].getText();
				if (text == null || text.isEmpty()) {
					continue;
				}
				TableMention m = new TableMention(text, 0, text.length(), table.getPgId(), table.getTableId(), i, j);
				m.setSource(TableMention.WEB_SOURCE);
				String entity = j < entities.size() ? entities.get(j) : null;
				if (entity != null && !entity.trim().isEmpty()) {
					String key = entity.trim().replace(' ', '_');
					if (redirectMap.containsKey(key)) {
						m.setGoldAnnotation(new WikiTitle(redirectMap.get(key), key.replace('_', ' ')));
					} else {
						System.out.println("NOT IN REDIRECT MAP\t" + tableName + "\t" + i + "\t" + j + "\t" + entity);
					}
				}
				mentions.add(m);
			}
		}
		return mentions;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class AnnotationRow {
		@XmlElement(name = "entity")
		ArrayList<String> entitiesInRow = new ArrayList<String>();

		public ArrayList<String> getEntitiesInRow() {
			return entitiesInRow;
		}
	}
}
