/*
 * Serves title, context and ontology sketches with their metadata from four random-access files,
 * each paired with a tab-separated position file that maps a name to the byte offset of its
 * record. The constructor loads the four position maps and opens a pool of read-only descriptors
 * on each file. loadSketch and loadSketchMeta first consult the optional in-memory caches filled
 * by populateCache and populateOntologyCache, then pick a descriptor from the type's pool and
 * deserialize the Kryo record at the stored offset. Each descriptor keeps the last record it read,
 * so a sketch lookup followed by a metadata lookup for the same name needs only one read.
 * createSketchRAF builds such a file pair offline, writing each sketch and its metadata together
 * as one record.
 */
package edu.melvatix.websail.el.wikifier.text.summary;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import edu.melvatix.websail.datastructure.sketch.CountMinSketch;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.SketchMetadata;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;

import gnu.trove.map.hash.TIntIntHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

/** 
 * Random access file (RAF) based summary manager.
 * Similar to the binary Kryo based sketch summary manager, since they share the components except 
 * for the place where summary is stored. 
 *
 */
public class CSketchRAFSummaryManager extends SketchSummaryManager implements Closeable {
	/**
	 * When true, every cache miss in loadSketch or loadSketchMeta prints to standard output before
	 * the disk read.
	 */
	public boolean logCache = false;
	
	/**
	 * One pool per sketch type, and each descriptor holds its own open handle on the same .raf
	 * file; getPool maps a SketchType to one of these.
	 */
	private final RAFDescriptor[] titleSketchRAFDescPool;
	private final RAFDescriptor[] contextSketchRAFDescPool;
	private final RAFDescriptor[] titleOntoSketchRAFDescPool;
	private final RAFDescriptor[] contextOntoSketchRAFDescPool;
	
	/**
	 * Name to byte offset of its record in the matching .raf file, read from the .pos file;
	 * getSketchPositionMap maps a SketchType to one of these.
	 */
	private final HashMap<String, Long> titleSketchPos;
	private final HashMap<String, Long> titleOntoSketchPos;
	private final HashMap<String, Long> contextSketchPos;
	private final HashMap<String, Long> contextOntoSketchPos;
	private HashMap<String, MaxTFSketch> ontoSkCache;
	private HashMap<String, SketchMetadata> ontoMetaCache;
	private HashMap<String, MaxTFSketch> skCache;
	private HashMap<String, SketchMetadata> metaCache;
	/**
	 * Breaks ties among the least-used descriptors in getMinUsageDescriptor.
	 */
	private Random rand = new Random();
	
	public CSketchRAFSummaryManager(int poolSize, String titleSketchPrefix, String contextSketchPrefix, String titleOntoSketchPrefix, 
			String contextOntoSketchPrefix) throws IOException {
		// Each prefix gets ".pos" for its offsets and ".raf" for its records, so both files must
		// exist under the same prefix.
		titleSketchPos = loadPosition(titleSketchPrefix + ".pos");
		titleOntoSketchPos = loadPosition(titleOntoSketchPrefix + ".pos");
		contextSketchPos = loadPosition(contextSketchPrefix + ".pos");
		contextOntoSketchPos = loadPosition(contextOntoSketchPrefix + ".pos");
		
		titleSketchRAFDescPool = initializeRAFPool(poolSize, titleSketchPrefix + ".raf");
		titleOntoSketchRAFDescPool = initializeRAFPool(poolSize, 
				titleOntoSketchPrefix + ".raf");
		contextSketchRAFDescPool = initializeRAFPool(poolSize, contextSketchPrefix + ".raf");
		contextOntoSketchRAFDescPool = initializeRAFPool(poolSize, contextOntoSketchPrefix + ".raf");
	}
	
