package com.ibm.relm.productdefapi;

/**
 * Link from a configuration version to a tool artifact. Identity is the artifact URI alone; every
 * other field is an optional extra.
 */
public class ArtifactLink {

    /**
     * The identifier for the connection between a configuration version and an artifact.
     */
    static final public Uri PREDICATE = RdfConstants.DCTERMS_REFERENCES;

    private final Uri artifactUri;
    private final XmlLiteral title;
	private final XmlLiteral description;
    private final Uri artifactConceptUri;
    /**
     * Reified data starts out public until setReifiedDataPublic(false) is called.
     */
    private boolean reifiedDataIsPublic = true;

    /**
     * Mutable and not part of equals or hashCode; a non-null value marks this as a DOORS baseline
     * link.
     */
    private Uri privateBaseline;

    /**
     * @param artifactUri
     *            The URI of the artifact.
     * @param title
     *            Optional: A title for the artifact. {@code null} is allowed.
     * @param description
     *            Optional: A comment for the artifact. {@code null} is allowed.
     * @param artifactConceptUri
     *            Optional: The URI of the Relm concept to use to identify this artifact. {@code null} is allowed.
     */
    public ArtifactLink(Uri artifactUri, XmlLiteral title, XmlLiteral description, Uri artifactConceptUri) {
        // Fails fast because equals, hashCode and toString dereference artifactUri without further
        // checks.
        if (artifactUri == null) {
            throw new NullPointerException("null artifactUri");
        }
        this.artifactUri = artifactUri;
        this.title = title;
        this.description = description;
        this.artifactConceptUri = artifactConceptUri;
    }

    /**
     * @param artifactUri
     *            The URI of the artifact.
     * @param title
     *            Optional: A title for the artifact. {@code null} is allowed.
     * @param description
     *            Optional: A comment for the artifact. {@code null} is allowed.
     * @param artifactConceptUri
     *            Optional: The URI of the Relm concept to use to identify this artifact. {@code null} is allowed.
     */
    public ArtifactLink(Uri artifactUri, String title, String description, Uri artifactConceptUri) {
        // Null strings stay null instead of being wrapped, so the optional getters keep returning
        // null.
        this(artifactUri,
             title == null ? null : new XmlLiteral(title, false),
             description == null ? null : new XmlLiteral(description, false),
             artifactConceptUri);
    }

    /**
     * @param artifactUri
     *            The URI of the artifact.
     */
    public ArtifactLink(Uri artifactUri) {
        // The casts select the XmlLiteral constructor; with bare nulls the call would be ambiguous
        // between the two four-argument overloads.
        this(artifactUri, (XmlLiteral) null, (XmlLiteral) null, (Uri) null);
    }

    /**
     * @return The URI of the artifact.
     */
    public Uri getArtifactUri() {
        return artifactUri;
    }

    /**
     * @return The title for the artifact, or {@code null} if there is none.
     */
    public XmlLiteral getTitle() {
        return title;
    }

    /**
     * If there is a title for the artifact, return the unescaped value. Otherwise return {@code null}.
     * 
     * @return The title, or {@code null}.
     */
    public String getTitleString() {
        return title == null
                ? null
                : title.getUnescapedString();
    }

    /**
     * @return The description for the artifact, or {@code null} if there is none.
     */
    public XmlLiteral getDescription() {
        return description;
    }

    /**
     * If there is a description for the artifact, return the unescaped value. Otherwise return {@code null}.
     * 
     * @return The description, or {@code null}.
     */
    public String getDescriptionString() {
        return description == null
                ? null
                : description.getUnescapedString();
    }

    /**
     * The URI of the Relm concept to use to identify the type of artifact described by this link.
     * 
     * @return A URI, or {@code null}.
     */
    public Uri getArtifactConceptUri() {
        return artifactConceptUri;
    }

    /**
     * @return {@code true} if the data captured from the tool is public, otherwise {@code false}.
     */
    public boolean isReifiedDataPublic() {
        return reifiedDataIsPublic;
    }

    /**
     * @param isPublic
     *            {@code true} if the data captured from the tool is public, or {@code false} to restrict it.
     * @return This instance for chaining.
     */
    public ArtifactLink setReifiedDataPublic(boolean isPublic) {
        reifiedDataIsPublic = isPublic;
        return this;
    }

    /**
     * The URI of the private DOORS baseline, if in use, otherwise {@code null}.
     */
    public Uri getPrivateBaseline() {
        return privateBaseline;
    }

    /**
     * @param uri
     *            The URI of the private baseline.
     * @return This instance for chaining.
     */
    public ArtifactLink setPrivateBaseline(Uri uri) {
        privateBaseline = uri;
        return this;
    }

    /**
     * Returns {@code true} if all attributes of this instance are equal to the corresponding attributes of the given
     * {@code ArtifactLink} instance (taking into account {@code null} values).
     */
    public boolean equalsIncludingProperties(final ArtifactLink otherLink) {
        // Starts with URI equality, then compares each optional field, where null matches only
        // null. The reified-data flag is not compared.
        if (!equals(otherLink)) {
            return false;
        }
        if (title == null) {
            if (otherLink.title != null) {
                return false;
            }
        } else if (!title.equals(otherLink.title)) {
            return false;
        }
        if (description == null) {
            if (otherLink.description != null) {
                return false;
            }
        } else if (!description.equals(otherLink.description)) {
            return false;
        }
        if (artifactConceptUri == null) {
            if (otherLink.artifactConceptUri != null) {
                return false;
            }
        } else if (!artifactConceptUri.equals(otherLink.artifactConceptUri)) {
            return false;
        }
        if (privateBaseline == null) {
            if (otherLink.privateBaseline != null) {
                return false;
            }
        } else if (!privateBaseline.equals(otherLink.privateBaseline)) {
            return false;
        }
        return true;
    }

    /**
     * Two {@code ArtifactLink} instances are equal if their artifact URIs are equal.
     */
    @Override
    public boolean equals(Object otherObject) {
        // Only the artifact URI counts, so links that differ only in title or baseline are equal.
        // A null argument fails instanceof and yields false.
        if (otherObject instanceof ArtifactLink) {
            return artifactUri.equals(((ArtifactLink) otherObject).artifactUri);
        }
        return false;
    }

    /**
     * @return The hash code of the artifact URI.
     */
    @Override
    public int hashCode() {
        // Matches equals; since only the final URI is hashed, the setters never change the hash of
        // a link held in a set.
        return artifactUri.hashCode();
    }

    /**
     * @return The artifact URI in string form.
     */
    @Override
    public String toString() {
        return artifactUri.asUriString();
    }

    /**
     * @return {@code true} if this is a DOORS baseline link, otherwise {@code false}.
     */
    public boolean isDoorsBaseline() {
        // True exactly when setPrivateBaseline was last given a non-null URI.
        if (privateBaseline != null) {
            return true;
        }
        return false;
    }
}
