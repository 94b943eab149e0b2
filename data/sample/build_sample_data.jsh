// Builds the small WDA indexes, corpus stats and sketches that the wda, context and sketch jobs
// read, from data/sample/corpus.tsv ("article|context TAB concept id TAB source TAB text").
// Run from the project root:
//   jshell --class-path "CLASSES:$(cat cp.txt)" data/sample/build_sample_data.jsh
import edu.melvatix.websail.wda.data.index.IndexAggregator;
import edu.melvatix.websail.wda.data.dict.DictAggregator;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager.SketchType;
import edu.melvatix.websail.el.wikifier.text.summary.CSketchRAFSummaryManager;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.util.Version;
import edu.melvatix.websail.el.models.SketchMetadata;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.TermMeasureStat;
import com.esotericsoftware.kryo.io.Output;
import java.nio.file.*;

List<Token> tokens(String text) throws IOException {
    List<Token> out = new ArrayList<>();
    StandardAnalyzer a = new StandardAnalyzer(Version.LUCENE_4_10_4, CharArraySet.EMPTY_SET);
    TokenStream ts = a.tokenStream("article", text);
    CharTermAttribute t = ts.addAttribute(CharTermAttribute.class);
    ts.reset();
    while (ts.incrementToken()) out.add(new Token(t.toString(), 0, 0, out.size()));
    ts.end(); ts.close(); a.close();
    return out;
}

String stat = GlobalSystemConfig.wdaStatDirectory + "/en";
String dict = GlobalSystemConfig.wdaDictDirectory;
IndexAggregator articleIdx = new IndexAggregator("en");
articleIdx.initEmptyAggregator(dict + "/articles");
IndexAggregator contextIdx = new IndexAggregator("en");
contextIdx.initEmptyAggregator(dict + "/contexts");
DictAggregator articleDict = new DictAggregator("en");
DictAggregator contextDict = new DictAggregator("en");
SketchSummaryManager skMgr = new SketchSummaryManager();
Map<String, MaxTFSketch> contextSketches = new TreeMap<>();
Map<String, Map<String, Integer>> titleTf = new TreeMap<>(), contextTf = new TreeMap<>();
Map<String, Integer> contextDocs = new TreeMap<>();
void count(Map<String, Map<String, Integer>> tfs, String id, List<Token> ts) {
    for (Token t : ts) tfs.computeIfAbsent(id, k -> new HashMap<>()).merge(t.getText(), 1, Integer::sum);
}
for (String line : Files.readAllLines(Paths.get("data/sample/corpus.tsv"))) {
    String[] p = line.split("\t");
    int id = Integer.parseInt(p[1]);
    if (p[0].equals("article")) {
        articleIdx.addPlaintextDocument(id, p[2], p[3]);
        articleDict.addPlaintextDocument(id, p[2], p[3]);
        skMgr.saveTitleSketch("en", p[1], skMgr.sketch(tokens(p[3])));
        count(titleTf, p[1], tokens(p[3]));
    } else {
        contextIdx.addPlaintextDocument(id, p[2], p[3]);
        contextDict.addPlaintextDocument(id, p[2], p[3]);
        skMgr.sketch(contextSketches.computeIfAbsent(p[1], k -> skMgr.sketch()), tokens(p[3]));
        count(contextTf, p[1], tokens(p[3]));
        contextDocs.merge(p[1], 1, Integer::sum);
    }
}
for (Map.Entry<String, MaxTFSketch> e : contextSketches.entrySet()) skMgr.saveContextSketch("en", e.getKey(), e.getValue());
articleIdx.close();
contextIdx.close();
CorpusStatSerializer.serialize(articleDict.getCorpusStat("articles"), stat + "/articles.stat");
CorpusStatSerializer.serialize(contextDict.getCorpusStat("contexts"), stat + "/contexts.stat");
// Metadata beside each sketch: the 200 top words by tf * rIDF and the norms of those weights
void meta(Map<String, Map<String, Integer>> tfs, CorpusStat cs, SketchType type, Map<String, Integer> docs) throws Exception {
    for (Map.Entry<String, Map<String, Integer>> e : tfs.entrySet()) {
        List<Map.Entry<String, Double>> w = new ArrayList<>();
        for (Map.Entry<String, Integer> t : e.getValue().entrySet()) {
            TermMeasureStat s = cs.getTermMeasureStat(t.getKey());
            w.add(Map.entry(t.getKey(), s == null ? 0.0 : t.getValue() * s.getrIDF()));
        }
        w.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        SketchMetadata m = new SketchMetadata(Integer.parseInt(e.getKey()));
        double l1 = 0, l2 = 0;
        HashSet<String> top = new HashSet<>();
        for (Map.Entry<String, Double> x : w) { if (top.size() < 200) top.add(x.getKey()); l1 += x.getValue(); l2 += x.getValue() * x.getValue(); }
        m.setTopWords(top); m.setL1Norm(l1); m.setL2Norm(Math.sqrt(l2));
        m.setTotalDocuments(docs == null ? 1 : docs.get(e.getKey()));
        try (Output out = new Output(new FileOutputStream(new File(SketchSummaryManager.directory("en", type), e.getKey() + SketchSummaryManager.META_SUFFIX)))) {
            CSketchRAFSummaryManager.createKryoForSketch().writeObject(out, m);
        }
    }
}
meta(titleTf, articleDict.getCorpusStat("articles"), SketchType.TITLE, null);
meta(contextTf, contextDict.getCorpusStat("contexts"), SketchType.CONTEXT, contextDocs);
Files.createDirectories(Paths.get(stat, "raf"));
Files.copy(Paths.get(stat, "articles.stat"), Paths.get(stat, "raf", "articles.stat"), StandardCopyOption.REPLACE_EXISTING);
Files.copy(Paths.get(stat, "contexts.stat"), Paths.get(stat, "raf", "contexts.stat"), StandardCopyOption.REPLACE_EXISTING);

// Random access files of the sketches (and of the, here empty, ontology sketches)
void raf(SketchType type, String lang, String prefix) throws Exception {
    File dir = SketchSummaryManager.directory(lang, type);
    dir.mkdirs();
    new File(prefix).getParentFile().mkdirs();
    Files.deleteIfExists(Paths.get(prefix + ".raf"));
    CSketchRAFSummaryManager.createSketchRAF(dir, prefix, type, lang);
}
raf(SketchType.TITLE, "en", GlobalSystemConfig.titleSketchMetaRAFDirectory + "/en");
raf(SketchType.CONTEXT, "en", GlobalSystemConfig.contextSktechMetaRAFDirectory + "/en");
raf(SketchType.ONTOLOGY_TITLE, "en", GlobalSystemConfig.titleSketchMetaRAFDirectory + "/en_onto");
raf(SketchType.ONTOLOGY_CONTEXT, "en", GlobalSystemConfig.contextSktechMetaRAFDirectory + "/en_onto");
System.out.println("sample data built");
/exit
