/*
 * Builds a name-sorted, read-only map of saved SPARQL queries ("product groupings") parsed from an
 * XML file in a config folder. The constructor calls load once, which looks for the custom file
 * first and then the sample file, and reads at most one of them. addFile walks every
 * productGrouping element and keeps only those that have both a name and a sparql child. Parse and
 * I/O failures are logged rather than thrown, so the store can end up empty. The tag and file-name
 * constants are shared with ProductGroupingPackageSource, so files it writes can be read back
 * here.
 */
package com.ibm.relm.ple.service.contentPackage;

import com.ibm.relm.productdefapi.SavedQueryResource;
import com.ibm.team.jfs.app.xml.util.XmlDocument;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads the product groupings from the custom file, or from the sample file if there is no custom file.
 */
public class ProductGroupingFileStore {

    /**
     * XML element names of the grouping format; they are package-private so the package writer
     * emits exactly the tags this class reads.
     */
    static final String TAG_PRODUCT_GROUPING = "productGrouping";
    static final String TAG_ROOT_PRODUCT_GROUPINGS = "productGroupings";
    static final String TAG_SPARQL = "sparql";
    static final String TAG_DESCRIPTION = "description";
    static final String TAG_NAME = "name";

    static final String SAMPLE_FILE_NAME = "sample.productgrouping"; //$NON-NLS-1$
    static final String CUSTOM_FILE_NAME = "custom.productgrouping"; //$NON-NLS-1$

    private static final Logger logger = Logger.getLogger(ProductGroupingFileStore.class);

    /**
     * Sorted by name; a later grouping with the same name replaces an earlier one, so two
     * groupings named "A" leave only the second.
     */
    private final TreeMap<String, SavedQueryResource> namesToProductGroupings;

    /**
     * @return the product groupings in a map of the names to the grouping. Any modification to this map will throw
     *         {@link UnsupportedOperationException}.
     */
    public Map<String, SavedQueryResource> getProductGroupings() {
        // Wraps the live map rather than copying it; load runs only from the constructor, so the
        // contents do not change after construction.
        return Collections.unmodifiableMap(namesToProductGroupings);
    }

    /**
     * Creates a store in the provided folder. The custom file is loaded if present, otherwise the sample file.
     * @param packageName
     * @param configFolder the folder to be searched
     */
    public ProductGroupingFileStore(String packageName, File configFolder) {
        namesToProductGroupings = new TreeMap<String, SavedQueryResource>();
        load(packageName, configFolder);
    }

    private void load(String packageName, File configFolder) {
        // A null folder leaves the store empty instead of failing.
        if (null == configFolder) {
            return;
        }
        synchronized (namesToProductGroupings) {
            File custom = new File(configFolder, CUSTOM_FILE_NAME);
            // The custom file takes precedence: when it exists the sample is never read, even if
            // the custom file fails to parse.
            if (custom.exists()) {
                logger.debug("Load " + custom.getAbsolutePath()); //$NON-NLS-1$
                addFile(custom);
                return;
            }

            File sample = new File(configFolder, SAMPLE_FILE_NAME);
            if (sample.exists()) {
                logger.debug("Load " + sample.getAbsolutePath()); //$NON-NLS-1$
                addFile(sample);
                return;
            }
            // Reached only when neither file exists; packageName is used nowhere except in this
            // message.
            logger.debug("No " + SAMPLE_FILE_NAME + " file in " + configFolder.toString() + File.separator + packageName); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private void addFile(File f) {
        try {
            DocumentBuilder builder = XmlDocument.createNewBuilder();
            Document doc = builder.parse(f);
            XmlDocument xml = new XmlDocument(doc);
            // The "//" query matches productGrouping elements at any depth, not only direct
            // children of the root.
            NodeList nl = xml.query("//" + TAG_PRODUCT_GROUPING);

            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);

                // Queries are relative to the current grouping, and only the first matching name,
                // sparql and description are used.
                NodeList nls = xml.query(node, TAG_NAME);
                if (nls.getLength() > 0) {
                    String name = nls.item(0).getTextContent();
                    nls = xml.query(node, TAG_SPARQL);
                    if (nls.getLength() > 0) {
                        String sparql = nls.item(0).getTextContent();
                        NodeList descriptionNodes = xml.query(node, TAG_DESCRIPTION);
                        // Description is optional and defaults to the empty string when the
                        // element is absent.
                        String description = "";
                        if (descriptionNodes.getLength() > 0) {
                            description = descriptionNodes.item(0).getTextContent();
                        }
                        SavedQueryResource savedQuery = new SavedQueryResource(name);
                        savedQuery.setDescription(description);
                        savedQuery.setQueryString(sparql);
                        namesToProductGroupings.put(name, savedQuery);
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            // Each failure is logged and swallowed, so the constructor still returns normally.
            logger.error("Failed to load product groupings.", e); //$NON-NLS-1$
        } catch (SAXException e) {
            logger.error("Failed to load product groupings.", e); //$NON-NLS-1$
        } catch (IOException e) {
            logger.error("Failed to load product groupings.", e); //$NON-NLS-1$
        }
    }

}
