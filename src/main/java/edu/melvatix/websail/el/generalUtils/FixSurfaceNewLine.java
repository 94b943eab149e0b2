/*
 * Repairs a UTF-8 tab-separated file whose rows should hold five fields, copying it line by line
 * to a second file named by the second argument. A row with fewer than five fields is joined to
 * the following lines with a space until it reaches five or the input ends. A row with more than
 * five has its middle fields merged into the second field.
 */
package edu.melvatix.websail.el.generalUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FixSurfaceNewLine {
	public static void main(String[] args) throws IOException {
		String inputFileName = args[0];
		String outputFileName = args[1];
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(inputFileName), "UTF8"));

		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(outputFileName), "UTF8"));

		String line;
		while ((line = in.readLine()) != null) {
			// The -1 limit keeps trailing empty fields, so "a\t\t" counts as three fields.
			String[] parts = line.split("\t", -1);
			// short line - concat with next line
			if (parts.length < 5) {
				// Joining can overshoot five fields, which the check below then handles, and if
				// the input ends first the short row is written as it stands.
				while (parts.length < 5) {
					String restOfLine = getNextLine(in);
					if (restOfLine == null) {
						break;
					}
					line = line + " " + restOfLine;
					parts = line.split("\t", -1);
				}
			}
			// long line
			if (parts.length > 5) {
				line = fixFields(parts);
			}

			out.write(line + "\n");
		}
		out.close();
		in.close();
	}

	private static String fixFields(String[] parts) {
		String line = parts[0] + "\t";
		// With seven parts, size is 4, so parts 1 to 3 are joined by spaces into field two and
		// parts 4, 5 and 6 stay as the last three fields.
		int size = parts.length - 3;
		String surface = "";
		for (int i = 1; i < size; i++) {
			surface += parts[i] + " ";
		}
		surface = surface.trim();
		line +=  surface + "\t" + parts[size]
				+ "\t" + parts[size + 1] + "\t" + parts[size + 2];
		// Runs of spaces are collapsed across the whole line, not only in the merged field.
		line = line.replaceAll(" +", " ");
		return line;
	}

	private static String getNextLine(BufferedReader in) throws IOException {
		return in.readLine();
	}
}
