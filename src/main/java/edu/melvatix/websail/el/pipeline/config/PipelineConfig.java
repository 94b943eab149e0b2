/*
 * Turns a pipeline XML file into an object with JAXB, then reads the Properties files that it
 * names. load unmarshals the XML and then calls loadConfigFiles. That step fills the global
 * config, checks the resource list and has each unit read its own config. WebSAILWikifier runs the
 * units in the order of the pipeline array and loads the listed global resources with the global
 * config.
 */
package edu.melvatix.websail.el.pipeline.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A pipeline file, read with JAXB:
 * <pre>
 * &lt;pipelineConfig globalConfig="./config/x/global.properties"&gt;
 *   &lt;globalResources&gt;&lt;resource&gt;BANNED_WIKI_ID_SET&lt;/resource&gt;&lt;/globalResources&gt;
 *   &lt;pipeline&gt;
 *     &lt;unit class="..." config="..."/&gt;
 *     ...
 *   &lt;/pipeline&gt;
 * &lt;/pipelineConfig&gt;
 * </pre>
 * The global Properties file configures the global resources; units run in the order listed.
 * File names are read from the working directory.
 */
@XmlRootElement(name = "pipelineConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class PipelineConfig {

	@XmlAttribute(name = "globalConfig")
	protected String globalConfigFile;

	@XmlElementWrapper(name = "globalResources")
	@XmlElement(name = "resource")
	protected ArrayList<PipelineEnvResourcesType> globalResourceReq = new ArrayList<PipelineEnvResourcesType>();

	@XmlElementWrapper(name = "pipeline")
	@XmlElement(name = "unit")
	protected PipelineUnit[] pipeline = new PipelineUnit[0];

	@XmlTransient
	protected Properties globalConfig = new Properties();

	/**
	 * Parses the pipeline file, then reads the global config file and each unit's config file.
	 */
	public static PipelineConfig load(String pipelineFile) throws JAXBException, IOException {
		JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
		PipelineConfig config = (PipelineConfig) context.createUnmarshaller().unmarshal(
				new File(pipelineFile));
		config.loadConfigFiles();
		return config;
	}

	private void loadConfigFiles() throws IOException {
		globalConfig = new Properties();
		// With no file name, or a blank one, the global config stays empty, so callers get their
		// defaults: for example, par.numThreads in parRun falls back to the processor count.
		if (globalConfigFile != null && !globalConfigFile.trim().isEmpty()) {
			InputStream in = new FileInputStream(globalConfigFile.trim());
			try {
				globalConfig.load(in);
			} finally {
				in.close();
			}
		}
		// A null list is replaced by an empty one, so callers can iterate over it without null
		// checks.
		if (globalResourceReq == null) {
			globalResourceReq = new ArrayList<PipelineEnvResourcesType>();
		}
		// A resource name that JAXB cannot map to a PipelineEnvResourcesType constant arrives as a
		// null entry; rejecting it here stops the load before any resource is built.
		if (globalResourceReq.contains(null)) {
			throw new IOException("Unknown global resource; names are those of PipelineEnvResourcesType");
		}
		// A file with no pipeline element gives an empty unit array, and such a pipeline runs no
		// steps.
		if (pipeline == null) {
			pipeline = new PipelineUnit[0];
		}
		// Units read their files in file order; the first unreadable config file, or the first
		// unknown prerequisite, throws, and load then returns no config.
		for (PipelineUnit unit : pipeline) {
			unit.loadUnitConfig();
		}
	}

	public Properties getGlobalConfig() {
		return globalConfig;
	}

	public ArrayList<PipelineEnvResourcesType> getGlobalResourceReq() {
		return globalResourceReq;
	}

	public PipelineUnit[] getPipeline() {
		return pipeline;
	}
}
