/*
 * An immutable record of one search hit's properties. PrettyTitleHitFormatter fills it from a Jena
 * QuerySolution through the chained Builder. Builder collects values in any order, and build()
 * passes the builder to the private constructor. The constructor copies every field and rejects a
 * hit that lacks graph, subject, artifactType or prettyTitle. Fields never set on the builder keep
 * Java defaults: null, false, 0 or 0f.
 */
package com.ibm.relm.ple.service.search;

import com.ibm.relm.ple.service.ArtifactType;

/**
 * A {@link HitProperties} contains the Jena query results for a search hit.
 */
class HitProperties {

  /**
   * Both are required and never null after construction. The constructor throws before assigning
   * if either is missing.
   */
  public final String graph, subject;
  public final String prettyTitle;
  public final boolean isItemVersion;
  public final boolean isConfigVersion;
  public final ArtifactType artifactType;
  public final String description;
  public final String cmStatus;
  /**
   * When filled from RdfUtil.getDateTime, -1 means the date was absent or unparseable. User hits
   * never set it, so it stays 0.
   */
  public final long modifiedTime;
  public final long createdTime;
  public final String contributorName;
  public final String contributorUri;
  public final String title;
  public final String shortTitle;
  /**
   * Both default to 0 when not set. The formatter always supplies both, for user and non-user hits
   * alike.
   */
  public final int depth;
  public final float score;
  public final String isPartOf;
  public final String mbox;
  public final boolean isBaselined;
  /**
   * Null when neither the identifier nor the shortId yields an Integer, a Long or a parseable
   * long.
   */
  public final Number numericId;

  /**
   * Checks the four required builder fields in this order. The first null one throws a
   * NullPointerException with no message, and no field is assigned. Every other field may be null
   * or zero.
   */
  private HitProperties(Builder builder) {
    if (builder.graph == null) {
      throw new NullPointerException();
    }
    if (builder.subject == null) {
      throw new NullPointerException();
    }
    if (builder.artifactType == null) {
      throw new NullPointerException();
    }
    if (builder.prettyTitle == null) {
      throw new NullPointerException();
    }

    this.graph = builder.graph;
    this.subject = builder.subject;
    this.isItemVersion = builder.isItemVersion;
    this.isConfigVersion = builder.isConfigVersion;
    this.prettyTitle = builder.prettyTitle;
    this.artifactType = builder.artifactType;
    this.isBaselined = builder.isBaselined;
    this.description = builder.description;
    this.cmStatus = builder.cmStatus;
    this.modifiedTime = builder.modifiedTime;
    this.createdTime = builder.createdTime;
    this.contributorName = builder.contributorName;
    this.contributorUri = builder.contributorUri;
    this.title = builder.title;
    this.shortTitle = builder.shortTitle;
    this.numericId = builder.numericId;
    this.depth = builder.depth;
    this.score = builder.score;
    this.isPartOf = builder.isPartOf;
    this.mbox = builder.mbox;
  }

  /**
   * Never returns null, because the constructor rejects a null prettyTitle.
   */
  @Override
  public String toString() {
    return prettyTitle;
  }

  /**
   * Mutable collector for HitProperties. Each setter overwrites its field and returns this
   * builder, so calls chain and the last call for a field wins. formatHit, for example, sets
   * numericId twice with the same value, which has no further effect.
   */
  public static class Builder {
    private String isPartOf;
    private String shortTitle;
    private ArtifactType artifactType;
    private String subject;
    private String graph;
    private String prettyTitle;
    private boolean isItemVersion;
    private boolean isConfigVersion;
    /**
     * Unlike the fields above, these can be assigned directly as well as through their setters.
     * Both routes reach the same value that build() copies.
     */
    public boolean isBaselined;
    public String description;
    public String cmStatus;
    public long modifiedTime;
    public long createdTime;
    public String contributorName;
    public String contributorUri;
    private String title;
    private Number numericId;
    private int depth;
    private float score;
    private String mbox;

    public Builder mbox(String mbox) {
      this.mbox = mbox;
      return this;
    }

    public Builder subject(String subject) {
      this.subject = subject;
      return this;
    }

    public Builder graph(String graph) {
      this.graph = graph;
      return this;
    }

    public Builder prettyTitle(String prettyTitle) {
      this.prettyTitle = prettyTitle;
      return this;
    }

    public Builder isItemVersion(boolean isItemVersion) {
      this.isItemVersion = isItemVersion;
      return this;
    }

    public Builder isConfigVersion(boolean isConfigVersion) {
      this.isConfigVersion = isConfigVersion;
      return this;
    }

    public Builder isBaselined(boolean isBaselined) {
      this.isBaselined = isBaselined;
      return this;
    }

    public Builder artifactType(ArtifactType artifactType) {
      this.artifactType = artifactType;
      return this;
    }

    /**
     * Each call makes a new HitProperties from the builder's current state, so one builder can
     * produce several hits. It throws NullPointerException if a required field is still unset.
     */
    public HitProperties build() {
      return new HitProperties(this);
    }

    public Builder description(String description) {
      this.description = description;
      return this;
    }

    public Builder cmStatus(String cmStatus) {
      this.cmStatus = cmStatus;
      return this;
    }

    public Builder modifiedTime(long modifiedTime) {
      this.modifiedTime = modifiedTime;
      return this;
    }

    public Builder createdTime(long createdTime) {
      this.createdTime = createdTime;
      return this;
    }

    public Builder contributorName(String contributorName) {
      this.contributorName = contributorName;
      return this;
    }

    public Builder contributorUri(String contributorUri) {
      this.contributorUri = contributorUri;
      return this;
    }

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public Builder numericId(Number id) {
      this.numericId = id;
      return this;
    }

    public Builder depth(int depth) {
      this.depth = depth;
      return this;
    }

    public Builder score(float score) {
      this.score = score;
      return this;
    }

    public Builder isPartOf(String isPartOf) {
      this.isPartOf = isPartOf;
      return this;
    }

    public Builder shortTitle(String shortTitle) {
      this.shortTitle = shortTitle;
      return this;
    }
  }
}
