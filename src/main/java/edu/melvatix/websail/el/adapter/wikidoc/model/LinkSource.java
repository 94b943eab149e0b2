/*
 * Records where a mention's link came from. The base class holds the linked concept title, and the
 * article variant also keeps the parsed wiki link.
 */
package edu.melvatix.websail.el.adapter.wikidoc.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;

/**
 * The concrete class name is written into a "_class" property, so a stored ArticleLS is read back
 * as ArticleLS rather than as the abstract base.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "_class")
public abstract class LinkSource {
	//arbitrary concept article
	private WikiTitle potentialLink;
	
	public LinkSource(){}
	
	public LinkSource(WikiTitle potentialLink){
		this.potentialLink = potentialLink;
	}
	
	public WikiTitle getPotentialLink() {
		return potentialLink;
	}
	public void setPotentialLink(WikiTitle potentialLink) {
		this.potentialLink = potentialLink;
	}
	
	//article links
	public static class ArticleLS extends LinkSource{
		private WikiLink link;
	
		public ArticleLS(){
			super();
		}
		
		public ArticleLS(WikiTitle potentialLink, WikiLink link){
			super(potentialLink);
			setLink(link);
		}

		public WikiLink getLink() {
			return link;
		}

		public void setLink(WikiLink link) {
			this.link = link;
		}
		
	}

}
