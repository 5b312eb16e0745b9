package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mock implementation of the VVC dimension and value functions.
 *
 */
public class MockVvcApiImpl implements VvcApi
{
	/**
	 * True only when the system property is "true", ignoring case; an absent property leaves debug
	 * output off.
	 */
	private static final boolean DEBUG = Boolean
			.valueOf(System.getProperty("mockVvcDebugEnabled")); //$NON-NLS-1$

	/**
	 * Entries here take precedence over mapping lookups in getVersionForConceptAndVvcConfiguration
	 * until cleared.
	 */
	private final Map<ConceptAndConfiguration, Uri> versionUriForConceptAndConfiguration = new HashMap<ConceptAndConfiguration, Uri>();

	@Override
	public Set<Uri> getHighestOrderDimensionUris(Uri configurationSpaceUri)
			throws ProductDefinitionException
	{
		Set<Uri> dimensionUris = new HashSet<Uri>();

		Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put("configurationSpace", configurationSpaceUri); //$NON-NLS-1$
		queryArguments.put("dimension", new SparqlVariable("dimension")); //$NON-NLS-1$ //$NON-NLS-2$

		List<QueryResult> queryResults = ProductDefinitionUtils
				.executeSparqlSelectQuery(
						SparqlQuery.MOCK_VVC_HIGHEST_ORDERED_DIMENSION_FOR_CONFIGURATION_SPACE, queryArguments);
		
		for (QueryResult queryResult : queryResults)
		{
			QueryResult.Binding binding = queryResult.getBindings().get(
					"dimension"); //$NON-NLS-1$
			dimensionUris.add(new Uri(binding.getValue()));
		}

		return dimensionUris;
	}

	@Override
	public Set<Uri> getEnumerationValuesForDimension(Uri dimensionUri)
			throws ProductDefinitionException
	{
		Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put("dimension", dimensionUri); //$NON-NLS-1$
		queryArguments.put("enumerationValue", new SparqlVariable( //$NON-NLS-1$
				"enumerationValue")); //$NON-NLS-1$

		List<QueryResult> queryResults = ProductDefinitionUtils
				.executeSparqlSelectQuery(
						SparqlQuery.MOCK_VVC_ENUMERATION_VALUES_FOR_DIMENSION,
						queryArguments);
		Set<Uri> enumerationValuesForDimension = new HashSet<Uri>();
		
		for (QueryResult queryResult : queryResults)
		{
			Map<String, QueryResult.Binding> bindings = queryResult
					.getBindings();
			
			QueryResult.Binding enumerationValueBinding = bindings
					.get("enumerationValue"); //$NON-NLS-1$
			
			// Result rows without an enumerationValue binding are ignored. Duplicate values
			// collapse in the set.
			if (enumerationValueBinding != null)
			{
				Uri enumerationValue = new Uri(
						enumerationValueBinding.getValue());
				enumerationValuesForDimension.add(enumerationValue);
			}
		}

		return enumerationValuesForDimension;
	}

