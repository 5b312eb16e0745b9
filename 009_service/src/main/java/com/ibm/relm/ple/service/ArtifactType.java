/*
 * Holds an artifact's RDF type plus an optional application type, and converts the pair to and
 * from one string joined by " : ". Equality and hashing use both fields, so instances can serve as
 * map keys. getLabel picks a display label: the application type if there is one, else a localized
 * message for a few reserved RDF types, else the label the caller has cached for the RDF type.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.util.New;

import java.util.Map;

public class ArtifactType {

    /**
     * Separator between the two parts in the marshalled form; unmarshall searches for this same
     * text, so marshall and unmarshall must keep sharing it.
     */
    private static final String SEP = " : "; //$NON-NLS-1$

    private final String rdfType;
    private final String appType;

    /**
     * rdfType is required and a null one is rejected; appType may be null, meaning the artifact
     * has no application type.
     */
    public ArtifactType(String rdfType, String appType) {
        if (rdfType == null) throw new IllegalArgumentException();
        this.rdfType = rdfType;
        this.appType = appType;
    }

    /**
     * Example: ("urn:t", "Req") gives "urn:t : Req", while a null appType gives just "urn:t",
     * which unmarshall reads back with a null appType.
     */
    public String marshall() {
        if (appType != null) {
            return this.rdfType + SEP + this.appType;
        } else {
            return this.rdfType;
        }
    }

    /**
     * Splits at the first separator only, so "a : b : c" yields rdfType "a" and appType "b : c"; a
     * string with no separator becomes an RDF type alone.
     */
    public static ArtifactType unmarshall(String s) {
        int index = s.indexOf(SEP);
        if (index == -1) {
            return new ArtifactType(s, null);
        } else {
            String rdfType = s.substring(0, index);
            String appType = s.substring(index + SEP.length(), s.length());
            return new ArtifactType(rdfType, appType);
        }
    }

    public String getRdfType() {
        return this.rdfType;
    }

    public String getAppType() {
        return this.appType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((appType == null) ? 0 : appType.hashCode());
        result = prime * result + ((rdfType == null) ? 0 : rdfType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ArtifactType other = (ArtifactType) obj;
        if (appType == null) {
            if (other.appType != null) return false;
        } else if (!appType.equals(other.appType)) return false;
        if (rdfType == null) {
            if (other.rdfType != null) return false;
        } else if (!rdfType.equals(other.rdfType)) return false;
        return true;
    }

    @Override
    public String toString() {
        return "ArtifactType [rdfType=" + rdfType + ", appType=" + appType +"]"; //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Returns null when appType is null, the RDF type has no reserved label, and the cached map
     * has no entry for it.
     */
    public String getLabel(Map<String, String> cachedTypeLabels) {
        if (appType != null)
          return appType;

        String hardCodedLabel = LABEL_KEYS.get(rdfType);
        if (hardCodedLabel != null)
          return Messages.getClientString(hardCodedLabel);

        return cachedTypeLabels.get(rdfType);
    }

    // Some artifact types have reserved labels.
    private static final Map<String, String> LABEL_KEYS = New.hashMap(
          "http://xmlns.com/foaf/0.1/Person",                  "ArtifactType.UserType", //$NON-NLS-1$ //$NON-NLS-2$
          RdfConstants.PD_RDF_TYPE_ITEM_VERSION.asUriString(), "LqeFullTextSearchService.ProductType", //$NON-NLS-1$
          RdfConstants.PD_RDF_TYPE_ITEM.asUriString(),         "LqeFullTextSearchService.ProductType", //$NON-NLS-1$
          RdfConstants.PD_RDF_TYPE_CONFIGURATION_VERSION.asUriString(), "LqeFullTextSearchService.ProductConfigurationType", //$NON-NLS-1$
          RdfConstants.PD_RDF_TYPE_CONFIGURATION.asUriString(), "LqeFullTextSearchService.ProductConfigurationType" //$NON-NLS-1$
          );

}
