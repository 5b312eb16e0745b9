package com.ibm.relm.ple.service.search;

import com.ibm.relm.ple.service.ArtifactType;

/**
 * How many hits of one artifact type a search found, and whether the type is enabled (not in the
 * filter set). A summary starts with a count of one, for the hit that created it.
 */
public class ArtifactTypeSummary {

	private final ArtifactType artifactType;
	private final boolean enabled;
	private int count;

	public ArtifactTypeSummary(ArtifactType artifactType, boolean enabled) {
		this(artifactType, enabled, 1);
	}

	private ArtifactTypeSummary(ArtifactType artifactType, boolean enabled, int count) {
		this.artifactType = artifactType;
		this.enabled = enabled;
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void incrementCount() {
		count++;
	}

	public int decrementCountAndGet() {
		return --count;
	}

	/**
	 * Returns a new summary of this type whose count is the sum of both counts. Neither summary is
	 * changed.
	 */
	public ArtifactTypeSummary addToCount(ArtifactTypeSummary other) {
		return new ArtifactTypeSummary(artifactType, enabled, count + other.count);
	}
}
