// Stand-in for the application server's factory of configuration changes (addition, replacement, removal of a setting).
package com.ibm.team.jfs.app.config;

import java.util.Map;

public final class ConfigurationPropertyChangeFactory {

	private ConfigurationPropertyChangeFactory() {
	}

	public static IConfigurationPropertyChange createPropertyAddition(String name, String value) {
		return new Change(name, value, false, true);
	}

	public static IConfigurationPropertyChange createPropertyReplacement(String name, String value) {
		return new Change(name, value, true, false);
	}

	public static IConfigurationPropertyChange createPropertyRemoval(String name) {
		return new Change(name, null, true, false);
	}

	private static final class Change implements IConfigurationPropertyChange {
		private final String name;
		private final String value;
		private final boolean mustExist;
		private final boolean mustBeAbsent;

		Change(String name, String value, boolean mustExist, boolean mustBeAbsent) {
			this.name = name;
			this.value = value;
			this.mustExist = mustExist;
			this.mustBeAbsent = mustBeAbsent;
		}

		public String getPropertyName() {
			return name;
		}

		public String getNewValue() {
			return value;
		}

		public void applyTo(Map<String, String> properties) throws ConfigurationPropertyException {
			boolean present = properties.containsKey(name);
			if (mustExist && !present) {
				throw new ConfigurationPropertyException("Setting not present: " + name); //$NON-NLS-1$
			}
			if (mustBeAbsent && present) {
				throw new ConfigurationPropertyException("Setting already present: " + name); //$NON-NLS-1$
			}
			if (value == null) {
				properties.remove(name);
			} else {
				properties.put(name, value);
			}
		}

		@Override
		public String toString() {
			return name + (value == null ? " removed" : "=" + value); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
