package edu.melvatix.websail.el.data;

import edu.melvatix.websail.el.models.NestedTokenSpan;
import edu.melvatix.websail.el.models.TaggedToken;
import edu.melvatix.websail.el.models.Token;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Logger;

/**
 * Reads the pre-parsed sentences of articles from a random access file.
 * <p>
 * The position file has one line per article: "articleId TAB byteOffset TAB byteLength". The
 * bytes at that place in the random access file are UTF-8 text with one sentence per line, as a
 * bracketed parse tree whose leaves are the token's character offsets "start_end" in the article
 * text, e.g. "(ROOT (S (NP (NNP 0_4)) (VP (VBZ 5_7) (NP (DT 8_9) (NN 10_14))) (. 14_15)))". Token
 * texts are not stored; readers take them from the article text by offset.
 * <p>
 * poolSize file handles are opened, so as many threads can read at the same time.
 */
public class DependencyReader {

	private static final Logger logger = Logger.getLogger(DependencyReader.class.getName());

	/**
	 * Article id to {byte offset, byte length} in the random access file.
	 */
	private final HashMap<Integer, long[]> positions = new HashMap<Integer, long[]>();

	private final ArrayBlockingQueue<RandomAccessFile> pool;

	public DependencyReader(final int poolSize, final String rafFile, final String posFile) throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(posFile),
				StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				final String[] parts = line.trim().split("\t");
				positions.put(Integer.valueOf(parts[0]), new long[] { Long.parseLong(parts[1]),
						Long.parseLong(parts[2]) });
			}
		}
		pool = new ArrayBlockingQueue<RandomAccessFile>(poolSize);
		for (int i = 0; i < poolSize; i++) {
			pool.add(new RandomAccessFile(rafFile, "r"));
		}
	}

	/**
	 * The parsed sentences of an article, in text order; an article without entry has none.
	 */
	public ArrayList<NestedTokenSpan> loadArticle(final int articleId) throws IOException {
		final ArrayList<NestedTokenSpan> sentences = new ArrayList<NestedTokenSpan>();
		final long[] pos = positions.get(articleId);
		if (pos == null) {
			logger.warning("No parsed sentences for article " + articleId);
			return sentences;
		}
		final byte[] bytes = new byte[(int) pos[1]];
		final RandomAccessFile raf;
		try {
			raf = pool.take();
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for a file handle", e);
		}
		try {
			raf.seek(pos[0]);
			raf.readFully(bytes);
		} finally {
			pool.add(raf);
		}
		final int[] tokenIndex = new int[] { 0 };
		for (final String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
			if (!line.trim().isEmpty()) {
				sentences.add(parseTree(line.trim(), sentences.size(), tokenIndex));
			}
		}
		return sentences;
	}

	/**
	 * Builds the tree of one bracketed sentence. tokenIndex carries the article-wide token count.
	 */
	static NestedTokenSpan parseTree(final String tree, final int sentenceIndex, final int[] tokenIndex)
			throws IOException {
		final TreeParser p = new TreeParser(tree, tokenIndex);
		final NestedTokenSpan root = p.node();
		root.setIndex(sentenceIndex);
		return root;
	}

	/**
	 * Recursive descent over "(LABEL child child ...)" where a child is a node or a "start_end"
	 * leaf.
	 */
	private static final class TreeParser {
		private final String s;
		private int i = 0;
		private final int[] tokenIndex;
		private int localIndex = 0;
		private int nodeIndex = 0;

		TreeParser(final String s, final int[] tokenIndex) {
			this.s = s;
			this.tokenIndex = tokenIndex;
		}

		NestedTokenSpan node() throws IOException {
			expect('(');
			final String label = word();
			final ArrayList<Token> tokens = new ArrayList<Token>();
			final NestedTokenSpan node = new NestedTokenSpan(0, 0, tokens, nodeIndex++, label);
			skipSpaces();
			while (i < s.length() && s.charAt(i) != ')') {
				if (s.charAt(i) == '(') {
					final NestedTokenSpan child = node();
					node.addChild(child);
					tokens.addAll(child.getTokens());
				} else {
					final String leaf = word();
					final int sep = leaf.indexOf('_');
					if (sep < 0) {
						throw new IOException("Bad leaf '" + leaf + "' in " + s);
					}
					final TaggedToken t = new TaggedToken("", Integer.parseInt(leaf.substring(0, sep)),
							Integer.parseInt(leaf.substring(sep + 1)), tokenIndex[0]++, label, null);
					t.setLocalIndex(localIndex++);
					tokens.add(t);
				}
				skipSpaces();
			}
			expect(')');
			if (tokens.isEmpty()) {
				throw new IOException("Empty node " + label + " in " + s);
			}
			node.setStartOffset(tokens.get(0).getStartOffset());
			node.setEndOffset(tokens.get(tokens.size() - 1).getEndOffset());
			return node;
		}

		private String word() {
			skipSpaces();
			final int start = i;
			while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '('
					&& s.charAt(i) != ')') {
				i++;
			}
			return s.substring(start, i);
		}

		private void skipSpaces() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private void expect(final char c) throws IOException {
			skipSpaces();
			if (i >= s.length() || s.charAt(i) != c) {
				throw new IOException("Expected '" + c + "' at " + i + " in " + s);
			}
			i++;
		}
	}
}
