/*
 * Listens to resource requests and, after a create request answers 201 Created, loads the new VVC
 * mapping and its point and writes one debug message describing the concept, the version, the
 * point, and every dimension/value assignment on that point. Nothing happens before requests. All
 * extra resource fetches happen only when the logger is enabled at debug or a finer level.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Look for any mappings that are being created through the API, and provide debug
 * logging for them.
 */
class MappingCreationLogger implements IResourceServiceListener {

	private static final Logger logger= Logger.getLogger(
			MappingCreationLogger.class);

	@Override
	public void beforeRequest(AbstractResourceRequest request)
			throws ProductDefinitionException {
	}

	@Override
	public void afterRequest(AbstractResourceRequest request)
			throws ProductDefinitionException {
		// The level check keeps the resource fetches below from running when the message would not
		// be logged.
		if (request instanceof CreateResourceRequest &&
				(logger.isDebugEnabled() || logger.isTraceEnabled() || logger.isEnabledFor(Level.ALL))) {
			try {
				if (request.hasResponse() &&
						request.getResponseStatusCode() == HttpStatus.SC_CREATED) {
					Uri uri= request.getResource().getFrontsideUri();
					logMappingCreation(uri);
				}
			} catch (ProductDefinitionException e) {
				e.log();
			}
		}
	}

	private void logMappingCreation(Uri mappingUri)
			throws ProductDefinitionException {
		StringBuilder message= new StringBuilder();
		// The mapping is fetched again by its URI, so the message shows the stored state rather
		// than what was sent.
		VvcMappingResource mapping= ResourceUtils.getResource(mappingUri,
				VvcMappingResource.class);
		message.append(MessageFormat.format(
				"VVC mapping created at {0}\n"
					+ "    for the concept at {1}\n"
					+ "    mapping to the version at {2}\n"
					+ "    using the point at {3}\n",
				mapping.getFrontsideUri(),
				mapping.getConcept(),
				mapping.getVersion(),
				mapping.getPoint()
				));
		VvcPointResource point= ResourceUtils.getResource(
				mapping.getPoint(),
				VvcPointResource.class);
		message.append("    The point has the following dimensions and values:\n");
		// Adds one line per assignment, e.g. `"OS" at <dimUri>="Linux" at <valueUri>`.
		for (Map.Entry<Uri, ?> assignment : point.getDimensionEnumerationValues().entrySet()) {
			message.append("        ");
			Uri dimensionUri= assignment.getKey();
			// The time-order dimension is matched by URI and printed as a fixed label, with no
			// title lookup.
			if (dimensionUri.equals(RdfConstants.VVC_TIME_ORDER)) {
				message.append("vvc:timeOrder");
			} else {
				VvcDimensionResource dimension= ResourceUtils.getResource(
						dimensionUri,
						VvcDimensionResource.class);
				message.append('"').append(dimension.getTitle()).append("\" at ")
					.append(dimensionUri);
			}
			message.append('=');
			Object value= assignment.getValue();
			// Uri values are enumeration values, which are resolved for their titles; any other
			// value is printed with toString.
			if (value instanceof Uri) {
				VvcEnumerationValueResource enumValue= ResourceUtils.getResource(
						(Uri) value,
						VvcEnumerationValueResource.class);
				message.append('"').append(enumValue.getTitle()).append("\" at ")
					.append(value);
			} else {
				// Should only get here for vvc:timeOrder
				message.append(value.toString());
			}
			message.append('\n');
		}
		// Always written at debug, though the gate above also passes when only trace or ALL is
		// enabled.
		logger.debug(message.toString());
	}
}
