// Stand-in for the application server's process migration contract: rewrites process specification and customization XML.
package com.ibm.team.process.internal.service.migration;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IProcessMigrationHelper {

	String migrateSpecification(String specificationXml, String originalXml) throws TeamRepositoryException;

	String migrateCustomization(String customizationXml, String originalXml) throws TeamRepositoryException;

	/** Replaces the text between two offsets; ordered by start, end and text. */
	class Replacement implements Comparable<Replacement> {
		private final int start;
		private final int end;
		private final String text;

		public Replacement(int start, int end, String text) {
			this.start = start;
			this.end = end;
			this.text = text;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}

		public String getText() {
			return text;
		}

		public int compareTo(Replacement other) {
			int order = Integer.compare(start, other.start);
			order = order != 0 ? order : Integer.compare(end, other.end);
			return order != 0 ? order : text.compareTo(other.text);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Replacement && compareTo((Replacement) other) == 0;
		}

		@Override
		public int hashCode() {
			return 31 * (31 * start + end) + text.hashCode();
		}
	}
}
