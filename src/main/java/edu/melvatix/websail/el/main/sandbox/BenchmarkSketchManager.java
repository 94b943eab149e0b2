/*
 * Times concurrent sketch and metadata lookups against one of three sketch managers, chosen by the
 * third argument as basic, cache or raf. main gathers every id from the redirect map, builds all
 * three managers and hands the chosen one to runBenchmark. runBenchmark runs one Benchmarker per
 * thread on a fixed pool and waits for all of them. Every worker shares that one manager instance,
 * and each draws its ids from its own seeded Random.
 */
package edu.melvatix.websail.el.main.sandbox;

import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.generalUtils.TimerUtil;
import edu.melvatix.websail.el.wikifier.text.summary.SketchCacheSummaryManager;
import edu.melvatix.websail.el.wikifier.text.summary.SketchRAFSummaryManager;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class BenchmarkSketchManager {
    public static void main(String[] args) throws IOException, ClassNotFoundException, InterruptedException {
        // limit is used twice: as the capacity given to the cache manager and as the number of
        // lookups each worker makes.
        int limit = Integer.parseInt(args[0]);
        int threads = Integer.parseInt(args[1]);
        String type = args[2];

        // load a title redirect file
        String redirectMapFile = "../wikifier_data/en/redirect.map";
        HashMap<String, Integer> redirectMap = GeneralUtils.getTitleRedirectsIDMapsFromFile(redirectMapFile);
        String language = "en";
        // values() keeps duplicates, so an id reached through several redirect titles is drawn
        // more often.
        Collection<Integer> ids = redirectMap.values();

        SketchSummaryManager skMgr = new SketchSummaryManager();
        SketchCacheSummaryManager skCacheMgr = new SketchCacheSummaryManager(limit);
        SketchRAFSummaryManager skRAFMgr = SketchRAFSummaryManager.create(threads, language);

        SketchSummaryManager.logger.setLevel(Level.WARNING);

        // The three checks are independent. A type matching none of them benchmarks nothing, but
        // all managers are still built, and the RAF and cache ones are still closed below.
        if (type.equals("basic")) {
            System.out.println("Benchmarking SketchSummaryManager");
            runBenchmark(skMgr, limit, threads, ids);
        }
        if (type.equals("cache")) {
            System.out.println("Benchmarking SketchCacheSummaryManager");
            runBenchmark(skCacheMgr, limit, threads, ids);
        }
        if (type.equals("raf")) {
            System.out.println("Benchmarking SketchRAFSummaryManager");
            runBenchmark(skRAFMgr, limit, threads, ids);
        }

        skRAFMgr.close();
        skCacheMgr.close();
    }

    private static void runBenchmark(SketchSummaryManager skMgr, int limit, int threads, Collection<Integer> ids) throws IOException, ClassNotFoundException, InterruptedException {
        TimerUtil timer = new TimerUtil();
        timer.start();
        ExecutorService executor = Executors.newFixedThreadPool(threads);

        for (int i = 0; i < threads; i++) {
            // Seeds are 0, 3333, 6666 and so on for workers 0, 1, 2, so the workers draw different
            // but repeatable id sequences. Each constructor copies the id collection, and that
            // copy falls inside the timed span.
            Benchmarker worker = new Benchmarker(skMgr, limit, ids, i*3333);
            executor.execute(worker);
        }


        executor.shutdown();
        // Blocks until every worker ends, so the printed time covers all lookups.
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        System.out.println();
        timer.end();
        System.out.println(timer.totalTime());
    }


    private static class Benchmarker implements Runnable {
        SketchSummaryManager skMgr;
        int limit;
        ArrayList<Integer> idList;
        Collection<Integer> ids;
        int seed;

        public Benchmarker(SketchSummaryManager skMgr, int limit, Collection<Integer> ids, int seed) {
            this.skMgr = skMgr;
            this.limit = limit;
            this.ids = ids;
            this.idList = new ArrayList<>(ids);
            this.seed = seed;
        }

        @Override
        public void run() {
            Random rand = new Random(seed);
            Integer id;

            try {
                for (int i = 0; i < limit; i++) {
                    // The index lies in [0, ids.size()), which matches idList because idList was
                    // copied from the same collection.
                    id = idList.get(rand.nextInt(ids.size()));
                    skMgr.loadContextSketch("en", id);
                    skMgr.loadContextMeta("en", id.intValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