	/**
	 * Populate all ontology sketches.
	 */
	public void populateOntologyCache(String lang) {
		// The caches are replaced with empty maps before loading, so each loadSketch call inside
		// the loops misses the cache and reads from disk; a name whose record cannot be read is
		// cached as the NOT_FOUND constant.
		ontoSkCache = new HashMap<String, MaxTFSketch>();
		ontoMetaCache = new HashMap<String, SketchMetadata>();
		for (Map.Entry<String, Long> p: titleOntoSketchPos.entrySet()) {
			MaxTFSketch sk = this.loadSketch(lang, p.getKey(), 
					SketchType.ONTOLOGY_TITLE, false);
			SketchMetadata meta = this.loadSketchMeta(lang, p.getKey(), SketchType.ONTOLOGY_TITLE);
			ontoSkCache.put(p.getKey() + "@TITLE", sk);
			ontoMetaCache.put(p.getKey() + "@TITLE", meta);
		}
		for (Map.Entry<String, Long> p: contextOntoSketchPos.entrySet()) {
			MaxTFSketch sk = this.loadSketch(lang, p.getKey(), 
					SketchType.ONTOLOGY_CONTEXT, false);
			SketchMetadata meta = this.loadSketchMeta(lang, p.getKey(), SketchType.ONTOLOGY_CONTEXT);
			ontoSkCache.put(p.getKey() + "@CONTEXT", sk);
			ontoMetaCache.put(p.getKey() + "@CONTEXT", meta);
		}
	}
	
	/**
	 * Use this method carefully due to memory concern. Normally we don't cache all sketches.
	 */
	public void populateCache(String lang) {
		// Holds every title and context record in memory; lookups for ontology types still use
		// ontoSkCache or disk.
		skCache = new HashMap<String, MaxTFSketch>();
		metaCache = new HashMap<String, SketchMetadata>();
		
		System.out.println("Loading title sketches...");
		for (Map.Entry<String, Long> p: titleSketchPos.entrySet()) {
			MaxTFSketch sk = this.loadSketch(lang, p.getKey(), 
					SketchType.TITLE, false);
			SketchMetadata meta = this.loadSketchMeta(lang, p.getKey(), SketchType.TITLE);
			skCache.put(p.getKey() + "@TITLE", sk);
			metaCache.put(p.getKey() + "@TITLE", meta);
		}
		System.out.println("Loading context sketches...");
		for (Map.Entry<String, Long> p: contextSketchPos.entrySet()) {
			MaxTFSketch sk = this.loadSketch(lang, p.getKey(), 
					SketchType.CONTEXT, false);
			SketchMetadata meta = this.loadSketchMeta(lang, p.getKey(), SketchType.CONTEXT);
			skCache.put(p.getKey() + "@CONTEXT", sk);
			metaCache.put(p.getKey() + "@CONTEXT", meta);
		}
	}
	
	/**
	 * Initializing pool with sketch file.
	 * @param poolSize
	 * @param rafSketchFile
	 * @return
	 * @throws IOException
	 */
	private final RAFDescriptor[] initializeRAFPool(final int poolSize, final String rafSketchFile) throws IOException {
		// Lookups need poolSize above zero, since with an empty pool getMinUsageDescriptor would
		// call Random.nextInt(0), which throws.
		final RAFDescriptor[] pool = new RAFDescriptor[poolSize];
		for (int i = 0; i < poolSize; i++) {
			pool[i] = new RAFDescriptor(rafSketchFile);
		}
		return pool;
	}
	
	/**
	 * Load all exact position.
	 * @param filename
	 * @return
	 */
	public final HashMap<String, Long> loadPosition(final String filename) {
		// Each non-blank line must be "name<TAB>offset"; for example "Paris\t1024" maps Paris to
		// 1024. A repeated name keeps its last offset, a line without a tab throws
		// ArrayIndexOutOfBoundsException and a non-numeric offset throws NumberFormatException.
		final InputFileManager inMgr = new InputFileManager(filename);
		final HashMap<String, Long> positionMap = new HashMap<String, Long>();
		String line = null;
		while ((line = inMgr.readLine()) != null) {
			if (line.trim().equals("")) continue;
			String[] parts = line.split("\t");
			positionMap.put(parts[0], Long.valueOf(parts[1]));
		}
		inMgr.close();
		return positionMap;
	}
		
