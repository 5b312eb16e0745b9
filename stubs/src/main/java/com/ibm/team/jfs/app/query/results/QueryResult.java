// Stand-in for the application server's query solution: the bindings of one result row, by variable name.
package com.ibm.team.jfs.app.query.results;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class QueryResult {

	public enum BindingType {
		URI, LITERAL, BNODE
	}

	public static class Binding {
		private final String name;
		private BindingType type;
		private String value;
		private String dataType;
		private String lang;

		public Binding(String name) {
			this.name = name;
		}

		public Binding(String name, BindingType type, String value, String dataType, String lang) {
			this.name = name;
			this.type = type;
			this.value = value;
			this.dataType = dataType;
			this.lang = lang;
		}

		public String getName() {
			return name;
		}

		public BindingType getType() {
			return type;
		}

		public void setType(BindingType type) {
			this.type = type;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getDataType() {
			return dataType;
		}

		public void setDataType(String dataType) {
			this.dataType = dataType;
		}

		public String getLang() {
			return lang;
		}

		public void setLang(String lang) {
			this.lang = lang;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Binding)) {
				return false;
			}
			Binding binding = (Binding) other;
			return Objects.equals(name, binding.name) && type == binding.type && Objects.equals(value, binding.value)
					&& Objects.equals(dataType, binding.dataType) && Objects.equals(lang, binding.lang);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, type, value, dataType, lang);
		}

		@Override
		public String toString() {
			return name + "=" + type + ":" + value + (dataType == null ? "" : "^^" + dataType) + (lang == null ? "" : "@" + lang); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		}
	}

	private final Map<String, Binding> bindings = new LinkedHashMap<String, Binding>();

	public Map<String, Binding> getBindings() {
		return bindings;
	}

	/** Adds the binding under its name, replacing an earlier binding of the same variable. */
	public void addBinding(Binding binding) {
		bindings.put(binding.getName(), binding);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof QueryResult && bindings.equals(((QueryResult) other).bindings);
	}

	@Override
	public int hashCode() {
		return bindings.hashCode();
	}

	@Override
	public String toString() {
		return bindings.values().toString();
	}
}
