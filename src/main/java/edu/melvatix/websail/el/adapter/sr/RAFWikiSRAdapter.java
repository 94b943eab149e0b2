package edu.melvatix.websail.el.adapter.sr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import pulse.util.SRCompressor;
import pulse.util.SemanticRelatedness;

/**
 * Relatedness read on demand from random access files in one directory: sr.pos maps each concept
 * key (langId * Integer.MAX_VALUE + pageId, as in SemanticRelatedness) to the offset of its record
 * in sr.raf, and a record holds the posting count, the ascending ids and their relatedness values.
 * The adapter built from mwsr.dat and its quantiles writes these files on init when they are
 * missing. A pool of open handles lets threads read at the same time.
 */
public class RAFWikiSRAdapter extends WikiSRAdapter {
	public static final String CONFIG_FILE = "./config/sr.config";
	public static final String POSITION_FILE = "sr.pos";
	public static final String RECORD_FILE = "sr.raf";
	public static final int DEFAULT_POOL_SIZE = 4;
	
	private String directory;
	private int poolSize;
	private String mwsrFile;
	private String quantilesFile;
	private HashMap<Long, Long> positions;
	private ArrayBlockingQueue<RandomAccessFile> rafPool;
	
	public RAFWikiSRAdapter() {
		this(DEFAULT_POOL_SIZE);
	}
	
	/**
	 * Reads the directory from sr.directory of ./config/sr.config.
	 */
	public RAFWikiSRAdapter(int poolSize) {
		this(defaultDirectory(), poolSize);
	}
	
	public RAFWikiSRAdapter(String directory, int poolSize) {
		this.directory = directory;
		this.poolSize = poolSize;
	}
	
	/**
	 * Serves the relatedness of mwsr.dat and its quantiles file from random access files in
	 * rafDirectory, written by init if not there yet.
	 */
	public RAFWikiSRAdapter(String mwsrFile, String quantilesFile, String rafDirectory) {
		this(rafDirectory, DEFAULT_POOL_SIZE);
		this.mwsrFile = mwsrFile;
		this.quantilesFile = quantilesFile;
	}
	
	private static String defaultDirectory() {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(CONFIG_FILE)) {
			p.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + CONFIG_FILE, e);
		}
		return p.getProperty("sr.directory");
	}
	
	@Override
	public void init() {
		try {
			File pos = new File(directory, POSITION_FILE);
			if (mwsrFile != null && !pos.exists()) {
				buildRAF(mwsrFile, quantilesFile, directory);
			}
			positions = loadPositions(pos);
			rafPool = new ArrayBlockingQueue<RandomAccessFile>(poolSize);
			for (int i = 0; i < poolSize; i++) {
				rafPool.add(new RandomAccessFile(new File(directory, RECORD_FILE), "r"));
			}
			logger.info("SR random access files in " + directory + ": " + positions.size() + " concepts");
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot open SR files in " + directory, e);
		}
	}
	
	/**
	 * Writes sr.pos and sr.raf from a SemanticRelatedness file (int count, then a long concept key
	 * and a compressed record per concept) and its quantiles.
	 */
	public static void buildRAF(String mwsrFile, String quantilesFile, String rafDirectory) throws IOException {
		logger.info("Building SR random access files in " + rafDirectory + " from " + mwsrFile);
		new File(rafDirectory).mkdirs();
		SRCompressor src = new SRCompressor();
		src.readQuantilesFromFile(quantilesFile);
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(mwsrFile)));
		DataOutputStream raf = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(new File(rafDirectory, RECORD_FILE))));
		DataOutputStream pos = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(new File(rafDirectory, POSITION_FILE))));
		try {
			int numConcepts = dis.readInt();
			pos.writeInt(numConcepts);
			long offset = 0;
			for (int i = 0; i < numConcepts; i++) {
				long key = dis.readLong();
				SemanticRelatedness.Postings p = src.unCompressSRs(SRCompressor.readCompressedSRsFromFile(dis));
				pos.writeLong(key);
				pos.writeLong(offset);
				offset += 4 + 4L * p.ids.length + 8L * p.rels.length;
				raf.writeInt(p.ids.length);
				for (int id : p.ids) {
					raf.writeInt(id);
				}
				for (double rel : p.rels) {
					raf.writeDouble(rel);
				}
			}
		} finally {
			dis.close();
			raf.close();
			pos.close();
		}
	}
	
	private static HashMap<Long, Long> loadPositions(File posFile) throws IOException {
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(posFile)));
		try {
			int n = dis.readInt();
			HashMap<Long, Long> map = new HashMap<Long, Long>(n * 2);
			for (int i = 0; i < n; i++) {
				long key = dis.readLong();
				map.put(key, dis.readLong());
			}
			return map;
		} finally {
			dis.close();
		}
	}
	
	/**
	 * Null when the concept has no record.
	 */
	@Override
	public SemanticRelatedness.Postings getSRPostings(int langId, int pageId) throws IOException {
		Long offset = positions.get((langId * (long) Integer.MAX_VALUE) + (long) pageId);
		if (offset == null) {
			return null;
		}
		RandomAccessFile raf;
		try {
			raf = rafPool.take();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for an SR file handle", e);
		}
		try {
			raf.seek(offset);
			int n = raf.readInt();
			byte[] buf = new byte[n * 12];
			raf.readFully(buf);
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(buf));
			SemanticRelatedness.Postings p = new SemanticRelatedness.Postings();
			p.ids = new int[n];
			p.rels = new double[n];
			for (int i = 0; i < n; i++) {
				p.ids[i] = in.readInt();
			}
			for (int i = 0; i < n; i++) {
				p.rels[i] = in.readDouble();
			}
			return p;
		} finally {
			rafPool.add(raf);
		}
	}
	
	@Override
	public HashMap<Integer, Double> getSRs(int langId, int pageId) throws IOException {
		return toSRMap(getSRPostings(langId, pageId));
	}
	
	@Override
	public void close() throws IOException {
		if (rafPool == null) return;
		for (RandomAccessFile raf : rafPool) {
			raf.close();
		}
		rafPool.clear();
	}
}