	/**
	 * Returns at once a descriptor whose last read was at this offset, so its kept record is
	 * reused; otherwise it picks at random among those with the lowest usage. For example, usages
	 * {0, 1, 0} with no offset match leave indexes 0 and 2, and one is chosen. Synchronized on the
	 * manager, so selection is serialized across all pools.
	 */
	private synchronized RAFDescriptor getMinUsageDescriptor(RAFDescriptor[] pool, long position) {
		long min = Long.MAX_VALUE;
		int minIndex = 0;
		ArrayList<Integer> availableIndexes = new ArrayList<Integer>();
		for (int i = 0; i < pool.length; i++) {
			if (pool[i].curPos == position) {
				return pool[i];
			}
			if (pool[i].usage <= min) {
				min = pool[i].usage;
			}
		}
		// Randomly pick one descriptor with minimal usage.
		for (int i = 0; i < pool.length; i++) {
			if (pool[i].usage <= min) {
				availableIndexes.add(i);
			}
		}
		// With a non-empty pool the list always has at least one index, because min equals some
		// descriptor's usage.
		minIndex = availableIndexes.get(rand.nextInt(availableIndexes.size()));
		return pool[minIndex];
	}
	
	/**
	 * Any type other than the four listed yields null, and the load methods turn that into a
	 * NOT_FOUND constant.
	 */
	private RAFDescriptor[] getPool(SketchType type) {
		if (type == SketchType.TITLE) {
			return this.titleSketchRAFDescPool;
		} else if (type == SketchType.CONTEXT) {
			return this.contextSketchRAFDescPool;
		} else if (type == SketchType.ONTOLOGY_TITLE) {
			return this.titleOntoSketchRAFDescPool;
		} else if (type == SketchType.ONTOLOGY_CONTEXT) {
			return this.contextOntoSketchRAFDescPool;
		}
		return null;
	}
	
	private HashMap<String, Long> getSketchPositionMap(SketchType type) {
		if (type == SketchType.TITLE) {
			return this.titleSketchPos;
		} else if (type == SketchType.CONTEXT) {
			return this.contextSketchPos;
		} else if (type == SketchType.ONTOLOGY_TITLE) {
			return this.titleOntoSketchPos;
		} else if (type == SketchType.ONTOLOGY_CONTEXT) {
			return this.contextOntoSketchPos;
		}
		return null;
	}
	
	@Override
	protected MaxTFSketch loadSketch(String lang, String titleId, SketchType type, boolean compressedJSON) {
		// Ontology types look only in ontoSkCache and TITLE or CONTEXT only in skCache; lang and
		// compressedJSON play no part in the lookup here.
		if (this.ontoSkCache != null) {
			if (type == SketchType.ONTOLOGY_TITLE) {
				if (this.ontoSkCache.containsKey(titleId + "@TITLE")) return this.ontoSkCache.get(titleId + "@TITLE");
			} else if (type == SketchType.ONTOLOGY_CONTEXT) {
				if (this.ontoSkCache.containsKey(titleId + "@CONTEXT")) return this.ontoSkCache.get(titleId + "@CONTEXT");
			}
		}
		if (this.skCache != null) {
			if (type == SketchType.TITLE) {
				if (this.skCache.containsKey(titleId + "@TITLE")) return this.skCache.get(titleId + "@TITLE");
			} else if (type == SketchType.CONTEXT) {
				if (this.skCache.containsKey(titleId + "@CONTEXT")) return this.skCache.get(titleId + "@CONTEXT");
			}
		}
		if (this.logCache) {
			System.out.println(titleId);
			System.out.println("Cached failed!");
		}
		RAFDescriptor[] pool = getPool(type);
		if (pool == null) return NOT_FOUND_SKETCH;
		HashMap<String, Long> positionMap = getSketchPositionMap(type);
		if (positionMap == null) return NOT_FOUND_SKETCH;
		Long pos = positionMap.get(titleId);
		if (pos == null) return NOT_FOUND_SKETCH;
		// Passing the offset lets the pool prefer a descriptor already holding this record.
		RAFDescriptor desc = getMinUsageDescriptor(pool, pos.longValue());
		MaxTFSketch sk = null;
		// An IOException leaves sk null, as does a record stored with a null sketch, and both end
		// as NOT_FOUND_SKETCH.
		try {
			sk = desc.loadSketch(pos.longValue());
		} catch (IOException e) {

		}
		if (sk == null) return NOT_FOUND_SKETCH;
		return sk;
	}

