/*
 * Stores upgrade progress as one RDF resource named Upgrade on the product definition storage
 * service. Each upgrade step is a blank node linked from the resource by upgradeStep and carries a
 * dcterms identifier, a status URI and optional started and completed dates. Readers rebuild
 * UpgradeStepInfo objects from these nodes and treat unknown steps as not started.
 * getBuiltInUpgradeResource fetches the resource and creates it on first use; saving any step also
 * strips the older upgraded literals.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.UpgradeStatus;
import com.ibm.relm.productdefapi.UpgradeStepInfo;
import com.ibm.relm.productdefapi.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.StatusLine;

public class UpgradeResource
	extends AbstractPdRdfResource
{

	private static final String BUILT_IN_RESOURCE_NAME = "Upgrade";
	/**
	 * Older format, with step names as plain literals on the resource itself; kept so
	 * clearOldUpgradeData can find and remove them.
	 */
	@Deprecated
	private static final Uri PD_EXT_UPGRADED		= new Qname("pd_ext", "upgraded");
	private static final Uri PD_EXT_UPGRADE_STEP	= new Qname("pd_ext", "upgradeStep");
	private static final Uri PD_EXT_UPGRADE_STATUS	= new Qname("pd_ext", "upgradeStatus");
	private static final Uri PD_EXT_STARTED			= new Qname("pd_ext", "started");
	private static final Uri PD_EXT_COMPLETED		= new Qname("pd_ext", "completed");

	UpgradeResource()
	{
		super(RdfConstants.PD_EXT_RDF_TYPE_UPGRADE, Uri.EMPTY, ModelFactory.createDefaultModel());
		// The RDF type is written as an explicit statement in the model as well as being passed to
		// the base constructor.
		addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_EXT_RDF_TYPE_UPGRADE);
	}

	void clearOldUpgradeData()
			throws ProductDefinitionException
	{
		for (String stepName : getObjectLiteralStrings(PD_EXT_UPGRADED))
		{
			// Each literal is removed together with its reification statements.
			ModelUtils.removeStatementForObjectPlainLiteralWithReification(getModel(), Uri.EMPTY, PD_EXT_UPGRADED, stepName);
		}
	}

	void resetAllStepInfosToNotStarted()
			throws ProductDefinitionException
	{
		for (Resource subject : getObjectResources(Uri.EMPTY, PD_EXT_UPGRADE_STEP, false))
		{
			// Status is replaced rather than added to, and both dates are dropped, so each step
			// reads back as NOT_STARTED with no dates.
			removeStatements(subject, PD_EXT_UPGRADE_STATUS.asProperty());
			addStatementForObjectUri(subject, PD_EXT_UPGRADE_STATUS, UpgradeStatus.NOT_STARTED.getValue());
			removeStatements(subject, PD_EXT_STARTED.asProperty());
			removeStatements(subject, PD_EXT_COMPLETED.asProperty());
		}
	}

	/**
	 * The result follows the order of stepIdentifiers, with one entry per identifier, duplicates
	 * included; steps missing from the model come back as NOT_STARTED with null dates.
	 */
	List<UpgradeStepInfo> getUpgradeStepInfos (List<String> stepIdentifiers)
			throws ProductDefinitionException
	{
		Map<String, UpgradeStepInfo> stepInfosMap = getUpgradeStepInfos();
		List<UpgradeStepInfo> stepInfos = new ArrayList<UpgradeStepInfo>(stepIdentifiers.size());
		for (String identifier : stepIdentifiers)
		{
			if (stepInfosMap.containsKey(identifier))
			{
				stepInfos.add(stepInfosMap.get(identifier));
			}
			else
			{
				stepInfos.add(new UpgradeStepInfo(identifier, UpgradeStatus.NOT_STARTED, null, null));
			}
		}
		return stepInfos;
	}

	void saveUpgradeStepInfo (UpgradeStepInfo stepInfo)
			throws ProductDefinitionException
	{
		// A step already stored has all its statements removed and rewritten, so the node holds
		// only the current values; a new step gets a fresh blank node linked from the resource.
		Resource subject = getSubjectForStepIdentifier(stepInfo.getIdentifier());
		if (subject == null)
		{
			subject = createBlankNode();
			addStatementForPredicateAndRdfNode(PD_EXT_UPGRADE_STEP, subject);
		}
		else
		{
			removeStatements(subject);
		}
		addStatementForObjectLiteral(subject, RdfConstants.DCTERMS_IDENTIFIER, stepInfo.getIdentifier());
		addStatementForObjectUri(subject, PD_EXT_UPGRADE_STATUS, stepInfo.getStatus().getValue());
		Date startedDate = stepInfo.getStartedDate();
		if (startedDate != null)
		{
			addStatementForObjectTypedLiteral(subject, PD_EXT_STARTED, startedDate);
		}
		Date completedDate = stepInfo.getCompletedDate();
		if (completedDate != null)
		{
			addStatementForObjectTypedLiteral(subject, PD_EXT_COMPLETED, completedDate);
		}
		// Every save also removes the deprecated upgraded literals, so they do not survive the
		// first save of any step.
		clearOldUpgradeData();
	}

	/**
	 * Linear scan of the step nodes; returns null when no node has this identifier.
	 */
	private	Resource getSubjectForStepIdentifier (String stepIdentifier)
			throws ProductDefinitionException
	{
		for (Resource subject : getObjectResources(Uri.EMPTY, PD_EXT_UPGRADE_STEP, false))
		{
			if (stepIdentifier.equals(getObjectLiteralString(subject, RdfConstants.DCTERMS_IDENTIFIER, true)))
			{
				return subject;
			}
		}
		return null;
	}

	private UpgradeStepInfo getUpgradeStepInfo (Resource subject)
			throws ProductDefinitionException
	{
		// Identifier and status are read as required values, the dates as optional ones.
		String stepIdentifier = getObjectLiteralString(subject, RdfConstants.DCTERMS_IDENTIFIER, true);
		UpgradeStatus stepStatus = UpgradeStatus.getUpgradeStatus(getObjectUri(subject, PD_EXT_UPGRADE_STATUS.asProperty(), true));
		Date dateStarted = getObjectDate(subject, PD_EXT_STARTED, false);
		Date dateCompleted = getObjectDate(subject, PD_EXT_COMPLETED, false);
		return new UpgradeStepInfo(stepIdentifier, stepStatus, dateStarted, dateCompleted);
	}

	private Map<String, UpgradeStepInfo> getUpgradeStepInfos()
			throws ProductDefinitionException
	{
		// If two nodes share an identifier, the one reached last replaces the earlier entry in the
		// map.
		Map<String, UpgradeStepInfo> stepInfoMap = new HashMap<String, UpgradeStepInfo>();
		for (Resource subject : getObjectResources(Uri.EMPTY, PD_EXT_UPGRADE_STEP, false))
		{
			UpgradeStepInfo stepInfo = getUpgradeStepInfo(subject);
			stepInfoMap.put(stepInfo.getIdentifier(), stepInfo);
		}
		return stepInfoMap;
	}

	UpgradeStepInfo getUpgradeStepInfo (String stepIdentifier)
			throws ProductDefinitionException
	{
		Resource subject = getSubjectForStepIdentifier(stepIdentifier);
		if (subject == null)
		{
			return new UpgradeStepInfo(stepIdentifier, UpgradeStatus.NOT_STARTED, null, null);
		}
		else
		{
			return getUpgradeStepInfo(subject);
		}
	}

	/**
	 * Read first, and create only on a 404 or when the error carries no status line. If the create
	 * fails with 409, or with no status line, the resource is read again, which covers a
	 * concurrent create. Any other status is rethrown.
	 */
	static UpgradeResource getBuiltInUpgradeResource()
			throws ProductDefinitionException
	{
		Uri upgradeResourceUri = getBuiltInUpgradeResourceUri();
		try
		{
			return ResourceUtils.getResource(upgradeResourceUri, UpgradeResource.class);
		}
		catch (ProductDefinitionException exception)
		{
			StatusLine statusLine = exception.getStatusLineForFirstInternalError();
			if (statusLine == null || statusLine.getStatusCode() == 404)
			{
				UpgradeResource upgradeResource = new UpgradeResource();
				upgradeResource.setResourceNameForCreate(BUILT_IN_RESOURCE_NAME);
				try
				{
					ResourceUtils.createResource(upgradeResource);
					return upgradeResource;
				}
				catch (ProductDefinitionException exception1)
				{
					StatusLine statusLine1 = exception1.getStatusLineForFirstInternalError();
					if (statusLine1 == null || statusLine1.getStatusCode() == 409)
					{
						return ResourceUtils.getResource(upgradeResourceUri, UpgradeResource.class);
					}
					else
					{
						throw exception1;
					}
				}
			}
			else
			{
				throw exception;
			}
		}
	}

	public static Uri getBuiltInUpgradeResourceUri()
			throws ProductDefinitionException
	{
		return ProductDefinitionUtils.getPdStorageService().getFrontsideResourceUri(BUILT_IN_RESOURCE_NAME);
	}

	public static void deleteBuiltInUpgradeResource()
			throws ProductDefinitionException
	{
		// After deletion, the next getBuiltInUpgradeResource call will create the resource again
		// if the read returns 404.
		DeleteResourceRequest delete = new DeleteResourceRequest(getBuiltInUpgradeResourceUri(), null);
		ProductDefinitionUtils.executeResourceRequest(delete);
	}

}
