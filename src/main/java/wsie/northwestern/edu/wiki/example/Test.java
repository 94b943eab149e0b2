/*
 * Prints the ID of the page handed to this parser thread when it runs.
 */
package wsie.northwestern.edu.wiki.example;

import wsie.northwestern.edu.wiki.parser.WikiPageParserThread;

public class Test extends WikiPageParserThread {

    @Override
    public void run() {
        System.out.println(this.getPage().getId());
    }


}