	@Override
	protected SketchMetadata loadSketchMeta(String lang, String titleId, SketchType type) {
		if (this.ontoMetaCache != null) {
			if (type == SketchType.ONTOLOGY_TITLE) {
				if (this.ontoMetaCache.containsKey(titleId + "@TITLE")) 
					return this.ontoMetaCache.get(titleId + "@TITLE");
			} else if (type == SketchType.ONTOLOGY_CONTEXT) {
				if (this.ontoMetaCache.containsKey(titleId + "@CONTEXT")) 
					return this.ontoMetaCache.get(titleId + "@CONTEXT");
			}
		}
		if (this.metaCache != null) {
			if (type == SketchType.TITLE) {
				if (this.metaCache.containsKey(titleId + "@TITLE")) 
					return this.metaCache.get(titleId + "@TITLE");
			} else if (type == SketchType.CONTEXT) {
				if (this.metaCache.containsKey(titleId + "@CONTEXT")) 
					return this.metaCache.get(titleId + "@CONTEXT");
			}
		}
		if (this.logCache)
			System.out.println("Cached failed!");
		RAFDescriptor[] pool = getPool(type);
		if (pool == null) return NOT_FOUND_METADATA;
		HashMap<String, Long> positionMap = getSketchPositionMap(type);
		if (positionMap == null) return NOT_FOUND_METADATA;
		Long pos = positionMap.get(titleId);
		if (pos == null) return NOT_FOUND_METADATA;
		RAFDescriptor desc = getMinUsageDescriptor(pool, pos.longValue());
		SketchMetadata meta = null;
		try {
			meta = desc.loadMeta(pos.longValue());
		} catch (IOException e) {

		}
		if (meta == null) return NOT_FOUND_METADATA;
		return meta;
	}
	
	@Override
	public void close() throws IOException {
		if (this.titleSketchRAFDescPool != null) {
			for (RAFDescriptor d : this.titleSketchRAFDescPool) {
				d.close();
			}
		}
		if (this.titleOntoSketchRAFDescPool != null) {
			for (RAFDescriptor d : this.titleOntoSketchRAFDescPool) {
				d.close();
			}
		}
		if (this.contextSketchRAFDescPool != null) {
			for (RAFDescriptor d : this.contextSketchRAFDescPool) {
				d.close();
			}
		}
		if (this.contextOntoSketchRAFDescPool != null) {
			for (RAFDescriptor d : this.contextOntoSketchRAFDescPool) {
				d.close();
			}
		}
	}

	/**
	 * Returns the live map, so changes made by a caller alter later lookups and cache population.
	 */
	public HashMap<String, Long> getTitleSketchPos() {
		return titleSketchPos;
	}

	public HashMap<String, Long> getTitleOntoSketchPos() {
		return titleOntoSketchPos;
	}

	public HashMap<String, Long> getContextSketchPos() {
		return contextSketchPos;
	}

	public HashMap<String, Long> getContextOntoSketchPos() {
		return contextOntoSketchPos;
	}
	
	/**
	 * Create a Kryo instance with the sketch classes registered.
	 * @return
	 */
	public static final Kryo createKryoForSketch() {
		// Kryo assigns class IDs in registration order, so the writer in createSketchRAF and every
		// reader must register the same classes in this same order.
		Serializer<TIntIntHashMap> s = new TIntIntHashMapSerializer();
		Kryo kryo = new Kryo();
		kryo.register(MaxTFSketch.class);
		kryo.register(CountMinSketch.class);
		kryo.register(TIntIntHashMap.class, s);
		kryo.register(SketchMetadata.class);
		kryo.register(SketchWithMeta.class);
		kryo.register(HashSet.class);
		return kryo;
	}
	
