/*
 * Prints an HTML table to standard output, with one row for each combination of input line,
 * ranker, gap and unigram-discount value. Each row links to the line's URL with those settings
 * appended as query parameters.
 */
package edu.melvatix.websail.textjoiner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class URLGenerator {
	
	public static void main(String[] args) throws IOException {
		String urlFile = "/Users/user/Projects/textJoiner/urls";
		String[] rankers = {"CLASSIC_SCORE"};
		String[] gap = {"true"}, uDisc = {"true"};
		BufferedReader in = new BufferedReader(new FileReader(new File(urlFile)));
		try {
		String line;
		System.out.println("<table border=\"1\">");
		System.out.println("<tr><th>#</th><th>Query</th><th>Ranker</th><th>Max Gap</th><th>Unigram Discount</th></tr>");
		int i = 1;
		while ((line = in.readLine()) != null) {
			// Each line needs a query and a URL separated by a tab; a line with fewer fields
			// throws ArrayIndexOutOfBoundsException.
			String[] parts = line.split("\t");
			for (String r : rankers) {
				for (String g : gap) {
					for (String ud : uDisc) {
						String suffix = "&ranker=" + r + "&maxGap=" + g + "&udisc=" + ud;
						String bgColor = "#FFFFFF";// White
						// alternate rows get a grey background
						if(i % 2 == 1) {
							bgColor = "#BDBDBD";
						}
						System.out.println("<tr bgcolor=\"" + bgColor + "\">");
						System.out.println("<td>" + i + "</td>" + 
								"<td>" + parts[0] + "</td>" +
								"<td>" + r + "</td>" +
								"<td>" + g + "</td>" + 
								"<td>" + ud + "</td>" +
								"<td>" + "<a href=\"" + parts[1] + suffix + "\">" + "Link"
								+ "</a>" + "</td>");
						System.out.println("</tr>");
						i += 1;
					}
				}
			}
		}
		} finally {
			in.close();
		}
		// This is printed only after the reader closes normally, so an exception while reading
		// leaves the table without its closing tag.
		System.out.println("</table>");
	}

}
