package com.ibm.relm.explorer.service.query;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

/**
 * exctract post processor information from sparql query
 **/
public class PostProcessor{
	/**
	 * get formats from sparql query
	 * @param sparql sparql query for an SPARQLQuery resource
	 * @return formats
	 */
	static public List<String> getFormats(String sparql){
		return getProcessors(sparql, formatProcessorPattern);
	}

	/**
	 * get labels from sparql query
	 * @param sparql sparql query for an SPARQLQuery resource
	 * @return labels
	 */
	static public List<String> getLabels(String sparql){
		return getProcessors(sparql, labelProcessorPattern);
	}

	/**
	 * pre-compiled post processor pattern
	 */
	static private Pattern formatProcessorPattern = getProcessorPattern("Format");
	static private Pattern labelProcessorPattern = getProcessorPattern("Label");

	/**
	 * get the precompiled pattern fot given process
	 * @param processor processor to get the pattern for
	 * @return the pattern matching "#!processor ..." lines
	 */
	private static Pattern getProcessorPattern(String processor){
		return Pattern.compile("^\\s*#!" + processor + "\\s+(.*)");
	}

	/**
	 * general methods to get the post processors
	 * @param sparql sparql query as string
	 * @param processorPattern  the pattern of processors to find
	 * @return the list of processors matching the pattern
	 */
	private static List<String> getProcessors(String sparql, Pattern processorPattern){
		List<String> ret = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new StringReader(sparql));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher matcher = processorPattern.matcher(line);
				if (matcher.matches() && matcher.groupCount() >= 1) {
					ret.add(matcher.group(1));
				}
			}
		}catch (IOException x) {
		}
		return ret;
	}
	/**
	 * format a label (binding) using the specified format
	 * @param text the text to format
	 * @param vars variables from the query
	 * @param bindings binding for variables
	 * @return formatted label
	 */
	static public JSONObject format(String text, JSONArray vars, JSONObject bindings){
		Object[] varsClone = vars.toArray();
		Arrays.sort(varsClone);
		text = text.trim();
		String result = text;
		for ( int i=varsClone.length-1 ; i >= 0; i-- ) {
			Object var = varsClone[i];
			JSONObject binding = (JSONObject)bindings.get(var);
			if (binding != null) {
				if ("graph".equals(var)) {
					// special treatment "graph" variable, we may need have a artifact
					JSONObject artifact = (JSONObject)bindings.get("artifact");
					if (artifact != null) {
						String artifactUri = (String)artifact.get("value");
						if (artifactUri != null) {
							binding.put("conceptResourceUri", artifactUri);
						}
					}
				}
				Pattern p = Pattern.compile("\\?\\{" + var + "([^\\}]*)\\}");
				Matcher m = p.matcher(result);
				while (m.find()) {
					boolean simple = m.group().equals(text);
					String formattedText = "";
					String subFormat = m.group(1);
					if (subFormat.length() == 0) {
						if (simple) {
							return binding; //just return the binding if no format requested
						} else {
							formattedText = (String)binding.get("value");
						}
					} else if (subFormat.charAt(0) == ':') {
						subFormat = subFormat.substring(1);
						formattedText = formatLink(subFormat, var, varsClone, bindings);
						if (!subFormat.equals(formattedText)) {
							binding.put("isLink", true);
						}
						formattedText = formatUri(formattedText, var, varsClone, bindings);
						formattedText = formatJava(formattedText, var, varsClone, bindings);
						if (simple) {
							binding.put("label", formattedText);
							return binding;
						}
					}
					if ("uri".equals(binding.get("type"))) {
						formattedText = "<a href='"+escapeHtml(binding.get("value"))+"'>"+escapeHtml(formattedText)+"</a>";
					}
					result = m.replaceFirst(Matcher.quoteReplacement(formattedText));
					m.reset(result);
				}
			}
		}
		//remove other formatting
		Pattern p = Pattern.compile("\\?\\{([^\\}]*)\\}");
		Matcher m = p.matcher(result);
		while (m.find()) {
			result = m.replaceFirst("");
			m.reset(result);
		}
		JSONObject ret = new JSONObject();
		ret.put("type", "relm:formatted-text");
		ret.put("value", result);
		return ret;
	}

	/**
	 * find linked targets
	 * @param text the text to format
	 * @param var the variable to use for linkage
	 * @param vars variables from the query
	 * @param bindings the query bindings
	 * @return the link target with variables substituted, or the text unchanged
	 */
	private static String formatLink(String text, Object var, Object[] vars, JSONObject bindings) {
		String result = text;
		Pattern p = Pattern.compile("^link:(.*)");
		Matcher m = p.matcher(text);
		if (m.find()) {
			String targetText = m.group(1);
			result = evalueateVariables(targetText, vars, bindings);
		}
		return result;
	}

	/**
	 * general methods to apply formats
	 * 
	 * @param text original text
	 * @param var current variable to evaluate
	 * @param bindings query bindings
	 * @return the formated result
	 */
	private static String formatUri(String text, Object var, Object[] vars, JSONObject bindings) {
		String result = text;
		JSONObject binding = (JSONObject) bindings.get(var);
		//binding is optional, if missing the text is returned unchanged
		if (binding != null && "uri".equals(binding.get("type"))) {
			String uri = (String) binding.get("value");
			Pattern p = Pattern.compile("^uri:(.*)");
			Matcher m = p.matcher(text);
			if (m.find()) {
				String targetText = m.group(1);
				if ("full".equals(targetText)) {
					result = uri;
				} else {
					boolean prefixed = false;
					if ("prefixed".equals(targetText)) {
						Vocabulary voc = Vocabulary.getInstance();
						for (String ns : voc.getNamespaces()) {
							if (uri.startsWith(ns)) {
								result = voc.getPrefixForNamespace(ns) + ":" + uri.substring(ns.length());
								prefixed = true;
								break;
							}
						}
					}
					//tailing name: select only a min, the last, part of URI
					if (!prefixed || "tail".equals(targetText)) {
						int lastSlash = uri.lastIndexOf('/');
						if (lastSlash > 0) {
							uri = uri.substring(lastSlash + 1);
						}
						result = uri;
					}
				}
			}
		}
		return result;
	}

	/**
	 * apply JAVA format
	 * @param text the text to format
	 * @param var the variable to format
	 * @param vars variables view the query
	 * @param bindings the query bindings
	 * @return the formatted value
	 */
	private static String formatJava(String text, Object var, Object[] vars, JSONObject bindings) {
		String result = text;
		JSONObject binding = (JSONObject) bindings.get(var);
		if (binding != null) {
			Object value = binding.get("value");
			String type = (String)binding.get("datatype");
			if ("http://www.w3.org/2001/XMLSchema#dateTime".equals(type)){
				value = DatatypeConverter.parseDateTime((String)value);
			}
			Pattern p = Pattern.compile("^format:(.*)");
			Matcher m = p.matcher(text);
			if (m.find()) {
				String targetText = m.group(1);
				result = String.format(targetText, value);
			}
		}
		return result;
	}

	/**
	 * for all variables substitute the variable name in the text with the variable value
	 * @param text original text
	 * @param vars variables bound
	 * @param bindings the variable value bindings
	 * @return the text with all the variables value substitued
	 */
	private static String evalueateVariables(String text, Object[] vars, JSONObject bindings) {
		String result = text;
		for ( int i=vars.length-1 ; i >= 0; i-- ) {
			Object var = vars[i];
			JSONObject binding = (JSONObject) bindings.get(var);
			String val = binding != null ? (String) binding.get("value") : "";
			if (val == null){
				val = "";
			}
			Pattern p =Pattern.compile("\\?" + var);
			Matcher m = p.matcher(result);
			result = m.replaceAll(Matcher.quoteReplacement(val));
		}
		return result;
	}

	/**
	 * escape a value for use in HTML text or a quoted attribute
	 * @param o the value to escape
	 * @return the escaped text
	 */
	private static String escapeHtml(Object o) {
		String s = String.valueOf(o);
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
