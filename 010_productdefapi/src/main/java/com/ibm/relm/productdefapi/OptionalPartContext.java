package com.ibm.relm.productdefapi;

/**
 * @see PartContext
 */
public class OptionalPartContext {

    private final Uri configurationVersionUri;
    private final Uri partUri;

    /**
     * Create a OptionalPartContext for the specified ConfigurationVersion and part with the given URI there. If {@code partUri}
     * is null then the Configuration Version itself is being described.
     * 
     * @param configurationVersionUri URI of a ConfigurationVersion (which must exist!).
     * @param partUri URI of a part within the given ConfigurationVersion, or null to refer to the Configuration itself
     */
    public OptionalPartContext(Uri configurationVersionUri, Uri partUri) {
        // The configuration version URI is mandatory. partUri may be null, meaning the context is
        // the configuration version itself.
        if (configurationVersionUri == null)
            throw new NullPointerException("null configurationVersionUri");
        this.configurationVersionUri = configurationVersionUri;
        this.partUri = partUri;
    }

    /**
     * Create a OptionalPartContext for the specified ConfigurationVersion and part with the given URI there. Part is null
     * i.e. the Configuration Version itself is being described.
     * 
     * @param configurationVersionUri URI of a ConfigurationVersion (which must exist!).
     */
    public OptionalPartContext(Uri configurationVersionUri) {
        this(configurationVersionUri, null);
    }

    /**
     * Gets the URI of the {@link ConfigurationVersionResource} which contributed this part version
     */
    public Uri getConfigurationVersionUri() {
        return configurationVersionUri;
    }

    /**
     * Gets the URI of the specific part version contained within a given {@link ConfigurationVersionResource}, or null
     */
    public Uri getPartUri() {
        return partUri;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The subclass name appears in the output, for example "OptionalPartContext(cv)" or
        // "PartContext(cv, part)". The part is omitted when it is null.
        sb.append(this.getClass().getSimpleName()).append('(').append(configurationVersionUri);

        if (partUri != null)
            sb.append(", ").append(partUri);

        sb.append(')');
        return sb.toString();
    }

}