	@Override
	public Uri getVersionForConceptAndVvcConfiguration(Uri conceptUri,
			Uri vvcConfigurationUri, Collection<Uri> knownVersionUris)
			throws ProductDefinitionException
	{
		/*
		 * Look for a version set in the local map.
		 */
		ConceptAndConfiguration key = new ConceptAndConfiguration(
				conceptUri, vvcConfigurationUri);
		
		// containsKey is used instead of a null check on get, so a null version stored through
		// setVersionForConceptAndConfiguration is returned as-is and the mapping search is not
		// run.
		if (this.versionUriForConceptAndConfiguration.containsKey(key))
		{
			return this.versionUriForConceptAndConfiguration.get(key);
		}
		
		/*
		 * Not found locally.
		 */
		VvcConfigurationResource vvcConfiguration = ResourceUtils.getResource(
				vvcConfigurationUri, VvcConfigurationResource.class);
		VvcPointResource configurationPoint = ResourceUtils.getResource(
				vvcConfiguration.getPoint(), VvcPointResource.class);
		
		if (DEBUG)
		{
			System.out
					.println("\n-------------------- Mock VVC configuration function debug --------------------"); //$NON-NLS-1$
			System.out
					.println("VVC configuration at " + vvcConfigurationUri); //$NON-NLS-1$
			System.out.print(indent(getPointDebugInfo(configurationPoint), 4));
		}

		List<Uri> orderedDimensionUris = getOrderedDimensionUris();
		Map<VvcPointResource, Uri> versionForMappingPoint = new HashMap<VvcPointResource, Uri>();
		
		Set<Uri> mappingUris = queryMappingsForConcept(conceptUri);
		ResourceCache resourceCache = new ResourceCache();
		ResourceUtils.getResources(mappingUris, VvcMappingResource.class,
				resourceCache);
		
		Set<Uri> pointUrisForSkipMappings = new HashSet<Uri>();
		if (DEBUG)
		{
			System.out.println("\nProcessing mappings...");//$NON-NLS-1$
		}

		/*
		 * Find the mapping points compatible with the configuration point.
		 */
		for (Uri mappingUri : mappingUris)
		{
			VvcMappingResource mapping = resourceCache.getResource(
					mappingUri, VvcMappingResource.class);
			
			if (DEBUG)
			{
				System.out.print(getMappingDebugInfo(mapping));
			}

			// Skip-mapping points still go through the compatibility check below. Only compatible
			// ones enter the ordering, where they act purely as markers.
			if (mapping.isSkipMapping())
			{
				pointUrisForSkipMappings.add(mapping.getPoint());
			}

			VvcPointResource mappingPoint = resourceCache
					.getResourceAndCache(mapping.getPoint(),
							VvcPointResource.class);

			/*
			 * A mapping point is compatible with the configuration point if
			 * every dimension it specifies is also in the configuration point
			 * AND the values for these dimensions are no greater (in terms of
			 * dimension value ordering) for the mapping point than the
			 * configuration point. The mapping point does not need to cover
			 * all dimensions in the configuration point.
			 */
			if (pointIsCompatible(configurationPoint, mappingPoint))
			{
				versionForMappingPoint.put(mappingPoint, mapping.getVersion());

				if (DEBUG)
				{
					System.out.println("Mapping point is compatible"); //$NON-NLS-1$
				}
			} else
			{
				if (DEBUG)
				{
					System.out.println("Mapping point is incompatible"); //$NON-NLS-1$
				}
			}
		}

		// Covers both a concept with no mappings and one whose mappings are all incompatible.
		if (versionForMappingPoint.isEmpty())
		{
			// No compatible mapping points
			return null;
		}
		
		/*
		 * Order the compatible points.
		 */
		List<VvcPointResource> orderedPoints = new ArrayList<VvcPointResource>(
				versionForMappingPoint.keySet());
		PointComparator pointComparator = new PointComparator(
				orderedDimensionUris);
		// Ascending sort, so the highest point ends up last.
		Collections.sort(orderedPoints, pointComparator);

		if (DEBUG)
		{
			System.out.println("\nOrdered points:"); //$NON-NLS-1$
			
			for (VvcPointResource point : orderedPoints)
			{
				System.out.print(getPointDebugInfo(point));
			}
		}

		/*
		 * Now choose the highest point that is compatible with the
		 * configuration point but not eliminated by a skip mapping.
		 */
		VvcPointResource lastPointForSkipMapping = null;
		
		// Points are sorted ascending, so walking from the end visits the highest first. A
		// skip-mapping point is never returned; it only marks the next lower non-skip point for
		// elimination when that point has the same dimensions and values apart from time order.
		// The marker is cleared after one elimination, and a non-matching point is returned
		// straight away.
		for (int index = orderedPoints.size() - 1; index >= 0; index--)
		{
			VvcPointResource point = orderedPoints.get(index);
			if (pointUrisForSkipMappings.contains(point.getFrontsideUri()))
			{
				lastPointForSkipMapping = (VvcPointResource) resourceCache.getResource(point
						.getFrontsideUri());
			} else
			{
				// Example: sorted [P1, S, P2] with S a skip point sharing P2's values. S is
				// remembered, P2 is skipped and the marker cleared, and P1's version is returned.
				boolean skipThisPoint = lastPointForSkipMapping != null
						&& pointsHaveSameDimensionsAndValuesExcludingTimeOrder(
								lastPointForSkipMapping, point);

				if (skipThisPoint)
				{
					lastPointForSkipMapping = null;
				} else
				{
					// Found highest compatible point
					return versionForMappingPoint.get(point);
				}
			}
		}

		// No compatible mapping points
		return null;
	}

