// Stand-in helper of the impact analysis services: stores the files of one content package folder as resources of an impact storage area.
package com.ibm.xtools.impactanalysis.impact.config;

import com.ibm.xtools.impactanalysis.hostintegration.HostServices;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPostRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpRequest;

public class ContentPackageDeployer {

	/**
	 * Posts each RDF file of the folder {@code <contentPackageDirectory>/<storageAreaName>} as the requesting user,
	 * named by its file name without extension, to the storage area of that name.
	 *
	 * @return file name to the URI of the created resource, in file name order; empty when the folder is absent
	 */
	public static Map<String, String> deploy(HttpRequest request, File contentPackageDirectory, String storageAreaName,
			String projectAreaUuid) throws IOException {
		Map<String, String> created = new LinkedHashMap<String, String>();
		File[] files = new File(contentPackageDirectory, storageAreaName).listFiles(
				(directory, name) -> name.endsWith(".rdf") || name.endsWith(".xml")); //$NON-NLS-1$ //$NON-NLS-2$
		if (files == null) {
			return created;
		}
		Arrays.sort(files);
		String storageAreaUrl = HostServices.getHostConfig().getStorageServiceUrl() + '/'
				+ HostServices.getHostStorageAreaManager().getStorageAreaId(storageAreaName);
		IBasicJfsClient client = JfsBasicClient.create(request);
		for (File file : files) {
			String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
			JfsPostRequest post = new JfsPostRequest(storageAreaUrl, name);
			post.setRequestBody(new String(Files.readAllBytes(file.toPath()), "UTF-8"), "application/rdf+xml", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			post.addHeader("Content-Type", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
			if (projectAreaUuid != null) {
				post.addHeader("X-jazz-project-id", projectAreaUuid); //$NON-NLS-1$
			}
			JfsResponse response = null;
			try {
				response = client.execute(post);
				created.put(file.getName(), response.getLocation());
			} catch (JfsException e) {
				throw new IOException("Cannot store " + file + " in " + storageAreaUrl, e); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				client.releaseResponse(response);
			}
		}
		return created;
	}
}