	/**
	 * Return another object that has a sketch and a metadata.
	 *
	 */
	private static class SketchWithMeta {
		/**
		 * The single unit written per name, so one read yields both the sketch and its metadata.
		 */
		MaxTFSketch sketch;
		SketchMetadata meta;
	}
	
	/**
	 * Managing access file for random access, keeping the file open between hits.
	 *
	 */
	public static final class RAFDescriptor implements Closeable {
		/**
		 * curPos is -1 before any read and -2 while a fetch is in progress, so it matches no
		 * stored offset until a read succeeds; usage counts reads in progress and steers
		 * descriptor selection.
		 */
		final RandomAccessFile rafLocalSk;
		final Kryo skKryo;
		final Kryo metaKryo;
		SketchWithMeta current;
		long curPos;
		long usage;
		
		public RAFDescriptor(String rafSketchFile) throws IOException {
			// Opens read-only, so the constructor throws if the .raf file does not exist.
			this.rafLocalSk = new RandomAccessFile(rafSketchFile, "r");
			this.skKryo = createKryoForSketch();
			this.metaKryo = createKryoForSketch();
			this.usage = 0;
			this.curPos = -1;
		}
		
		public MaxTFSketch loadSketch(long position) throws IOException {
			// Locking the file handle serializes reads on this descriptor. current and curPos are
			// reset before the fetch, so if fetchCurrent throws, nothing stale matches and the
			// next call reads again.
			synchronized(this.rafLocalSk) {
				// Cache last load position, so normally we can just return this.
				if (current != null && this.curPos == position) return current.sketch;
				else {
					this.current = null;
					this.curPos = -2;
					this.fetchCurrent(position);
				}
				// current is still null here if readObject returned null.
				if (current == null) return null;
				return current.sketch;
			}
		}
		
		public SketchMetadata loadMeta(long position) throws IOException {
			synchronized(this.rafLocalSk) {
				if (current != null && this.curPos == position) return current.meta;
				else {
					this.current = null;
					this.curPos = -2;
					this.fetchCurrent(position);
				}
				if (current == null) return null;
				return current.meta;
			}
		}
		
		private synchronized SketchWithMeta fetchCurrent(long position) throws IOException {
			// A new FileInputStream on the file's descriptor reads from the same file pointer as
			// rafLocalSk, so the seek below takes effect on the first buffered read inside
			// readObject.
			DataInputStream buffSk = new DataInputStream(new BufferedInputStream(new FileInputStream(rafLocalSk.getFD())));
			// If readObject throws, the decrement below is skipped and this descriptor keeps a
			// higher usage, so selection favours other descriptors.
			this.usage += 1;
			Input inputSk = new Input(buffSk);
			rafLocalSk.seek(position);
			SketchWithMeta sk = skKryo.readObject(inputSk, SketchWithMeta.class);
			// The wrapping streams are dropped rather than closed, because closing a
			// FileInputStream built on this descriptor would also close rafLocalSk.
			inputSk = null;
			buffSk = null;
			current = sk;
			curPos = position;
			this.usage -= 1;
			return sk;
		}
		
		/**
		 * Release the descriptor.
		 */
		@Override
		public void close() throws IOException {
			if (rafLocalSk != null) rafLocalSk.close();
		}
	}
	
	public static final CSketchRAFSummaryManager create(int poolSize, String lang) throws IOException {
		// For lang "en" this gives prefixes <titleDir>/en, <contextDir>/en, <titleDir>/en_onto and
		// <contextDir>/en_onto, each later extended with ".pos" and ".raf".
		return new CSketchRAFSummaryManager(poolSize, GlobalSystemConfig.titleCSketchSummaryRAFDirectory + "/" 
				+ lang, GlobalSystemConfig.contextCSketchSummaryRAFDirectory + "/" + lang, 
				GlobalSystemConfig.titleCSketchSummaryRAFDirectory + "/" + lang + "_onto", 
				GlobalSystemConfig.contextCSketchSummaryRAFDirectory + "/" + lang + "_onto");
	}
	
