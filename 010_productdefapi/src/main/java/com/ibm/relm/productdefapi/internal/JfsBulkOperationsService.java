package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPart;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPartBody;
import com.ibm.team.jfs.app.http.entity.multipart.MultiRequestEntity;
import com.ibm.team.jfs.app.http.entity.multipart.MultiResponseEntityParser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

/**
 * Executes a group of resource requests with one POST to the JFS bulk operations service. Every
 * request becomes one part of a multipart request entity; the parts of the multipart response
 * answer the requests in the same order and are handed to them as their own responses.
 */
class JfsBulkOperationsService implements IBulkOperationsService {

	private final String bulkOperationsServiceUrl;


	JfsBulkOperationsService(String bulkOperationsServiceUrl) {
		this.bulkOperationsServiceUrl = bulkOperationsServiceUrl;
	}


	@Override
	public String getServiceName() {
		return "JFS bulk operations";
	}


	@Override
	public void executeRequestsUsingBulkOperationsService(Collection<? extends AbstractResourceRequest> requests)
			throws ProductDefinitionException {
		List<AbstractResourceRequest> requestList = new ArrayList<AbstractResourceRequest>(requests);
		if (requestList.isEmpty()) {
			return;
		}

		MultiRequestEntity bulkEntity = new MultiRequestEntity(Charset.forName("UTF-8"), "batch"); //$NON-NLS-1$
		for (AbstractResourceRequest request : requestList) {
			bulkEntity.addPart(new HttpRequestPart(new HttpRequestPartBody(request.getHttpRequest())));
		}
		HttpPost bulkPost = new HttpPost(bulkOperationsServiceUrl);
		bulkPost.setEntity(bulkEntity);

		ApiServiceUsageEntry usageEntry = ProductDefinitionUtils.getApiMonitor().getUsageEntry(getServiceName());
		usageEntry.setServiceRequest(bulkPost);
		List<PdError> errors = new ArrayList<PdError>();
		HttpResponse response = null;
		try {
			usageEntry.start();
			response = ProductDefinitionUtils.executeJfsRequest(bulkPost);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK || !MultiResponseEntityParser.isResponseMultipart(response)) {
				errors.add(new PdError(ErrorDefinition.JTS_REQUEST_FAILED));
				errors.add(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "bulk operations request failed", bulkPost, response)); //$NON-NLS-1$
			}
			else {
				// Each part is processed before the next one is read, because a part's entity is
				// only readable while the parser stands on it.
				MultiResponseEntityParser parser = new MultiResponseEntityParser(response);
				int index = 0;
				while (parser.hasNext() && index < requestList.size()) {
					HttpResponse partResponse = parser.next().getResponse();
					requestList.get(index).setHttpResponse(partResponse, errors);
					index++;
				}
				if (index < requestList.size()) {
					errors.add(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "bulk operations response has " + index //$NON-NLS-1$
							+ " parts for " + requestList.size() + " requests", bulkPost, response)); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		catch (HttpException e) {
			throw new ProductDefinitionInternalException(e);
		}
		catch (IOException e) {
			requestList.get(0).getResourceService().handleIOException(e);
		}
		finally {
			ProductDefinitionUtils.consumeEntity(response);
			usageEntry.end(response);
		}

		if (!errors.isEmpty()) {
			// As for single requests, the first error decides the exception type.
			if (errors.get(0).getErrorDefinition().isForUserException()) {
				throw new ProductDefinitionUserException(errors);
			}
			throw new ProductDefinitionInternalException(errors);
		}
	}

}
