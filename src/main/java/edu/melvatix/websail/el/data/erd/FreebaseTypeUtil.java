/*
 * Reads Freebase-related files into in-memory sets and maps. The type-mapping methods share one
 * parse: each tab-separated line gives a Freebase type and a quoted list of Wikipedia paths, and
 * only the fourth segment of the first path is used as the title. unescape first turns its
 * $-escaped code units back into chars. Some methods return that title directly; others look it up
 * in a title-to-id redirect map and drop lines it cannot resolve. An optional Indexer lets several
 * maps share the stored type strings. Apart from the surface map, which collects lists, a later
 * line overwrites an earlier one with the same key.
 */
package edu.melvatix.websail.el.data.erd;

import edu.melvatix.websail.context.collection.Indexer;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class FreebaseTypeUtil {
	/**
	 * Each non-blank line is kept untrimmed, and duplicates collapse in the set.
	 */
	public static HashSet<String> freebaseSurfaces(String surfaceFile) {
		HashSet<String> surfaces = new HashSet<String>();

		InputFileManager inMgr = new InputFileManager(surfaceFile);
		String line = null;
		while ((line = inMgr.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			surfaces.add(line);
		}
		inMgr.close();
		return surfaces;
	}

	/**
	 * Reads the same way as freebaseSurfaces: one untrimmed entry per non-blank line.
	 */
	public static HashSet<String> freebasePersonNames(String nameFile) {
		HashSet<String> surfaces = new HashSet<String>();

		InputFileManager inMgr = new InputFileManager(nameFile);
		String line = null;
		while ((line = inMgr.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			surfaces.add(line);
		}
		inMgr.close();
		return surfaces;
	}

	/*
	 * Each line is tab separated: the Freebase type first, the quoted
	 * Wikipedia path list third; the title is the fourth path segment of the
	 * first entry, $-escaped.
	 */
	public static HashMap<String, String> getFreebaseTypeToWikiMap(String mapFile) {

		InputFileManager inMgr = new InputFileManager(mapFile);
		HashMap<String, String> typeMap = new HashMap<String, String>();
		String line = null;
		while ((line = inMgr.readLine()) != null) {
			if (line == null || line.trim().equals("")) {
				continue;
			}
			String[] parts = line.split("\t");

			String freebaseType = parts[0];

			String wikiTitlePath = parts[2];
			// Example: "/a/b/Foo","/a/b/Bar" keeps the part before the first comma and drops its
			// first and last chars to get /a/b/Foo. Splitting that on / gives "", a, b, Foo, so
			// index 3 is Foo.
			if (wikiTitlePath.contains(",")) {
				wikiTitlePath = wikiTitlePath.split(",")[0];
			}
			wikiTitlePath = wikiTitlePath.substring(1,
					wikiTitlePath.length() - 1);
			parts = wikiTitlePath.split("/");
			String wikiTitle = parts[3];
			typeMap.put(freebaseType, (String) unescape(wikiTitle));
		}
		inMgr.close();
		return typeMap;
	}

	/**
	 * Reverse of getFreebaseTypeToWikiMap, keyed by the unescaped title, so when several types
	 * share a title the last line read wins.
	 */
	public static HashMap<String, String> getWikiToFreebaseTypeMap(String mapFile) {
		InputFileManager inMgr = new InputFileManager(mapFile);
		HashMap<String, String> typeMap = new HashMap<String, String>();
		String line = null;
		while ((line = inMgr.readLine()) != null) {
			if (line == null || line.trim().equals("")) {
				continue;
			}
			String[] parts = line.split("\t");
			String freebaseType = parts[0];
			String wikiTitlePath = parts[2];
			if (wikiTitlePath.contains(",")) {
				wikiTitlePath = wikiTitlePath.split(",")[0];
			}
			wikiTitlePath = wikiTitlePath.substring(1,
					wikiTitlePath.length() - 1);
			parts = wikiTitlePath.split("/");
			String wikiTitle = parts[3];
			typeMap.put((String) unescape(wikiTitle), freebaseType);
		}
		inMgr.close();
		return typeMap;
	}

	/***
	 * Maps lower-cased surface names to the Wikipedia title ids they refer to.
	 */
	public static HashMap<String, ArrayList<Integer>> getSurfaceToWikiIdForERD(
			String mapFile, HashMap<String, Integer> redirectMap) {
		InputFileManager inMgr = new InputFileManager(mapFile);
		HashMap<String, ArrayList<Integer>> stringTitleIdMap = new HashMap<String, ArrayList<Integer>>();
		String line = null;
		while ((line = inMgr.readLine()) != null) {
			if (line == null || line.trim().equals("")) {
				continue;
			}
			String[] parts = line.split("\t");

			// The name comes from field 1, lower-cased and not trimmed; only an empty field is
			// skipped.
			String name = parts[1].toLowerCase();
			if (name.length() == 0) {
				continue;
			}

			String wikiTitlePath = parts[2];
			if (wikiTitlePath.contains(",")) {
				wikiTitlePath = wikiTitlePath.split(",")[0];
			}
			wikiTitlePath = wikiTitlePath.substring(1,
					wikiTitlePath.length() - 1);
			parts = wikiTitlePath.split("/");
			String wikiTitle = parts[3];
			System.out.println(name);
			// Drops the first char and the last four, so the name must be at least five chars
			// long; a five-char name becomes empty.
			name = name.substring(1, name.length() - 4);
			System.out.println(name);
			// A name gets an entry even when its title is not in the redirect map, which leaves an
			// empty list. Ids that resolve are appended, repeats included.
			if (!stringTitleIdMap.containsKey(name)) {
				stringTitleIdMap.put(name, new ArrayList<Integer>());
			}
			Integer titleId = redirectMap.get(((String) unescape(wikiTitle)));
			if (titleId != null) {
				stringTitleIdMap.get(name).add(titleId);
			}
		}
		inMgr.close();
		return stringTitleIdMap;

	}

	public static HashMap<Integer, String> getWikiIdToFreebaseTypeMap(
			String mapFile, HashMap<String, Integer> redirectMap) {
		return getWikiIdToFreebaseTypeMap(mapFile, redirectMap, null);
	}

	/**
	 * Keyed by the redirect-map id of each line's title. Lines whose title has no id are skipped,
	 * and an id seen again keeps the type from the later line.
	 */
	public static HashMap<Integer, String> getWikiIdToFreebaseTypeMap(
			String mapFile, HashMap<String, Integer> redirectMap,
			Indexer<String> indexer) {
		InputFileManager inMgr = new InputFileManager(mapFile);
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		String line = null;
		while ((line = inMgr.readLine()) != null) {
			if (line == null || line.trim().equals("")) {
				continue;
			}
			String[] parts = line.split("\t");

			String freebaseType = parts[0];
			// When an indexer is given, a type it already holds is replaced by the indexer's
			// string, so maps built with the same indexer share one instance per type. An unseen
			// type is added and used as read.
			if (indexer != null) {
				String stFBType = indexer.get(freebaseType);
				if (stFBType == null) {
					indexer.add(freebaseType);
				} else {
					freebaseType = stFBType;
				}
			}

			String wikiTitlePath = parts[2];
			if (wikiTitlePath.contains(",")) {
				wikiTitlePath = wikiTitlePath.split(",")[0];
			}
			wikiTitlePath = wikiTitlePath.substring(1,
					wikiTitlePath.length() - 1);
			parts = wikiTitlePath.split("/");
			String wikiTitle = parts[3];
			String unescapeWikiTitle = (String) unescape(wikiTitle);
			Integer titleId = redirectMap.get(unescapeWikiTitle);
			if (titleId == null) {
				continue;
			} else {
				map.put(titleId, freebaseType);
			}

		}
		inMgr.close();
		return map;

	}

	public static HashMap<String, Integer> getFreebaseType2WikiIdMap(
			String mapFile, HashMap<String, Integer> redirectMap) {
		return getFreebaseType2WikiIdMap(mapFile, redirectMap, null);
	}

	/**
	 * Same parse as getWikiIdToFreebaseTypeMap with key and value swapped, so a repeated type
	 * keeps the id from the last resolvable line.
	 */
	public static HashMap<String, Integer> getFreebaseType2WikiIdMap(
			String mapFile, HashMap<String, Integer> redirectMap,
			Indexer<String> indexer) {
		InputFileManager inMgr = new InputFileManager(mapFile);
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		String line = null;
		while ((line = inMgr.readLine()) != null) {
			if (line == null || line.trim().equals("")) {
				continue;
			}
			String[] parts = line.split("\t");

			String freebaseType = parts[0];
			if (indexer != null) {
				String stFBType = indexer.get(freebaseType);
				if (stFBType == null) {
					indexer.add(freebaseType);
				} else {
					freebaseType = stFBType;
				}
			}

			String wikiTitlePath = parts[2];
			if (wikiTitlePath.contains(",")) {
				wikiTitlePath = wikiTitlePath.split(",")[0];
			}
			wikiTitlePath = wikiTitlePath.substring(1,
					wikiTitlePath.length() - 1);
			parts = wikiTitlePath.split("/");
			String wikiTitle = parts[3];
			String unescapeWikiTitle = (String) unescape(wikiTitle);
			Integer titleId = redirectMap.get(unescapeWikiTitle);
			if (titleId == null) {
				continue;
			} else {
				map.put(freebaseType, titleId);
			}

		}
		inMgr.close();
		System.out.println("Map size: " + map.size());
		return map;

	}

	/**
	 * Each $ must be followed by four hex digits, read as one UTF-16 code unit; other chars are
	 * copied unchanged. Example: "A$0042" gives "AB". Fewer than four chars after a $, or a group
	 * that is not hex, throws IllegalArgumentException. The result is always a String, which the
	 * callers' casts rely on.
	 */
	public static CharSequence unescape(CharSequence input) {
		StringBuilder output = new StringBuilder();
		for (int index = 0; index < input.length(); index++) {
			char current = input.charAt(index);
			if ('$' != current) {
				output.append(current);
			} else {
				// get the next 4 chars and check if they are hex
				if (index + 5 > input.length()) {
					throw new IllegalArgumentException(
							"Unicode char with less than 4 hex digits?!");
				}
				CharSequence hex = input.subSequence(index + 1, index + 5);
				try {
					char value = (char) Integer.parseInt(hex.toString(), 16);
					output.append(value);
					// we need to shift the index to the first char after the hex
					// chars in the unicode char
					index += 4;
				} catch (NumberFormatException ex) {
					throw new IllegalArgumentException(
							"Sequence cannot be parsed as unicode:" + hex, ex);
				}
			}
		}
		return output.toString();
	}
}
