package edu.melvatix.websail.el.adapter.wikidoc;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCursor;

import edu.melvatix.websail.wikiparser.parsers.model.WikiExtractedPage;

import org.jongo.Jongo;
import org.jongo.MongoCollection;

/**
 * Jongo access to the parsed Wikipedia pages, one WikiExtractedPage document a page, looked up by
 * the page id in "title.id". The collection is "page".
 */
public class WikiExtractedPageAdapter {
	private DB db;
	private Jongo jongo;
	private MongoCollection pages;

	private String collectionName = "page";

	public WikiExtractedPageAdapter(DB db) {
		this.db = db;
		this.jongo = new Jongo(this.db);
		this.pages = jongo.getCollection(collectionName);
	}

	/**
	 * Returns null when no page has this id.
	 */
	public WikiExtractedPage getPage(int titleId) {
		return pages.findOne("{'title.id':#}", titleId).as(WikiExtractedPage.class);
	}

	/**
	 * Pages that are not redirects, in the collection's natural order. A page stored without the
	 * redirect field counts as a non-redirect.
	 */
	public Iterable<WikiExtractedPage> getAllNonRedirectPages() {
		return pages.find("{redirect:{$ne:true}}").as(WikiExtractedPage.class);
	}

	/**
	 * The same pages as getAllNonRedirectPages, as a driver cursor over the raw documents. Each
	 * call opens a new cursor, which the caller closes.
	 */
	public DBCursor getAllNonRedirectedPageCursor() {
		return db.getCollection(collectionName).find(new BasicDBObject("redirect", new BasicDBObject("$ne", true)));
	}

	public DB getDb() {
		return db;
	}

	public String getCollectionName() {
		return collectionName;
	}
}
