/*
 * JAXB registry whose factory method gives the binding runtime new PipelineConfig instances.
 */
package edu.melvatix.websail.el.pipeline.config;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
    public ObjectFactory() {
    }

    public PipelineConfig createCustomer() {
        return new PipelineConfig();
    }
}
