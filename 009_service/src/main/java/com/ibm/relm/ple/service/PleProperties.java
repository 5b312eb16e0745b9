package com.ibm.relm.ple.service;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties loaded once from the classpath-root resource ple.properties and shared as a single
 * instance.
 */
class PleProperties extends Properties {
	
	private static final long serialVersionUID = 1L;
	
	private static final String PROPERTIES_FILENAME =
			"ple.properties";
	
	/** Singleton instance */
	private static PleProperties properties = null;
	
	/**
	 * Private Singleton constructor
	 */
	private PleProperties() {
	}
	
	/**
	 * Return the PLE Properties Singleton instance
	 * containing the properties listed in the
	 * "ple.properties" file.
	 * @return the singleton instance
	 * @throws IOException 
	 */
	static synchronized PleProperties getInstance() throws IOException {
		// Loads lazily. getInstance is synchronized, so concurrent first calls load the file only
		// once.
		if (properties == null) {
			InputStream is = null;
			try {
				is = PleProperties.class.getResourceAsStream("/" + PROPERTIES_FILENAME);
				// A missing resource throws before properties is set, so a later call tries again.
				if(is == null)
					throw new FileNotFoundException(PROPERTIES_FILENAME);
				PleProperties loaded = new PleProperties();
				loaded.load(is);
				properties = loaded;
			} finally {
				if(is != null) {
					try {
						// A failure to close is ignored, so it cannot hide an exception thrown by
						// load.
						is.close();
					} catch(IOException ignore) {}
				}
			}
		}
		return properties;
	}

}