	/**
	 * Time order is ignored here, so a skip point and a mapping point that differ only in time
	 * order count as the same position.
	 */
	private boolean pointsHaveSameDimensionsAndValuesExcludingTimeOrder(
			VvcPointResource point1, VvcPointResource point2)
	{
		Map<Uri, Object> dimensionsAndValues1 = point1
				.getDimensionEnumerationValues();
		dimensionsAndValues1.remove(RdfConstants.VVC_TIME_ORDER);

		Map<Uri, Object> dimensionsAndValues2 = point2
				.getDimensionEnumerationValues();
		dimensionsAndValues2.remove(RdfConstants.VVC_TIME_ORDER);

		return dimensionsAndValues1.equals(dimensionsAndValues2);
	}

	/**
	 * Builds the dimension list from highest to lowest by following oneGreaterThan, stopping after
	 * time order or when the chain ends. Example: highest A, A→B, B→time order gives [A, B, time
	 * order]. If there is no highest dimension, the list holds a single null.
	 */
	List<Uri> getOrderedDimensionUris() throws ProductDefinitionException
	{
		List<Uri> orderedDimensionUris = new ArrayList<Uri>();

		Uri dimensionUri = VvcAdminUtils.getHighestOrderedDimensionUri();
		orderedDimensionUris.add(dimensionUri);
		
		while (dimensionUri != null
				&& !dimensionUri.equals(RdfConstants.VVC_TIME_ORDER))
		{
			VvcDimensionResource dimension = ResourceUtils.getResource(
					dimensionUri, VvcDimensionResource.class);
			dimensionUri = dimension.getOneGreaterThan();
			
			if (dimensionUri != null)
			{
				orderedDimensionUris.add(dimensionUri);
			}
		}

		return orderedDimensionUris;
	}

