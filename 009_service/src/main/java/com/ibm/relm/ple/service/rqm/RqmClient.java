/*
 * Queries a QM friend server over HTTP as the functional user and returns identifiers or URIs.
 * findTestPlansInState reads an Atom feed page by page through TestPlanAtomParser. The two state
 * methods load RDF into a Jena model and look resources up by dc:identifier or by the stateGroup
 * property. Every request goes through httpGetAsFunctionalUser, which hands back the entity only
 * on status 200, and each caller consumes that entity in a finally block.
 */
package com.ibm.relm.ple.service.rqm;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.vocabulary.DC;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

public class RqmClient {

	public static List<String> findTestPlansInState(String friendServerUrl, final String inState)
			throws TeamRepositoryException, OAuthInvalidTokenForServerException {
		assert ! friendServerUrl.endsWith("/");
		// Single quotes are removed so the value cannot close the quoted state='%s' predicate; for
		// example "a'b" becomes "ab".
		final String inStateEscaped = inState.replace("'", "");
		final String query = String
				.format("/service/com.ibm.rqm.integration.service.IIntegrationService/resources/testplan?fields=feed/entry/content/testplan[state='%s']/identifier&oslclinks=true", inStateEscaped);
		String getUrl = friendServerUrl + query;
		List<String> baselinedTestPlanUris = New.arrayList();
		try {
			// The loop runs at least once and continues only while the parser found a rel="next"
			// link, whose href is fetched exactly as given.
			do {
				HttpEntity entity = httpGetAsFunctionalUser(getUrl);
				try {
					InputStream input = entity.getContent();
					FeedResults results = new TestPlanAtomParser(input).parseUris();
					baselinedTestPlanUris.addAll(results.uris);
					getUrl = results.nextPageUrl; // Advance to next page
				} finally {
					// The entity is consumed in finally so the connection is released even when
					// parsing throws.
					EntityUtils.consume(entity);
				}
			} while (getUrl != null);
		} catch (XMLStreamException e) {
			// XML and I/O failures surface as TeamServiceException, while
			// OAuthInvalidTokenForServerException passes through unwrapped.
			throw new TeamServiceException(e.getMessage(), e);
		} catch (IOException e) {
			throw new TeamServiceException(e.getMessage(), e);
		}
		return baselinedTestPlanUris;
	}

	private static Model httpGetModelAsFunctionalUser(final String getUrl) throws TeamServiceException {
		try {
			HttpEntity response = httpGetAsFunctionalUser(getUrl);
			try {
				Model model = ModelFactory.createDefaultModel();
				// A null base URI is passed, and the Jena single-stream read parses RDF/XML.
				model.read(response.getContent(), null);
				return model;
			} finally {
				EntityUtils.consume(response);
			}
		} catch (IOException e) {
			throw new TeamServiceException(e.getMessage(), e);
		}
	}

	public static List<String> getStateGroupUrisForId(String friendServerUrl, final String stateGroupId)
			throws TeamServiceException, OAuthInvalidTokenForServerException {
		assert ! friendServerUrl.endsWith("/");
		String getUrl = friendServerUrl + "/service/com.ibm.rqm.integration.service.IIntegrationService/process-info/workflowstategroup";
		Model model = httpGetModelAsFunctionalUser(getUrl);
		List<String> stateGroups = New.arrayList();
		// Every resource whose dc:identifier literal equals stateGroupId is matched, so the list
		// may hold several URIs or none.
		ResIterator stateGroupIt = model.listResourcesWithProperty(DC.identifier, stateGroupId);
		while (stateGroupIt.hasNext()) {
			try {
				Resource stateGroup = stateGroupIt.next();
				String uri = stateGroup.getURI();
				stateGroups.add(uri);
			} catch (JenaException e) {
				e.printStackTrace();
			}
		}
		return stateGroups;
	}

	public static Set<String> getStateIdsInStateGroups(String friendServerUrl, List<String> stateGroupUris)
			throws TeamServiceException, OAuthInvalidTokenForServerException {
		assert ! friendServerUrl.endsWith("/");
		String getUrl = friendServerUrl + "/service/com.ibm.rqm.integration.service.IIntegrationService/process-info/workflowstate";
		Model model = httpGetModelAsFunctionalUser(getUrl);
		// States point to their group through the stateGroup property in the QM process namespace.
		Property category = model.createProperty(QM_PROCESS_NS, "stateGroup");
		Set<String> stateIds = New.hashSet();
		for (String stateGroupUri : stateGroupUris) {
			// createResource(uri) only builds a node to match against and adds no statements to
			// the model.
			Resource groupResource = model.createResource(stateGroupUri);
			ResIterator stateIt = model.listResourcesWithProperty(category, groupResource);
			while (stateIt.hasNext()) {
				try {
					Resource state = stateIt.next();
					// getRequiredProperty throws a JenaException when a state lacks dc:identifier,
					// and that state is then skipped; the set removes ids repeated across groups.
					String identifier = state.getRequiredProperty(DC.identifier).getString();
					stateIds.add(identifier);
				} catch (JenaException e) {
					e.printStackTrace();
				}
			}
		}
		return stateIds;
	}

	private static final String QM_PROCESS_NS = "http://jazz.net/xmlns/prod/jazz/rqm/process/1.0/";

	/**
	 *
	 * @param url The URL to GET
	 * @return The entity, must be consumed or execution context cancelled.
	 *
	 * @throws TeamServiceException If the URL came back with an HTTP status
	 *             code other than 200 (ok)
	 */
	static HttpEntity httpGetAsFunctionalUser(String url)
			throws TeamServiceException, OAuthInvalidTokenForServerException {
		try {
			HttpGet get = new HttpGet(url);
			BasicHttpResponse response = FriendRequest.executeAsFunctionalUser(get);
			// The entity is consumed in finally only if it is not being returned, so the caller
			// owns it only on success.
			boolean succeeded = false;
			try {
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Only 200 counts as success; any other code, including other 2xx codes, becomes a
				// TeamServiceException carrying the status.
				if (statusCode != 200) {
					String reason = statusLine.getReasonPhrase();
					// Throw an Team Service exception, upper layers know how to deal with these
					throw new TeamServiceException(reason, statusCode);
				}
				succeeded = true;
				return response.getEntity();
			} finally {
				if (! succeeded) {
					EntityUtils.consume(response.getEntity());
				}
			}
		} catch (OAuthInvalidOrExpiredTokenException e) {
			String server = TestPlanUtil.serverForTestPlan(url);
			throw new OAuthInvalidTokenForServerException(server, e);
		} catch (IOException e) {
			throw new TeamServiceException(e.getMessage(), e);
		}
	}
}
