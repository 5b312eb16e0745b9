/*
 * Converts between URLs and JPIs in bulk through the JPI mapping service, keeping input order in a
 * list sized to the input.
 */
package com.ibm.relm.frontservice.util;

import com.ibm.relm.frontservice.internal.JFSUtil;
import com.ibm.relm.util.New;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.util.Collection;
import java.util.List;

public class Jpis {
	public static List<String> fromUrls(Collection<? extends String> urls) {
		IJPIMappingService mappingService = JFSUtil.getJpiMappingService();
		List<String> jpis = New.arrayList(urls.size());
		for (String url : urls) {
			try {
				jpis.add(mappingService.urlToJpi(url));
			}
			catch (TeamRepositoryException e) {
				// The first failing value aborts the whole conversion; results already mapped are
				// discarded, and the message names the offending URL.
				throw new RuntimeException("Failed to JPI map the URL: " + url, e);
			}
		}
		return jpis;
	}
	
	public static List<String> toUrls(Collection<? extends String> jpis) {
		IJPIMappingService mappingService = JFSUtil.getJpiMappingService();
		List<String> urls = New.arrayList(jpis.size());
		for (String jpi : jpis) {
			try {
				urls.add(mappingService.jpiToUrl(jpi));
			}
			catch (TeamRepositoryException e) {
				// Same all-or-nothing rule as fromUrls, naming the JPI that failed.
				throw new RuntimeException("Failed to map the JPI: " + jpi, e);
			}
		}
		return urls;
	}
}