	/**
	 * Create the summary RAF and its position file from a directory of sketch files.
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	public static final void createSketchRAF(File directory, 
			String outputFileName, SketchType type, String language) throws IOException, ClassNotFoundException {
		// Returns early without writing if the .raf already exists. Records are loaded through a
		// plain SketchSummaryManager by title and type, so the directory only supplies the names.
		SketchSummaryManager skMgr = new SketchSummaryManager();
		File rafObject = new File(outputFileName + ".raf");
		if (rafObject.exists()) {
			logger.severe(outputFileName + " already exists.");
			return;
		}
		rafObject.createNewFile();
		DataOutputStream fileStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
				outputFileName + ".raf")));
		OutputFileManager positionOut = new OutputFileManager(outputFileName + ".pos");
		Kryo kryo = CSketchRAFSummaryManager.createKryoForSketch();
		Output output = new Output(fileStream);
		long bytes = 0;
		try {
	    for (final File fileEntry : directory.listFiles()) {
	        // Keeps only files whose name ends in "sketch" and has at least seven characters; for
	        // "Paris.sketch" (12 characters) the last six match and removing seven gives the title
	        // "Paris".
	        if (fileEntry.isDirectory()  || fileEntry.getName().equals("") || fileEntry.getName().charAt(0) == '.' ||
	        		fileEntry.getName().length() < 7 ||
	        		!fileEntry.getName().substring(fileEntry.getName().length() - 6).equalsIgnoreCase("sketch")) continue;
	        String title = fileEntry.getName().substring(0, fileEntry.getName().length() - 7);
	        // flush moves buffered bytes into total(), which counts bytes written since the last
	        // clear, so the running sum equals the starting offset of the record written next. The
	        // first record gets offset 0, and if it takes 500 bytes the second gets 500.
	        output.flush();
	        bytes += output.total();
			positionOut.println(title + "\t" + bytes);
	        output.clear();
	        MaxTFSketch sk = skMgr.loadSketch(language, title, type, false);
	        SketchMetadata meta = skMgr.loadSketchMeta(language, title, type);
	        SketchWithMeta s = new SketchWithMeta();
	        s.sketch = sk;
	        s.meta = meta;
	        kryo.writeObject(output, s);
	    }
		} finally {
			try {
				// Closing output writes any buffered bytes of the last record; the position file
				// is closed even if that fails.
				output.close();
				fileStream.close();
			} finally {
				positionOut.close();
			}
		}
	}
	
	/**
	 * A serializer for Trove hashmap.
	 *
	 */
	private static final class TIntIntHashMapSerializer extends Serializer<TIntIntHashMap> {

	    @Override
	    public void write(final Kryo kryo, final Output output, final TIntIntHashMap object) {
	        try {
	            final ObjectOutputStream oos = new ObjectOutputStream(output);
	            oos.writeObject(object);
	        } catch (final IOException e) {
	            e.printStackTrace();
	        }
	    }

	    @Override
	    public TIntIntHashMap read(final Kryo kryo, final Input input, final Class<TIntIntHashMap> type) {

	        try {
	            // A fresh ObjectInputStream per map matches the fresh ObjectOutputStream per map
	            // in write, since each writes and expects its own stream header.
	            final ObjectInputStream ois = new ObjectInputStream(input);
	            final Object object = ois.readObject();
	            return (TIntIntHashMap) object ;
	        } catch (final IOException e) {
	            e.printStackTrace();
	        } catch (final ClassNotFoundException e) {
	            e.printStackTrace();
	        }
	        // Any read failure yields an empty map, so the enclosing sketch still loads with no
	        // entries.
	        return new TIntIntHashMap();
	    }
	}
}
