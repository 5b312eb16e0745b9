/*
 * Turns a SPARQL JSON result (head.vars and results.bindings) into CSV text. The JSON variant
 * first flattens the result into a string matrix, preferring labels and optionally reformatting
 * xsd:dateTime values. It then hands the matrix to the matrix variant, which writes header rows,
 * optional leading row columns and quoted cells. Each line, the last included, ends with \n.
 */
package com.ibm.relm.explorer.service.query;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.util.TimeZone;
import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSVUtils {

	private static Log logger = LogFactory.getLog(CSVUtils.class);
	
	private static String SEPARATOR = ",";
	
	private static String LINE_BREAK = "\n";
	private static String DOUBLE_QUOTE = "\"";
	 
	private static String DATE_TYPE = "http://www.w3.org/2001/XMLSchema#dateTime";
	
	/**
	 * Column order follows head.vars, and each binding becomes one row; a variable missing from a
	 * binding leaves an empty cell.
	 */
	public static String generateCSV(JSONObject jobj
										, String timezoneStr
										, Locale clientLocale) {
		
		JSONObject head = (JSONObject) jobj.get("head");
		JSONArray vars = (JSONArray) head.get("vars");
		
		int i = 0;
		String[] cols = new String[vars.size()];
	    for (Object elem : vars) {
	    	cols[i++] = elem.toString();
	    }
		
	    JSONObject results = (JSONObject) jobj.get("results");
	    JSONArray bindings = (JSONArray) results.get("bindings");
		
		String[] rows = new String[bindings.size()];
		
		String[][] matrix= new String[rows.length][cols.length];
		
		// Prefilling with empty strings keeps every cell non-null, which _appendCellValue needs,
		// and makes absent values print as nothing between separators.
		for (i=0; i<rows.length; i++) {
			for(int j=0; j<cols.length; j++) {
				matrix[i][j] = "";
			}
		}
		
		DateFormat df = null;
		// Only the exact zone string "ISO8601" keeps date values in raw form; null or any other
		// value turns on reformatting.
		boolean convertToLocal = !"ISO8601".equals(timezoneStr);
		
		int rowIterator = 0;
		for (Object rowObj : bindings) {
			int colIterator = 0;
		    for (Object var : vars) {
		    	JSONObject rowObjJSON = (JSONObject) rowObj;
		    	JSONObject varObj = (JSONObject) rowObjJSON.get(var);
		    	
		    	if (varObj != null) {
			    	Object label = varObj.get("label");
			    	if (label != null) {
			    		matrix[rowIterator][colIterator] = label.toString();
			    	} else {
				    	Object value = varObj.get("value");	
				    	if (value != null) {
				    		if (convertToLocal) {
								Object type = varObj.get("type");
								
								// A value counts as a date when either its type or its datatype
								// equals the XML Schema dateTime URI.
								if (DATE_TYPE.equals(type) || DATE_TYPE.equals(varObj.get("datatype"))) {

				    				try {
				    				// The formatter is built once per call, on the first date, and
				    				// then reused; if the zone string has no canonical ID, the
				    				// formatter keeps its default zone.
				    				if (df == null) {
										df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, clientLocale);
										//find the correct time zone
										if (timezoneStr != null) {
											String canonicalId = TimeZone.getCanonicalID(timezoneStr);
									    	if (canonicalId != null) {
								    			TimeZone tz = TimeZone.getTimeZone(canonicalId);
								    			df.setTimeZone(tz);
								    		}
										}
				    				}
						    		// A value that fails to parse is left unchanged and is still
						    		// written.
						    		Timestamp ts = DateUtil.parseTimeISO8601(value.toString());						    		
						    		value = df.format(ts);
				    				} catch (ParseException e) {
				    					//silently ignore
				    				}
						    	}
				    		}
				    		matrix[rowIterator][colIterator] = value.toString();
				    	}				    	
			    	}
		    	}
	    		colIterator++;
		    }
		    rowIterator++;
		}
		
		return generateCSV(matrix, cols, null, null, null);
	}
	
	/**
	 * Writes the cols header, then the colTitles header if given, then one line per matrix row.
	 * When rows is given, its entry opens each line; when rowTitles is given, its entry follows.
	 * The headers get a matching blank leading cell for each extra column. Example: cols {a,b},
	 * rows {r1} and matrix {{x,""}} give ,"a","b" and then "r1","x", each followed by a newline.
	 * rows and rowTitles need at least matrix.length entries.
	 */
	public static String generateCSV(String[][] matrix,
											 String[] cols,
											 String[] colTitles,
											 String[] rows,
											 String[] rowTitles) {
		StringBuffer buf = new StringBuffer();
		boolean hasRowURI = rows != null;
		boolean hasRowTitle = rowTitles != null;
		
		// cols	
		_generateHeader(cols, buf, hasRowURI, hasRowTitle);
		
		// colTitles
		_generateHeader(colTitles, buf, hasRowURI, hasRowTitle);

		for (int i = 0; i < matrix.length; i++) {
			if (hasRowURI) {
				String row = rows[i];
				_appendCellValue(buf, row);
				buf.append(SEPARATOR);
			}
			if (hasRowTitle) {
				String rowTitle = rowTitles[i];
				_appendCellValue(buf, rowTitle);
			}
			
			boolean needSep = hasRowTitle;
			for (int j = 0; j < matrix[i].length; j++) {
				if (needSep) {
					buf.append(SEPARATOR);
				}
				needSep = true;
				_appendCellValue(buf, matrix[i][j]);
			}
			
			buf.append(LINE_BREAK);
		}
		
		String result = buf.toString();
		
		if (logger.isDebugEnabled()) {
			logger.debug("generateCSV ended with result="+ result);
		}
		
		return result;
	}
	
	private static void _generateHeader(String[] cols,
										StringBuffer buf,
										boolean hasRowURI,
										boolean hasRowTitle) {
		// A null array writes no line at all, so an absent title row adds nothing.
		if (cols == null) {
			return;
		}
		if (hasRowURI) {
			buf.append(SEPARATOR);
		}
		boolean needSep = hasRowTitle;
		for (String col: cols) {
			if (needSep) {
				buf.append(SEPARATOR);
			}
			needSep = true;
			_appendCellValue(buf, col);
		}
		buf.append(LINE_BREAK);
	}
	
	/**
	 * Empty strings write nothing; any other value is wrapped in quotes with each inner quote
	 * doubled, so He said "hi" becomes "He said ""hi""". The value must be non-null.
	 */
	private static void _appendCellValue(StringBuffer buf,
										 String cellValue) {
		if (cellValue.length() == 0) {
			return;
		}
		
		cellValue = cellValue.replaceAll("\\\"", DOUBLE_QUOTE+DOUBLE_QUOTE);
		
		buf.append(DOUBLE_QUOTE).append(cellValue).append(DOUBLE_QUOTE);
	}
}
