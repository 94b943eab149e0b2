package edu.melvatix.websail.el.pipeline.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One step of a pipeline file: the PipelineExecutable class to run, the Properties file given to
 * its init, execute and close (read from the working directory; none gives empty settings), and
 * the resources loaded into the environment's local map before the step runs.
 * <pre>
 * &lt;unit class="edu...CandidateLimitWorker" config="./config/x/limit.properties"&gt;
 *   &lt;preRequisiteResources&gt;&lt;resource&gt;TOKENIZER&lt;/resource&gt;&lt;/preRequisiteResources&gt;
 * &lt;/unit&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PipelineUnit {

	@XmlAttribute(name = "class", required = true)
	protected String className;

	@XmlAttribute(name = "config")
	protected String configFile;

	@XmlElementWrapper(name = "preRequisiteResources")
	@XmlElement(name = "resource")
	protected ArrayList<PipelineEnvResourcesType> preRequisiteResources = new ArrayList<PipelineEnvResourcesType>();

	@XmlTransient
	protected Properties unitConfig = new Properties();

	public String getClassName() {
		return className;
	}

	public String getConfigFile() {
		return configFile;
	}

	public Properties getUnitConfig() {
		return unitConfig;
	}

	public ArrayList<PipelineEnvResourcesType> getPreRequisiteResources() {
		return preRequisiteResources;
	}

	/**
	 * Reads the unit's config file, if it names one, into the unit config.
	 */
	void loadUnitConfig() throws IOException {
		unitConfig = new Properties();
		if (configFile != null && !configFile.trim().isEmpty()) {
			InputStream in = new FileInputStream(configFile.trim());
			try {
				unitConfig.load(in);
			} finally {
				in.close();
			}
		}
		if (preRequisiteResources == null) {
			preRequisiteResources = new ArrayList<PipelineEnvResourcesType>();
		}
		if (preRequisiteResources.contains(null)) {
			throw new IOException("Unknown resource required by unit " + className
					+ "; names are those of PipelineEnvResourcesType");
		}
	}
}
