package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ExportModelWithStatistics;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.ProgressListener;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.exportimport.Product;
import com.ibm.relm.productdefapi.exportimport.ProductCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the RDF export model for the products in a configuration version.
 */
final class ExportUtils
{
	private ExportUtils() throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException("Do not instantiate");
	}

	/**
	 * Export all the ItemVersion in this ConfigurationVersion.
	 *
	 * @param partContext
	 *            Context to use, may not be {@code null}
	 * @return the export model together with the number of products exported
	 * @throws ProductDefinitionException
	 *             on any internal error, or if the configuration version contains no products to export
	 */
	static ExportModelWithStatistics getExportModelForConfigurationVersion(OptionalPartContext partContext,
		ProgressListener progressListener) throws ProductDefinitionException
	{
		// A null context is rejected before any tree or cache work starts.
		if (partContext == null)
			throw new NullPointerException("null partContext");

		//Get all the ItemVersions in the ConfigVersion
		//Get ConfigVersionResource to find the baseline name
		ResourceCache resourceCache = new ResourceCache();
		// A depth of Integer.MAX_VALUE fetches the whole tree. The same cache is then used to find
		// the configuration version, ensure GUIDs and build the products.
		PdTreeNode rootTreeNode = ConfigurationVersionUtils.getTree(partContext, Integer.MAX_VALUE, null,
				resourceCache);
		InternalConfigurationVersionResource configurationVersionResource = resourceCache
				.getConfigurationVersionResource(partContext.getConfigurationVersionUri());

		Set<PdTreeNode> alreadyProcessedTreeNodes = new HashSet<PdTreeNode>();
		Set<InternalItemVersionResource> itemVersionsToExport = new HashSet<InternalItemVersionResource>();
		List<PdTreeNode> treeNodesToProcess = new ArrayList<PdTreeNode>();
		PdTreeNode treeNode = rootTreeNode;
		// The root is exported only if it is itself an item version, but its children are always
		// queued.
		if (treeNode.getMember() instanceof ItemVersionResource)
			treeNodesToProcess.add(treeNode);
		treeNodesToProcess.addAll(treeNode.getChildren());

		while(!treeNodesToProcess.isEmpty())
		{
			// This is a breadth-first walk. Below the root, children are queued only under
			// item-version nodes, so subtrees beneath any other kind of node are not exported.
			treeNode = treeNodesToProcess.remove(0);
			alreadyProcessedTreeNodes.add(treeNode);
			AbstractVersionedResource member = treeNode.getMember();
			if (member instanceof ItemVersionResource)
			{
				InternalItemVersionResource itemVersionResource = (InternalItemVersionResource) member;
				itemVersionsToExport.add(itemVersionResource);
				for(PdTreeNode child : treeNode.getChildren())
				{
					// The processed set stops revisits. A node queued twice before it is processed
					// still collapses to one entry, because itemVersionsToExport is a set.
					if (!alreadyProcessedTreeNodes.contains(child))
						treeNodesToProcess.add(child);
				}
			}
		}

		// An export with no products is a user error that names the configuration's title.
		if (itemVersionsToExport.isEmpty())
		{
			throw new ProductDefinitionUserException(new PdError(
				ErrorDefinition.CONFIGURATION_TO_EXPORT_HAS_NO_PRODUCTS,
				configurationVersionResource.getTitleString()));
		}

		final String baselineName = configurationVersionResource.getBaselineName();
		Map<Uri, PartBinding> partBindings = configurationVersionResource.getBindings();

		// Iterate through the ItemVersionResources and update Product objects
		long numberOfProductsExported = 0;

		ProgressReporter progressReporter = new ProgressReporter(progressListener);
		progressReporter.reportProgress(5);
		// Every cached resource gets a GUID before any Product is built from it.
		ResourceUtils.ensureResourcesHaveGuids(resourceCache.getUris(AbstractPdRdfResource.class), resourceCache);
		ProductCollection productCollection = new ProductCollection();
		// Progress goes to 5% first, then 10% to 100% is shared across products; with 4 products
		// each one adds 22.5%.
		progressReporter.setPercentageBoundsForObjects(10, 100);
		progressReporter.setNumberOfObjectsToBeProcessed(itemVersionsToExport.size());
		for(InternalItemVersionResource itemVersionResource : itemVersionsToExport)
		{
			Product product = new Product();
			product.updateFromItemVersion(itemVersionResource.getFrontsideUri(),
				resourceCache, partBindings);

			// The snapshot name is set only when the configuration version has a baseline name.
			if (baselineName != null)
				product.setSnapshotName(baselineName);
			productCollection.addProduct(product);
			++numberOfProductsExported;
			progressReporter.reportProgressForProcessedObjects(numberOfProductsExported);
		}

		ExportModelWithStatisticsImpl exportModelWithStatistics = new ExportModelWithStatisticsImpl(
			productCollection.getModel(false), numberOfProductsExported);
		exportModelWithStatistics.log();
		progressReporter.reportProgress(100);
		return exportModelWithStatistics;
	}

	/**
	 * Writes the full trees with the given roots into a zip file: one RDF/XML entry per tree,
	 * holding the export model of that tree with absolute URIs. The roots are item versions, each
	 * exported with its tree in a configuration version that binds it.
	 *
	 * @param rootUris the URIs of the item versions at the roots of the trees to export
	 * @param overwrite whether an existing file is overwritten
	 * @param zipFileName the path of the zip file to write
	 * @param progressListener receives the progress of each tree
	 * @return the number of products exported
	 * @throws ProductDefinitionException if a tree cannot be exported
	 * @throws IOException if the file exists and may not be overwritten, or cannot be written
	 */
	static long exportTreesToZipFile(List<Uri> rootUris, boolean overwrite, String zipFileName,
		ProgressListener progressListener) throws ProductDefinitionException, IOException
	{
		File zipFile = new File(zipFileName);
		if (!overwrite && zipFile.exists())
			throw new IOException("The file " + zipFileName + " already exists.");

		long numberOfProductsExported = 0;
		ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(zipFile));
		try
		{
			int treeNumber = 0;
			for (Uri rootUri : rootUris)
			{
				InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) ResourceUtils.getResource(QueryUtils
					.queryConfigurationVersionsWithBindingToVersionedMember(rootUri).iterator().next(), ConfigurationVersionResource.class);
				Uri partUri = configurationVersion.getResourcePathsForVersionUri(rootUri).get(0).getUpwardsResourcePathEntries().get(0).getPartUri();
				ExportModelWithStatistics export = getExportModelForConfigurationVersion(
					new OptionalPartContext(configurationVersion.getFrontsideUri(), partUri), progressListener);
				Model model = ModelUtils.convertModelToAbsoluteUris(export.getModel(), rootUri);
				zipStream.putNextEntry(new ZipEntry("tree_" + (++treeNumber) + ".rdf"));
				model.write(zipStream, "RDF/XML");
				zipStream.closeEntry();
				numberOfProductsExported += export.getNumberOfProductsExported();
			}
		}
		finally
		{
			zipStream.close();
		}
		return numberOfProductsExported;
	}

	private static class ExportModelWithStatisticsImpl implements ExportModelWithStatistics
	{
		private final Model model;
		private long numberOfProductsExported = 0;

		ExportModelWithStatisticsImpl(Model model, long numberOfProductsExported)
		{
			this.model = model;
			this.numberOfProductsExported = numberOfProductsExported;
		}

		@Override
		public Model getModel()
		{
			return this.model;
		}

		@Override
		public long getNumberOfProductsExported()
		{
			return this.numberOfProductsExported;
		}

		void log()
		{
			// Logs the product count through the EXPORTED_PRODUCTS message.
			new PdError(ErrorDefinition.EXPORTED_PRODUCTS, Arrays.asList(this.numberOfProductsExported)).log();
		}
	}

}
