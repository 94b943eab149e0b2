/*
 * Holds a concept's name, numeric id and cluster label, and turns them to and from one
 * tab-separated line. toString writes the fields in the same order the string constructor reads
 * them, so a label written by serialize is rebuilt by deserialize.
 */
package edu.melvatix.websail.context.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class DocumentLabel {

  private String conceptName;
  private Integer conceptId;
  private String label;

  public DocumentLabel(String conceptName, Integer conceptId, String clusterLabel) {
    this.conceptId = conceptId;
    label = clusterLabel;
    this.conceptName = conceptName;
  }

  /**
   * Parses "name\tid\tlabel": "Paris\t42\tcity" gives name Paris, id 42, label city. Fewer than
   * three fields throws ArrayIndexOutOfBoundsException, a non-numeric id throws
   * NumberFormatException, and extra fields are ignored.
   */
  public DocumentLabel(String stringRep) {
    String[] parts = stringRep.trim().split("\t");
    conceptName = parts[0];
    conceptId = Integer.parseInt(parts[1]);
    label = parts[2];
  }

  public Integer getConceptId() {
    return conceptId;
  }

  public String getClusterLabel() {
    return label;
  }

  public String getConceptName() {
    return conceptName;
  }

  @Override
  public String toString() {
    return conceptName + "\t" + conceptId + "\t" + label;
  }

  public static void serialize(DocumentLabel label, String fileName) throws IOException {
    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName),
        "UTF-8"));
    out.write(label.toString());
    out.close();
  }

  /**
   * Only the first line is read; an empty file gives a null line, which fails in the constructor's
   * trim call.
   */
  public static DocumentLabel deserialize(String fileName) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
        "UTF-8"));

    String line = in.readLine();
    in.close();
    return new DocumentLabel(line);
  }

  public static DocumentLabel create(String stringRep) throws IOException {
    return new DocumentLabel(stringRep);
  }

}
