package pulse.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Compact form of one concept's relatedness postings. The related concept ids are ascending and
 * stored as variable-byte gaps; each relatedness value is stored as one byte, the index of its
 * quantile in the quantiles file (at most 256 quantiles).
 */
public class SRCompressor 
{
	public static class CompressedSRs {
		/** variable-byte coded gaps between the ascending concept ids */
		public byte[] ids;
		/** one quantile index per posting */
		public byte[] rels;
	}
	
	private double[] _quantiles;
	
	/**
	 * Record layout: int byte length of the id gaps, the gap bytes, int posting count, then one
	 * quantile byte per posting.
	 */
	public static CompressedSRs readCompressedSRsFromFile(DataInputStream dis) throws IOException {
		CompressedSRs csrs = new CompressedSRs();
		csrs.ids = new byte[dis.readInt()];
		dis.readFully(csrs.ids);
		csrs.rels = new byte[dis.readInt()];
		dis.readFully(csrs.rels);
		return csrs;
	}
	
	/**
	 * One quantile value a line, in code order; blank lines are skipped.
	 */
	public void readQuantilesFromFile(String inFile) throws IOException {
		BufferedReader brIn = new BufferedReader(new FileReader(inFile));
		ArrayList<Double> qs = new ArrayList<Double>();
		try {
			String sLine;
			while ((sLine = brIn.readLine()) != null) {
				sLine = sLine.trim();
				if (sLine.length() == 0) continue;
				qs.add(Double.parseDouble(sLine));
			}
		} finally {
			brIn.close();
		}
		if (qs.size() > 256) {
			throw new IOException("At most 256 quantiles fit a byte code, found " + qs.size());
		}
		_quantiles = new double[qs.size()];
		for (int i = 0; i < _quantiles.length; i++) {
			_quantiles[i] = qs.get(i);
		}
	}
	
	/**
	 * Gives the ids back in ascending order with the quantile value of each code.
	 */
	public SemanticRelatedness.Postings unCompressSRs(CompressedSRs csrs) {
		int[] gaps = VariableByteInteger.decode(csrs.ids);
		if (gaps.length != csrs.rels.length) {
			throw new IllegalStateException("Record holds " + gaps.length + " ids but " 
					+ csrs.rels.length + " relatedness codes.");
		}
		SemanticRelatedness.Postings p = new SemanticRelatedness.Postings();
		p.ids = new int[gaps.length];
		p.rels = new double[gaps.length];
		int id = 0;
		for (int i = 0; i < gaps.length; i++) {
			id += gaps[i];
			p.ids[i] = id;
			p.rels[i] = _quantiles[csrs.rels[i] & 0xFF];
		}
		return p;
	}
}
