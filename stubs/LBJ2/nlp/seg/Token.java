/*
 * Stand-in for LBJ2's word token (no registry serves LBJ2): a word form with its neighbours in
 * the sentence.
 */
package LBJ2.nlp.seg;

public class Token {

	public String form;
	public Token previous;
	public Token next;

	public Token(String form, Token previous) {
		this.form = form;
		this.previous = previous;
		if (previous != null) previous.next = this;
	}
}
