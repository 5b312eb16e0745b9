/*
 * Builds a short JSON summary of a stored view configuration or query. Each public method has its
 * store run a query for the request, then passes the resulting binding map to a shared builder
 * that copies selected properties.
 */
package com.ibm.relm.explorer.service.internal;

import com.ibm.relm.explorer.service.query.JFSQueryStore;
import com.ibm.relm.explorer.service.view.config.JFSXMLConfigStore;
import com.ibm.relm.explorer.service.view.config.RelmException;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.json.JSONObject;

import java.util.Map;

import org.apache.http.HttpRequest;

public class CompactRenderer {

	// get Compact Rendering for a view config
	
	public static JSONObject getViewCompactRenderingJSON(HttpRequest request) throws RelmException {
				
		JFSXMLConfigStore configStore = JFSXMLConfigStore.getInstance();
		Map<String, QueryResult.Binding> result = configStore.queryConfig(request);
				
		return createJSONString(result);
		
	}
	
	// get Compact Rendering for a query
	
	public static JSONObject getQueryCompactRenderingJSON(HttpRequest request) throws RelmException {			
		JFSQueryStore queryStore = JFSQueryStore.getInstance();
		Map<String, QueryResult.Binding> result = queryStore.query(request);
				
		return createJSONString(result);
	}

	// create a JSON object from a query result

	private static JSONObject createJSONString(Map<String, QueryResult.Binding> result) {
		JSONObject o = new JSONObject();
		
		if (result == null) return o;

		String qString[] = new String[] { "title", "description", "creator", "modified", "created" };

		for (String prop : qString) {
			QueryResult.Binding b = result.get(prop);
			if (b != null) {
				o.put(prop, b.getValue());
			}
		}

		return o;
	}
	
}
