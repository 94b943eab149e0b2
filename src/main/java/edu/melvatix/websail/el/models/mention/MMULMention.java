/*
 * Wraps an MMUL document together with a prediction that is null until set. getMmulDoc casts to
 * TableMMULDoc, so storing another MMULDoc subtype makes it throw ClassCastException.
 */
package edu.melvatix.websail.el.models.mention;

import edu.melvatix.websail.el.adapter.wikidoc.model.MMULDoc;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableMMULDoc;

public class MMULMention {
    MMULDoc mmulDoc;

    Boolean prediction;

    public MMULMention() {

    }


    public MMULMention(TableMMULDoc mmul) {
        this.mmulDoc = mmul;
    }

    public TableMMULDoc getMmulDoc() {
        return (TableMMULDoc)mmulDoc;
    }

    public void setMmulDoc(MMULDoc mmulDoc) {
        this.mmulDoc = mmulDoc;
    }

    public Boolean getPrediction() {
        return prediction;
    }

    public void setPrediction(Boolean prediction) {
        this.prediction = prediction;
    }
}
