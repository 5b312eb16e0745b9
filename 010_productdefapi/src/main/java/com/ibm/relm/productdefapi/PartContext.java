package com.ibm.relm.productdefapi;

/**
 * Represents the context of a part within a Configuration Version - a (ConfigurationVersion,
 * Part) pair.
 */
public class PartContext extends OptionalPartContext {

    /**
     * Create a PartContext for the specified ConfigurationVersion and part with the given URI there.
     * 
     * @param configurationVersionUri URI of a ConfigurationVersion (which must exist!).
     * @param partUri URI of a part within the given ConfigurationVersion.
     */
    public PartContext(Uri configurationVersionUri, Uri partUri) {
        // super() must run first, so a null configurationVersionUri is rejected there before
        // partUri is checked.
        super(configurationVersionUri, partUri);
        if (partUri == null)
            throw new NullPointerException("null partUri");
    }

    /**
     * Convert an OptionalPartContext to a required one; throws NullPointerException if the contained partUri is null
     */
    public static PartContext requirePart(OptionalPartContext optionalPartContext) {
        // A new object is always built, even if the argument is already a PartContext. A null part
        // throws NullPointerException from the constructor.
        return new PartContext(optionalPartContext.getConfigurationVersionUri(),
                optionalPartContext.getPartUri());
    }
}