	/**
	 * Extra dimensions in the configuration point are allowed, but any non-time dimension of the
	 * mapping that is missing from the configuration makes it incompatible. Example: configuration
	 * {OS=Linux, Tier=Gold} accepts mapping {Tier=Silver} when Gold is above Silver, and rejects
	 * {Region=EU}.
	 */
	boolean pointIsCompatible(VvcPointResource configurationPoint,
			VvcPointResource mappingPoint) throws ProductDefinitionException
	{
		Map<Uri, Object> configurationDimensionsAndValues = configurationPoint
				.getDimensionEnumerationValues();
		Map<Uri, Object> mappingDimensionsAndValues = mappingPoint
				.getDimensionEnumerationValues();

		// The mapping time order must not be later than the configuration
		// time order.
		BigInteger configurationTimeOrder = null;
		if (configurationDimensionsAndValues
				.containsKey(RdfConstants.VVC_TIME_ORDER))
		{
			configurationTimeOrder = (BigInteger) configurationDimensionsAndValues
					.get(RdfConstants.VVC_TIME_ORDER);

			// Time order is compared only when both points have it. A mapping without time order
			// passes this check.
			if (mappingDimensionsAndValues
					.containsKey(RdfConstants.VVC_TIME_ORDER))
			{
				BigInteger mappingTimeOrder = (BigInteger) mappingDimensionsAndValues
						.get(RdfConstants.VVC_TIME_ORDER);

				if (mappingTimeOrder.compareTo(configurationTimeOrder) > 0)
				{
					return false;
				}
			}
		}

		for (Map.Entry<Uri, Object> entry : mappingDimensionsAndValues
				.entrySet())
		{
			Uri mappingDimensionUri = entry.getKey();

			if (!mappingDimensionUri.equals(RdfConstants.VVC_TIME_ORDER))
			{
				if (configurationDimensionsAndValues
						.containsKey(mappingDimensionUri))
				{
					Uri mappingDimensionValueUri = (Uri) entry.getValue();
					Uri configurationDimensionValueUri = (Uri) configurationDimensionsAndValues
							.get(mappingDimensionUri);

					if (!isDimensionValueCompatible(mappingDimensionUri,
							configurationDimensionValueUri,
							mappingDimensionValueUri))
					{
						return false;
					}
				} else
				{
					// The configuration point does not include this dimension
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Orders two VVC points.
	 *
	 */
	static class PointComparator implements Comparator<VvcPointResource>
	{
		private final List<Uri> orderedDimensionUris;
		private final ResourceCache resourceCache = new ResourceCache();
		private final Map<Uri, Set<Uri>> dimensionValueUrisForDimensionUri = new HashMap<Uri, Set<Uri>>();
		private final VvcApi vvcApi;

		PointComparator(List<Uri> orderedDimensionUris)
				throws ProductDefinitionException
		{
			this.orderedDimensionUris = orderedDimensionUris;
			vvcApi = ProductDefinitionUtils.getVvcApi();
		}

		/**
		 * Dimensions are checked from highest to lowest order. A point that has a dimension ranks
		 * above one that lacks it. Differing values that are not linked by the oneGreaterThan
		 * chain decide nothing, and the next dimension is tried.
		 */
		@Override
		public int compare(VvcPointResource point1, VvcPointResource point2)
		{
			try
			{
				Map<Uri, Object> dimensionsAndValues1 = point1
						.getDimensionEnumerationValues();
				Map<Uri, Object> dimensionsAndValues2 = point2
						.getDimensionEnumerationValues();

				/*
				 * Find the highest dimension where the two points differ.
				 * Return results depending on what the value is for the two
				 * points for this dimension.
				 */
				for (Uri dimensionUri : orderedDimensionUris)
				{
					boolean dimensionInPoint1 = dimensionsAndValues1
							.containsKey(dimensionUri);
					boolean dimensionInPoint2 = dimensionsAndValues2
							.containsKey(dimensionUri);
					
					if (dimensionInPoint1 && dimensionInPoint2)
					{
						/*
						 * Both points include this dimension.
						 */
						Uri dimensionValue1Uri;
						Uri dimensionValue2Uri;

						// Time order is the last entry of the ordered list, so its comparison,
						// including a tie, ends the comparison.
						if (dimensionUri
								.equals(RdfConstants.VVC_TIME_ORDER))
						{
							 // Time order is not an enumeration
							BigInteger timeOrder1 = (BigInteger) dimensionsAndValues1
									.get(RdfConstants.VVC_TIME_ORDER);
							BigInteger timeOrder2 = (BigInteger) dimensionsAndValues2
									.get(RdfConstants.VVC_TIME_ORDER);
							
							return timeOrder1.compareTo(timeOrder2);
						} 
						
						// Normal dimension
						dimensionValue1Uri = (Uri) dimensionsAndValues1
								.get(dimensionUri);
						dimensionValue2Uri = (Uri) dimensionsAndValues2
								.get(dimensionUri);

						if (!dimensionValue1Uri.equals(dimensionValue2Uri))
						{
							// Values are not the same. Determine the order of
							// the values.
							Set<Uri> dimensionValueUris = this.dimensionValueUrisForDimensionUri
									.get(dimensionUri);

							// Enumeration values are loaded once per dimension per comparator.
							// Later comparisons on the same dimension use the cached set and
							// resources.
							if (dimensionValueUris == null)
							{
								// Get enumeration values for dimension
								dimensionValueUris = this.vvcApi
										.getEnumerationValuesForDimension(dimensionUri);
								
								this.dimensionValueUrisForDimensionUri.put(
										dimensionUri, dimensionValueUris);
								
								// Load and cache the values for the dimension
								ResourceUtils.getResources(dimensionValueUris,
										VvcEnumerationValueResource.class,
										this.resourceCache);
							}

							if (dimensionValueGreater(dimensionValue1Uri,
									dimensionValue2Uri, this.resourceCache))
							{
								// Value 1 is greater
								return 1;
							}
							
							if (dimensionValueGreater(dimensionValue2Uri,
									dimensionValue1Uri, this.resourceCache))
							{
								// Value 2 is greater
								return -1;
							}
						}
					} else if (dimensionInPoint1 && !dimensionInPoint2)
					{
						/*
						 * Point 1 includes this dimension and point 2 does
						 * not. Therefore point 1 is the greater value.
						 */
						return 1;
					} else if (dimensionInPoint2 && !dimensionInPoint1)
					{
						/*
						 * Point 2 includes this dimension and point 1 does
						 * not. Therefore point 2 is the greater value.
						 */
						return -1;
					}
				}

				/*
				 * The two points must be for the same dimensions and have the
				 * same values.
				 */
				return 0;
			} catch (ProductDefinitionException exception)
			{
				exception.log();
				
				// This is a development exception.
				// If thrown then the data/function has a bug.
				throw new IllegalStateException(exception);
			}
		}

	}

	/**
	 * Determines if a configuration dimension value is compatible with a
	 * mapping dimension value.
	 * 
	 * A mapping dimension value is considered compatible with a configuration
	 * dimension value if it is the same value or the configuration dimension
	 * value is greater than the mapping dimension value.
	 * 
	 * @param dimensionUri
	 *            dimension URI
	 * @param configurationDimensionValueUri
	 *            configuration dimension value URI
	 * @param mappingDimensionValueUri
	 *            mapping dimension value URI
	 * @return compatibility flag
	 * @throws ProductDefinitionException
	 */
	private boolean isDimensionValueCompatible(Uri dimensionUri,
			Uri configurationDimensionValueUri, Uri mappingDimensionValueUri)
			throws ProductDefinitionException
	{
		if (configurationDimensionValueUri.equals(mappingDimensionValueUri))
		{
			return true;
		} 
		
		// Determine if the configuration dimension value is greater than the
		// mapping dimension value.
		ResourceCache resourceCache = new ResourceCache();
		VvcApi vvcApi = ProductDefinitionUtils.getVvcApi();
		Set<Uri> dimensionValues = vvcApi
				.getEnumerationValuesForDimension(dimensionUri);
		
		ResourceUtils.getResources(dimensionValues,
				VvcEnumerationValueResource.class, resourceCache);
		
		return dimensionValueGreater(configurationDimensionValueUri,
				mappingDimensionValueUri, resourceCache);
	}

	/**
	 * Determines if dimension value 1 is greater than another dimension value
	 * 2.
	 * 
	 * @param dimensionValue1Uri
	 *            dimension 1 value URI
	 * @param dimensionValue2Uri
	 *            dimension 2 value URI
	 * @param resourceCache
	 *            resource cache
	 * @return true if dimension value 1 is greater than dimension value 2,
	 *         otherwise false.
	 * @throws ProductDefinitionException
	 */
	private static boolean dimensionValueGreater(Uri dimensionValue1Uri,
			Uri dimensionValue2Uri, ResourceCache resourceCache)
			throws ProductDefinitionException
	{
		/*
		 * Follow oneGreaterThan property from value 1 to see if value 2 is
		 * reached.
		 */
		Set<Uri> processedValueUris = new HashSet<Uri>();
		Uri dimensionValueUri = dimensionValue1Uri;
		
		while (dimensionValueUri != null)
		{
			VvcEnumerationValueResource dimensionValue = resourceCache
					.getResourceAndCache(dimensionValueUri,
							VvcEnumerationValueResource.class);
			
			if (dimensionValue == null)
			{
				// Development time error. The resource should be in the cache.
				throw new IllegalStateException(
						"Dimension value is not in the resource cache");
			}
			
			// Visited values are tracked so that a looped oneGreaterThan chain fails with an
			// exception instead of never ending.
			processedValueUris.add(dimensionValueUri);
			Uri nextLowerValueUri = dimensionValue.getOneGreaterThan();
			
			if (nextLowerValueUri == null)
			{
				return false; // Reached end of order chain
			} 
			
			if (dimensionValue2Uri.equals(nextLowerValueUri))
			{
				return true; // Found value 2
			} 
			
			dimensionValueUri = nextLowerValueUri;
			
			if (processedValueUris.contains(dimensionValueUri))
			{
				// This must be a development time error.
				throw new IllegalStateException(
						"Circularity in ordering of dimension values"); //$NON-NLS-1$
			}
		}

		return false;
	}

	private Set<Uri> queryMappingsForConcept(Uri conceptUri)
			throws ProductDefinitionException
	{
		Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put("concept", conceptUri); //$NON-NLS-1$
		queryArguments.put("mapping", new SparqlVariable("mapping")); //$NON-NLS-1$ //$NON-NLS-2$

		List<QueryResult> queryResults = ProductDefinitionUtils
				.executeSparqlSelectQuery(
						SparqlQuery.VVC_MAPPINGS_FOR_CONCEPT, queryArguments);
		
		Set<Uri> mappingUris = new HashSet<Uri>();
		for (QueryResult queryResult : queryResults)
		{
			String mappingUri = queryResult.getBindings().get("mapping") //$NON-NLS-1$
					.getValue();
			
			mappingUris.add(new Uri(mappingUri));
		}

		return mappingUris;
	}

	/**
	 * Sets a version for a VVC configuration and concept in the local map
	 * where the version for each concept and configuration is stored.
	 * 
	 * @param conceptUri
	 *            concept URI
	 * @param vvcConfigurationUri
	 *            VVC configuration URI
	 * @param versionUri
	 *            version URI
	 */
	void setVersionForConceptAndConfiguration(Uri conceptUri,
			Uri vvcConfigurationUri, Uri versionUri)
	{
		this.versionUriForConceptAndConfiguration.put(
				new ConceptAndConfiguration(conceptUri,
						vvcConfigurationUri), versionUri);
	}

	/**
	 * Clears a version from the local map where the version for each concept
	 * and configuration is stored.
	 * 
	 * @param conceptUri
	 *            concept URI
	 * @param vvcConfigurationUri
	 *            VVC configuration URI
	 */
	void clearVersionForConceptAndConfiguration(Uri conceptUri,
			Uri vvcConfigurationUri)
	{
		this.versionUriForConceptAndConfiguration.remove(
				new ConceptAndConfiguration(conceptUri,
						vvcConfigurationUri));
	}

	/**
	 * Both URIs are dereferenced in equals, hashCode and toString, so neither may be null.
	 * hashCode combines the same two fields that equals compares, keeping them consistent.
	 */
	private static class ConceptAndConfiguration
	{
		private final Uri conceptUri;
		private final Uri configurationUri;

		ConceptAndConfiguration(Uri conceptUri, Uri configurationUri)
		{
			this.conceptUri = conceptUri;
			this.configurationUri = configurationUri;
		}

		@Override
		public boolean equals(Object otherObject)
		{
			// Make sure otherObject is the same type
			if (!(otherObject instanceof ConceptAndConfiguration))
			{
				return false;
			}
			
			ConceptAndConfiguration otherConceptAndConfiguration = (ConceptAndConfiguration) otherObject;
			if (this.conceptUri.equals(otherConceptAndConfiguration.conceptUri)
					&& this.configurationUri
							.equals(otherConceptAndConfiguration.configurationUri))
			{
				return true;
			}

			return false;
		}

		@Override
		public int hashCode()
		{
			return (this.conceptUri.hashCode() * 13)
					+ this.configurationUri.hashCode();
		}

		@Override
		public String toString()
		{
			return new StringBuilder(getClass().getSimpleName()).append('(')
					.append(this.conceptUri.asUriString()).append(", ") //$NON-NLS-1$
					.append(this.configurationUri.asUriString())
					.append(')').toString();
		}
	}

	@Override
	public boolean isSkipMappingsEnabled() throws ProductDefinitionException
	{
		// Hard coded as enabled.
		return true;
	}

	@Override
	public void enableSkipMappings() throws ProductDefinitionException
	{
		// Does nothing.
	}

	/**
	 * Concepts without a compatible mapping map to null. Repeated concept URIs collapse to one
	 * entry.
	 */
	@Override
	public Map<Uri, Uri> getVersionForConceptAndVvcConfiguration(
			Collection<Uri> conceptUris, Uri vvcConfigurationUri,
			Collection<Uri> knownVersionUris) throws ProductDefinitionException
	{
		Map<Uri, Uri> versionUriForConceptUri = new HashMap<Uri, Uri>();
		
		for (Uri conceptUri : conceptUris)
		{
			Uri versionUri = this.getVersionForConceptAndVvcConfiguration(
					conceptUri, vvcConfigurationUri, knownVersionUris);
			versionUriForConceptUri.put(conceptUri, versionUri);
		}

		return versionUriForConceptUri;
	}

	@Override
	public boolean isAvailableForUse() throws ProductDefinitionException
	{
		return true;
	}

	private String getPointDebugInfo(VvcPointResource point)
			throws ProductDefinitionException
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append("Point at ").append(point.getFrontsideUri()).append(":\n");
		
		for (Map.Entry<Uri, Object> entry : point
				.getDimensionEnumerationValues().entrySet())
		{
			builder.append("    ");
			
			Uri dimensionUri = entry.getKey();
			if (dimensionUri.equals(RdfConstants.VVC_TIME_ORDER))
			{
				builder.append("vvc:timeOrder");
			} else
			{
				VvcDimensionResource dimension = ResourceUtils.getResource(
						dimensionUri, VvcDimensionResource.class);
				builder.append(dimension.getTitle());
			}
			
			builder.append('=');
			Object dimensionValue = entry.getValue();
			if (dimensionValue instanceof Uri)
			{
				VvcEnumerationValueResource enumerationValue = ResourceUtils
						.getResource((Uri) dimensionValue,
								VvcEnumerationValueResource.class);
				builder.append(enumerationValue.getTitle());
			} else
			{
				builder.append(dimensionValue.toString()); // big integer
			}

			builder.append('\n');
			
			// Non-time dimensions also print their raw dimension and value URIs beneath the
			// titles.
			if (!dimensionUri.equals(RdfConstants.VVC_TIME_ORDER))
			{
				builder.append("        ");
				builder.append(dimensionUri).append('=');
				builder.append(dimensionValue.toString()).append('\n');
			}
		}

		return builder.toString();
	}

	private String getMappingDebugInfo(VvcMappingResource mapping)
			throws ProductDefinitionException
	{
		StringBuilder builder = new StringBuilder();
		if (mapping.isSkipMapping())
		{
			builder.append("Skip mapping at ").append(mapping.getFrontsideUri()) //$NON-NLS-1$
					.append('\n');
		} else
		{
			builder.append("Mapping at ").append(mapping.getFrontsideUri()) //$NON-NLS-1$
					.append('\n');
		}
		
		builder.append("    concept=").append(mapping.getConcept()).append('\n');
		
		if (!mapping.isSkipMapping())
		{
			builder.append("    version=").append(mapping.getVersion());
			builder.append('\n');
		}
		
		VvcPointResource point = ResourceUtils.getResource(mapping.getPoint(),
				VvcPointResource.class);
		builder.append(indent(getPointDebugInfo(point), 4));

		return builder.toString();
	}

	/**
	 * Empty lines stay unindented. Every line, including the last, ends with a newline. split
	 * drops trailing empty strings, so trailing blank lines are not repeated.
	 */
	private String indent(String message, int numberOfSpaces)
	{
		StringBuilder builder = new StringBuilder();
		for (String line : message.split("\n"))
		{
			if (!line.isEmpty())
			{
				for (int count = 1; count <= numberOfSpaces; count++)
				{
					builder.append(' ');
				}

				builder.append(line);
			}
			
			builder.append('\n');
		}

		return builder.toString();
	}
}
