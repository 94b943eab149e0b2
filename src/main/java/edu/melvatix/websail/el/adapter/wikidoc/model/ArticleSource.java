package edu.melvatix.websail.el.adapter.wikidoc.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The article (or document) a stored mention comes from: its id, kept as a string (a Wikipedia
 * page id such as "42", or a query id), and its name. Queries match these as "article.sourceId"
 * and "article.sourceName". As with LinkSource, the concrete class name is written to "_class" so
 * the abstract type can be read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "_class")
public abstract class ArticleSource {
	private String sourceId;

	private String sourceName;

	public ArticleSource(){}

	public ArticleSource(String sourceId, String sourceName){
		this.sourceId = sourceId;
		this.sourceName = sourceName;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	//a source known only by its id and name
	public static class EmptyAS extends ArticleSource{

		/**
		 * No-arg constructor for deserialization through the "_class" type hint.
		 */
		public EmptyAS(){
			super();
		}

		public EmptyAS(String sourceId, String sourceName){
			super(sourceId, sourceName);
		}
	}

}
