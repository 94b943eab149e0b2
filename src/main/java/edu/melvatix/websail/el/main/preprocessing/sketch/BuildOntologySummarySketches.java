/*
 * Builds one sketch, one metadata record and one corpus-stat file for each ontology class, walking
 * the class tree depth-first from a start node. Each class merges term statistics read from an
 * index for its leaf instances with the maps returned by its subclasses. main sets type and
 * language, then initializeGlobalResources loads the ontology, the redirect map, the executor and
 * the index reader before the root OntologyNodeWorker runs on the calling thread. Only the root's
 * direct subclasses go to the thread pool; each of those walks its own subtree sequentially.
 * Classes with several parents store their merged map in statMap so that a later visit returns it.
 */
package edu.melvatix.websail.el.main.preprocessing.sketch;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.generalUtils.ProgressMonitor;
import edu.melvatix.websail.el.generalUtils.TimerUtil;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.SketchMetadata;
import edu.melvatix.websail.el.wikifier.dao.OntGenOntologyClass;
import edu.melvatix.websail.el.wikifier.text.summary.OntologySketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.wda.data.index.IndexDocReader;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.TermMeasureStat;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;
import edu.melvatix.websail.wda.util.Measurement;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Building sketches (context or title) recursively from the bottom of the
 * ontology tree (leafs) up to the start node, where each node's sketch is
 * built from the merged term statistics of its children and of its own
 * leaf instances.
 * 
 * Program arguments: first is context or title, second is language and the
 * third argument is optional, the ontology node at which sketching starts
 * (default owl#Thing).
 */
public class BuildOntologySummarySketches { 
    /**
     * Core and maximum size of the pool. Only the root's direct subclasses are submitted to it.
     */
    private static final int    NTHREDS     = 10;
    private static WebSailDbpStore<OntGenOntologyClass> dbp;
    /**
     * Maps an article title to its index document id. getTitleIds uses it to turn leaf instance
     * titles into ids and drops titles that have no entry.
     */
    private static HashMap<String, Integer> redirectMap;
    private static String redirectMapFile = "/websail/common/wikification/data/en/redirect.map";
    private static SketchSummaryManager skMgr;
    private static ThreadPoolExecutor executor;
    /**
     * Defaults to en, but main overwrites it from the second argument and then rebuilds both index
     * directories, because the initializers below have already used the default.
     */
    private static String    language = "en";
    private static String articleIndexDirectory = GlobalSystemConfig.wdaDictDirectory +
                                                  "/articles/" +
                                                  BuildOntologySummarySketches.language + "/";
    private static String contextIndexDirectory = GlobalSystemConfig.wdaDictDirectory +
                                                  "/contexts/" +
                                                  BuildOntologySummarySketches.language + "/";
    /**
     * Any value other than context selects the article index and the title save methods. main
     * overwrites it from the first argument.
     */
    private static String type = "context";
    private static IndexDocReader iddr;
    /**
     * Cache from class name to merged term stats, filled only for classes with more than one
     * parent. Worker threads share it and lock on the map itself around each read and each write.
     */
    private static HashMap<String, HashMap<String, TermMeasureStat>> statMap;
    /**
     * A single stateless instance, shared by every worker's sorted term set.
     */
    private static EntryComparator comparator =
                new EntryComparator();

    
    /* Program arguments:(context|title language [startingOntologyNode]). */
    public static void main(String[] args)
                    throws FileNotFoundException, IOException, SAXException,
                    ParserConfigurationException, IllegalAccessException,
                    InstantiationException, ClassNotFoundException, InterruptedException {

        TimerUtil timer = new TimerUtil();
        timer.start();
        // args[0] and args[1] are required; with fewer arguments an ArrayIndexOutOfBoundsException
        // is thrown before anything is loaded.
        BuildOntologySummarySketches.type = args[0];
        BuildOntologySummarySketches.language = args[1];
        articleIndexDirectory = GlobalSystemConfig.wdaDictDirectory + "/articles/" + language + "/";
        contextIndexDirectory = GlobalSystemConfig.wdaDictDirectory + "/contexts/" + language + "/";
        String startNode = "owl#Thing";
        if (args.length > 2) {
            startNode = args[2];
        }
        // Must run before the root lookup, because the ontology store, index reader and executor
        // it creates are used by every worker.
        initializeGlobalResources();
        statMap = new HashMap<String, HashMap<String, TermMeasureStat>>();
        // The worker constructor dereferences this node at once, so the start node must name a
        // loaded class.
        OntGenOntologyClass root = dbp.getOntology().getOntologyClasses().get(startNode);
        // The root is the only worker created with par set to true, so only its children are
        // submitted to the pool.
        OntologyNodeWorker rootWorker = new OntologyNodeWorker(root,
                        startNode, true);
        try {
            // The root runs on the main thread and blocks on its children's futures, so this
            // returns only after every subtree is done.
            rootWorker.call();
        } finally {
            // Shutting down in finally stops the pool threads from keeping the JVM alive when the
            // root throws.
            executor.shutdown();
        }
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

        timer.end();
        System.out.println(timer.totalTime());
    }

    private static void initializeGlobalResources()
                    throws IOException, SAXException,
                    ParserConfigurationException, IllegalAccessException,
                    InstantiationException, ClassNotFoundException {

        System.out.println("Loading ontology");
        Properties ontologyConfig = new Properties();
        // The relative path is resolved against the working directory; the file must supply the
        // owlFile and instanceFile keys.
        FileInputStream configStream = new FileInputStream("config/ontology.config");
        try {
            ontologyConfig.load(configStream);
        } finally {
            configStream.close();
        }
        String owlFileName = ontologyConfig.getProperty("owlFile");
        String instanceFileName = ontologyConfig.getProperty("instanceFile");
        dbp = new WebSailDbpStore<OntGenOntologyClass>();
        dbp.loadDbpStore(owlFileName, instanceFileName, OntGenOntologyClass.class);
        // The manager is given the names of all loaded classes.
        skMgr = new OntologySketchSummaryManager(dbp.getOntology().getOntologyClasses().keySet());
        System.out.print("Loading redirect map... ");
        redirectMap = GeneralUtils.getTitleRedirectsIDMapsFromFile(redirectMapFile);
        System.out.println("Initializing thread executor...");
        ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(30);
        // With the 10 threads busy and all 30 queue slots taken, CallerRunsPolicy runs the
        // submitted child worker on the submitting thread instead of rejecting it. For example, if
        // 41 children are submitted before any finishes, the 41st runs inside the root's submit
        // loop.
        executor = new ThreadPoolExecutor(NTHREDS, NTHREDS, 5,
                                          TimeUnit.MINUTES, queue,
                                          new ThreadPoolExecutor.CallerRunsPolicy());
        // Selects the context index only for type context; every other type reads the article
        // index.
        if (type.equals("context")) {            
            iddr = new IndexDocReader(BuildOntologySummarySketches.contextIndexDirectory);
        } else {
            iddr = new IndexDocReader(BuildOntologySummarySketches.articleIndexDirectory);
        }
    }

    /**
     * Computes one class's merged term stats. It gets its subclasses' maps from workers it
     * creates, adds one map batch-merged from its leaf instances, writes the sketch and returns
     * the merged map to its parent.
     */
    private static class OntologyNodeWorker implements Callable<HashMap<String, TermMeasureStat>> {
        private OntGenOntologyClass node;
        private String name;
        private boolean par;

        public OntologyNodeWorker(OntGenOntologyClass node,
                                  String name,
                                  boolean par) {

            // node must not be null, since its subclasses are printed here.
            System.out.println("Start: "+name+"("+
                              node.getSubClasses()+")");
            this.name = name;
            this.node = node;
            // true only for the root; it decides whether children go to the pool or run inline.
            this.par = par;
        }

        public HashMap<String, TermMeasureStat> call() throws IOException, InterruptedException {

            // A cached class returns its stored map without re-reading instances or writing its
            // sketch again.
            synchronized (BuildOntologySummarySketches.statMap) {
                if (BuildOntologySummarySketches.statMap.containsKey(name)) {
                    return BuildOntologySummarySketches.statMap.get(name);
                }
            }
            ArrayList<HashMap<String, TermMeasureStat>> stats =
                            new ArrayList<HashMap<String, TermMeasureStat>>();
            // For a leaf class, stats stays empty and only instance stats are used.
            if (node.getSubClasses().size() != 0) {
                if (par) {
                    stats = processParallelChildren();
                } else {                    
                    stats = processSquentialChildren();
                }
            }
            ArrayList<Integer> ids = getTitleIds();
            System.out.println(name + ": # entities = " +
                            ids.size());
            // Counts each child as one document plus each distinct instance id, taken before the
            // instance map is added. For example, 3 children and 5 ids give 8.
            int totalDocs = stats.size() + ids.size();
            HashMap<String, TermMeasureStat> stat = getStatBatch(ids);
            // Added even when there are no ids (it is then an empty map), so stats always holds
            // one entry more than the number of children.
            stats.add(stat);
            HashMap<String, TermMeasureStat> mergedStats = mergeStats(stats);
            sketch(mergedStats, totalDocs);
            // Only classes with several parents can be reached again through another parent, so
            // only they are cached.
            if (node.getParentClasses().size() > 1) {
                synchronized (BuildOntologySummarySketches.statMap) {
                    BuildOntologySummarySketches.statMap.put(name, mergedStats);
                }
            }
            stats = null;
            // Returns the merged stats of children plus instances, the same as the sketch and the
            // cache hold.
            return mergedStats;
        }

        /**
         * Weights every term by tf times rIDF, keeps up to 300000 heaviest terms for the sketch
         * and corpus stat and the top 200 for the metadata, and saves the pair chosen by type plus
         * a stat file.
         */
        private void sketch(HashMap<String, TermMeasureStat> stat,
                            int totalDocs) throws IOException {

            double l2norm = 0.0;
            double l1norm = 0.0;
            TreeSet<java.util.Map.Entry<String, Double>> sortedTerm =
                    new TreeSet<java.util.Map.Entry<String, Double>>(BuildOntologySummarySketches.comparator);
            
            /* Weighting terms by tf * rIDF and sorting them by weight. */
            for (Map.Entry<String, TermMeasureStat> p : stat.entrySet()) {
                String word = p.getKey();
                TermMeasureStat s = p.getValue();
                long tf = s.getTf();
                Double wdMeasure = s.getrIDF();
                // With a single document the measure is forced to 1, so a term's weight is its raw
                // tf; tf 7 gives weight 7.
                if (totalDocs == 1) {
                    wdMeasure = 1d;
                }
                Double weight = tf * wdMeasure;
                // Zero-weight terms are logged but still added, so they can reach the sketch at
                // the tail.
                if (weight == 0d) {
                    System.out.println(name + ": " + word + " -> " + tf +
                                       "/" + wdMeasure + "/" + weight);
                }
                // Because the comparator never returns 0, terms with equal weight are all kept,
                // and iteration runs from the heaviest weight down.
                sortedTerm.add(new MyEntry<String, Double>(word, weight));
            }
            HashSet<String> top300kWords = new HashSet<String>();
            HashSet<String> top200Words = new HashSet<String>();
            int i = 0;
            // The first 200 terms go to top200Words. Every term up to the 300000th goes to
            // top300kWords and into both norms, and the break fires right after the 300000th is
            // added.
            for (Map.Entry<String, Double> p : sortedTerm) {
                if (i < 200) {
                    top200Words.add(p.getKey());
                }
                top300kWords.add(p.getKey());
                Double weight = p.getValue();
                l2norm += weight * weight;
                l1norm += weight;
                if (++i >= 300000) {
                    break;
                }
            }
            // Metadata is keyed by the hash code of the class name.
            SketchMetadata skMeta = new SketchMetadata(name.hashCode());
            skMeta.setL1Norm(l1norm);
            // l2 is the square root of the summed squared weights, and l1 is their plain sum;
            // weights 3 and 4 give l2 5 and l1 7.
            l2norm = Math.sqrt(l2norm);
            skMeta.setL2Norm(l2norm);
            skMeta.setTopWords(top200Words);
            skMeta.setTotalDocuments(totalDocs);
            MaxTFSketch sk = BuildOntologySummarySketches.skMgr.sketch();
            CorpusStat cs = new CorpusStat(name, totalDocs);
            for (String word : top300kWords) {
                TermMeasureStat s = stat.get(word);
                if (s == null) {
                    continue;
                }
                // tf is narrowed to int, so a count above Integer.MAX_VALUE wraps.
                sk.getSketch().update(word, (int) s.getTf().longValue());
                cs.addTerm(s);
            }
            if (BuildOntologySummarySketches.type.equals("context")) {
                BuildOntologySummarySketches.skMgr.
                                saveOntologyClassContextSketch(BuildOntologySummarySketches.language, name, sk);
                BuildOntologySummarySketches.skMgr.
                                saveOntologyContextMeta(BuildOntologySummarySketches.language, name, skMeta);
            } else {
                BuildOntologySummarySketches.skMgr.
                                saveOntologyClassTitleSketch(BuildOntologySummarySketches.language, name, sk);
                BuildOntologySummarySketches.skMgr.
                                saveOntologyTitleMeta(BuildOntologySummarySketches.language, name, skMeta);
            }

            System.out.println("---> Saving corpus stat for " + name);
            // One stat file per class, named after the class, under the language and
            // ontology-class subdirectories.
            CorpusStatSerializer.serialize(cs,
                                           GlobalSystemConfig.wdaStatDirectory + "/" +
                                           BuildOntologySummarySketches.language
                                           + "/" +
                                           GlobalSystemConfig.ontologyClassSubDir +
                                           "/" + name + ".stat");
            System.out.println("Saved sketch and meta for " + name + " with " +
                               top300kWords.size() + "(" + stat.size() +
                               "/ " + sortedTerm.size() + ") terms and " +
                               l2norm + " l2 norm " + "from " +
                               totalDocs + " docs");
            skMeta = null;
            sk = null;
            top300kWords = null;
            top200Words = null;
            sortedTerm = null;
        }

        /**
         * Reads one term map per instance id without merging them, logging progress every 1000
         * ids.
         */
        private ArrayList<HashMap<String, TermMeasureStat>>
        getStat(ArrayList<Integer> ids) throws IOException {

            ArrayList<HashMap<String, TermMeasureStat>> stats = new ArrayList<HashMap<String, TermMeasureStat>>();
            int num = 0;
            for (Integer id : ids) {
                // A new collector is bound to the index's current reader for each document.
                IndexDocReader.WordTitleStatCollector collector = 
                                new IndexDocReader.WordTitleStatCollector(BuildOntologySummarySketches.iddr.
                                                                          getCurrentReader());
                BuildOntologySummarySketches.iddr.getDocuments(id, collector);
                stats.add(collector.getStat());
                num++;
                ProgressMonitor.loopInfo(num, 1000);
            }
            System.out.println("Got stats for all " + ids.size() +
                               " instances");
            return stats;
        }
        
        /**
         * Reads each instance's term map and folds them into one map every 10000 documents, so no
         * more than 10000 unmerged per-document maps are held at once.
         */
        private HashMap<String, TermMeasureStat>
        getStatBatch(ArrayList<Integer> ids) throws IOException {

            System.out.print(name + " - batch merging of stats");
            ArrayList<HashMap<String, TermMeasureStat>> stats =
                            new ArrayList<HashMap<String, TermMeasureStat>>();
            HashMap<String, TermMeasureStat> mergedStat =
                            new HashMap<String, TermMeasureStat>();
            int num = 0;
            for (Integer id : ids) {
                IndexDocReader.WordTitleStatCollector collector = 
                                new IndexDocReader.WordTitleStatCollector(BuildOntologySummarySketches.iddr.
                                                                          getCurrentReader());
                BuildOntologySummarySketches.iddr.getDocuments(id, collector);
                stats.add(collector.getStat());
                // Worked case: at the 10000th id, num is 9999, so 10000 is passed and measures use
                // 10001. After the clear, the test fires again at the 20000th id.
                if (stats.size() % 10000 == 0) {
                    System.out.print("Merging " + stats.size() +
                                     " stats ... ");
                    mergedStat = mergeStats(mergedStat, stats, num + 1);
                    stats.clear();
                    System.out.print("DONE");
                }
                num++;
                ProgressMonitor.loopInfo(num, 1000);
            }
            // Merges the remainder with num equal to the total id count. It runs even when the
            // remainder is empty, recomputing every measure over the full count; with no ids it
            // returns an empty map.
            mergedStat = mergeStats(mergedStat, stats, num);
            System.out.println("Got stats for all " + ids.size() +
                               " instances and batch merged all");
            return mergedStat;
        }

        /**
         * Children are created with par false, so each one walks its subtree sequentially inside
         * its own pool thread.
         */
        private ArrayList<HashMap<String, TermMeasureStat>>
        processParallelChildren() throws InterruptedException {

            ArrayList<Future<HashMap<String, TermMeasureStat>>>
                            futures = new ArrayList<Future<HashMap<String, TermMeasureStat>>>();
            ArrayList<HashMap<String, TermMeasureStat>> stats =
                    new ArrayList<HashMap<String, TermMeasureStat>>();
            for (String subClass : node.getSubClasses()) {
                System.out.println("Create (Async): "+subClass);
                OntGenOntologyClass childNode =
                    BuildOntologySummarySketches.dbp.getOntology().
                        getOntologyClasses().get(subClass);
                OntologyNodeWorker childWorker =
                    new OntologyNodeWorker(childNode, subClass, false);
                futures.add(BuildOntologySummarySketches.executor.submit(childWorker));
            }
            // A child that throws stops the parent, so no sketch is written without its stats.
            for (Future<HashMap<String, TermMeasureStat>> f : futures) {
                try {
                    // get blocks in submission order, so results line up with the order of the
                    // subclasses.
                    stats.add(f.get());
                } catch (InterruptedException e) {
                    // Interruption is rethrown unchanged so that it reaches main.
                    throw e;
                } catch (ExecutionException e) {
                    throw new RuntimeException(e.getCause());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return stats;
        }

        /**
         * Runs each child's call on the current thread, depth-first, and collects the results in
         * subclass order.
         */
        private ArrayList<HashMap<String, TermMeasureStat>>
        processSquentialChildren() throws IOException, InterruptedException {

            ArrayList<HashMap<String, TermMeasureStat>> stats =
                            new ArrayList<HashMap<String, TermMeasureStat>>();
            for (String subClass : node.getSubClasses()) {
                System.out.println("Create (Sync): " + subClass);
                OntGenOntologyClass childNode =
                                BuildOntologySummarySketches.dbp.getOntology().
                                                getOntologyClasses().get(subClass);
                OntologyNodeWorker childWorker =
                                new OntologyNodeWorker(childNode, subClass, false);
                stats.add(childWorker.call());
            }
            return stats;
        }

        /**
         * Distinct document ids of the class's leaf instances. Titles missing from the redirect
         * map are skipped, and two titles that resolve to the same id count once; the order of ids
         * follows the HashSet.
         */
        private ArrayList<Integer> getTitleIds() {

            ArrayList<Integer> ids = new ArrayList<Integer>();
            HashSet<Integer> idSet = new HashSet<Integer>();
            for (String title : node.getLeafInstances()) {
                Integer id =
                    BuildOntologySummarySketches.redirectMap.get(title);
                if (id == null) {
                    continue;
                }
                idSet.add(id);
            }
            ids.addAll(idSet);
            return ids;
        }

        /**
         * Folds every map in stats into mergedStat, creating a TermMeasureStat the first time a
         * term appears. It then recomputes the measures of every entry in mergedStat, including
         * terms from earlier batches, over numDocs, the documents of all batches merged so far.
         */
        private HashMap<String, TermMeasureStat>
        mergeStats(HashMap<String, TermMeasureStat> mergedStat,
                   ArrayList<HashMap<String, TermMeasureStat>> stats, int numDocs) {

            System.out.print(name + " - Merging stats ");
            for (HashMap<String, TermMeasureStat> stat : stats) {
                for (Map.Entry<String, TermMeasureStat> p : stat.entrySet()) {
                    if (!mergedStat.containsKey(p.getKey())) {
                        mergedStat.put(p.getKey(), new TermMeasureStat(p.getKey()));
                    }
                    TermMeasureStat t = mergedStat.get(p.getKey());
                    // Passes the term's tf from one document map to updateDF on the merged entry,
                    // so a term found in three maps gets three updates.
                    t.updateDF(p.getValue().getTf());
                }
            }
            for (Map.Entry<String, TermMeasureStat> entry : mergedStat.entrySet()) {
                // Measures are computed with numDocs + 1 as the document count. For example,
                // 4 documents merged so far give 5.
                Measurement.computeAllMeasures(entry.getValue(),
                                               numDocs + 1);
            }
            System.out.print(name + " - Merging stats DONE");
            return mergedStat;
        }

        /**
         * Same fold as the batch overload, but into a new map, with the count taken from the list
         * length. For example, 3 child maps plus the instance map give 4, so measures use 5.
         */
        private HashMap<String, TermMeasureStat>
        mergeStats(ArrayList<HashMap<String, TermMeasureStat>> stats) {
            HashMap<String, TermMeasureStat> mergedStat = new HashMap<String, TermMeasureStat>();
            System.out.print(name + " - Merging stats ");
            for (HashMap<String, TermMeasureStat> stat : stats) {
                for (Map.Entry<String, TermMeasureStat> p : stat.entrySet()) {
                    if (!mergedStat.containsKey(p.getKey())) {
                        mergedStat.put(p.getKey(), new TermMeasureStat(p.getKey()));
                    }
                    TermMeasureStat t = mergedStat.get(p.getKey());
                    t.updateDF(p.getValue().getTf());
                }
            }
            // Measures are computed with stats.size() + 1 as the document count, as the batch
            // overload above does with the documents merged so far.
            for (Map.Entry<String, TermMeasureStat> entry : mergedStat.entrySet()) {
                Measurement.computeAllMeasures(entry.getValue(),
                                               stats.size() + 1);
            }
            System.out.print(name + " - Merging stats DONE");
            return mergedStat;
        }
    }

    /**
     * Orders entries by descending value, as sketch needs for taking the heaviest terms first.
     */
    private static class EntryComparator implements Comparator<Map.Entry<String, Double>> {

        @Override
        public int compare(Map.Entry<String, Double> o1,
                           Map.Entry<String, Double> o2) {

            // The operands are swapped so that larger values sort first.
            int i = o2.getValue().compareTo(o1.getValue());
            // Ties return 1 rather than 0, so a TreeSet never treats two entries as equal and
            // drops neither; sketch only adds and iterates, which this ordering supports.
            if (i == 0) {
                return 1;
            } else {
                return i;
            }
        }
    }


    /**
     * A minimal Map.Entry holding a final key and a replaceable value. It has no equals or
     * hashCode of its own, so the TreeSet orders these entries only through the comparator.
     */
    private static class MyEntry<K, V> implements Map.Entry<K, V> {

        private final K key;
        private V value;
        public MyEntry(K key, V value) {
            this.key   = key;
            this.value = value;
        }
        public K getKey() {
            return key;
        }
        public V getValue() {
            return value;
        }
        public V setValue(V value) {
            V old = this.value;
            this.value = value;
            return old;
        }
    }
}
