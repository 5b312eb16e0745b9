package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.ple.service.dimensions.BranchHelper;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.PdUtil;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.ple.service.rtc.variability.Condition;
import com.ibm.relm.ple.service.rtc.variability.ConditionFactory;
import com.ibm.relm.ple.service.rtc.variability.ConfigurationVariables;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VersionedObjectWithParentAndBindingInfo;
import com.ibm.relm.productdefapi.VersionedObjectWithParentInfo;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePair;
import com.ibm.relm.productdefapi.internal.AbstractResource;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.util.nls.NLS;
import com.ibm.team.json.JSONObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/**
 * Updates a RELM stream product and its component baseline products from the baselines of an RTC stream.
 */
public class RelmStreamUpdater {

	private static final Logger log = Logger.getLogger(RelmStreamUpdater.class);
	private static final ProductDefinitionApi api = ApiFactory.productDefinitionApi();

	/** Passed to the tree reads of newly added baseline products; must be empty when an update starts. */
	private final Set<Uri> seenProducts = New.hashSet();
	private final PdTreeNode originalStreamNode;
	private final Uri contextConfigVersionUri;

	/** Used within update to track either the ITEM.V or an already checked out REPLICA */
	private ItemVersionResource streamItemVersion;

	private boolean baselinesDidChange = false;
	private final Map<String, RtcComponentBaseline> remainingBaselines = New.hashMap();
	/** UUIDs of the components that have already been handled */
	private final Set<String> handledComponents = New.hashSet();
	private boolean didSkipAnyPinnedComponents = false;

	private final RtcStream rtcStream;
	private final ConditionFactory conditionFactory;

	/** Lazily initialized from the first tree that is read */
	private ConfigurationVariables variabilityParameters;

	/**
	 * Starts an update with a default condition factory.
	 * 
	 * @param contextConfigVersionUri
	 * @param originalStreamNode
	 *            The stream product where the RTC stream is hosted.
	 * @param rtcStream
	 */
	public RelmStreamUpdater(Uri contextConfigVersionUri, PdTreeNode originalStreamNode, RtcStream rtcStream) {
		this(contextConfigVersionUri, originalStreamNode, rtcStream, ConditionFactory.forDefaultConditionPredicate());
	}

	/**
	 * Starts an update with a custom condition factory implementation.
	 * 
	 * @param contextConfigVersionUri
	 * @param originalStreamNode
	 *            The stream product where the RTC stream is hosted.
	 * @param rtcStream
	 * @param conditionFactory
	 */
	private RelmStreamUpdater(Uri contextConfigVersionUri, PdTreeNode originalStreamNode, RtcStream rtcStream,
			ConditionFactory conditionFactory) {
		this.contextConfigVersionUri = contextConfigVersionUri;
		this.originalStreamNode = originalStreamNode;

		this.streamItemVersion = (ItemVersionResource) originalStreamNode.getMember();
		if (streamItemVersion == null) {
			throw new IllegalArgumentException(
					"This operation only support products. Was started on an empty slot."); //$NON-NLS-1$
		}
		this.rtcStream = rtcStream;
		this.conditionFactory = conditionFactory;
		// Keyed by component UUID. If the stream lists one component twice, the later baseline
		// replaces the earlier one.
		for (RtcComponentBaseline baseline : rtcStream.getDirectBaselines()) {
			remainingBaselines.put(baseline.getComponentUuid(), baseline);
		}
	}

	/**
	 * The main entry to the update process.
	 * 
	 * @param client
	 * @throws ProductDefinitionException
	 */
	public void update(HttpClient client) throws ProductDefinitionException {
		if (!seenProducts.isEmpty()) {
			throw new IllegalStateException("RelmStreamUpdater can only be used once."); //$NON-NLS-1$
		}
		// Both checks run before the lock is taken, so a rejected update never holds or releases
		// the lock.
		String streamUuid = RtcUtils.requireStreamUuid(streamItemVersion);
		RtcUtils.checkForExistingTipProductConnnectedToRtcStream(client, streamItemVersion, streamUuid);

		Uri streamRtcServer = rtcServerForProduct();

		// Lock against another receive running concurrently on the same stream product tip
		RelmStreamLocks locks = ApiFactory.relmStreamLocks();
		Uri streamItemVersionUri = streamItemVersion.getFrontsideUri();
		// The lock is taken outside the try block, so if acquiring it fails, no release is
		// attempted. Once acquired, the finally block always releases it, even when the update
		// throws.
		locks.tryAcquireStreamFor30Seconds(client, streamItemVersionUri);
		try {

			log.info(Messages.getClientString("RelmStreamUpdater.reservingStreamForProducts", //$NON-NLS-1$
					rtcStream.getName(), streamProductTitle()));

			// The tree walk must come before the loop below. It removes from remainingBaselines
			// every component the stream product already contains, so only the missing ones get
			// added.
			updateAndRemoveChildBaselineProducts(client, originalStreamNode);

			/*
			 * Iterate over a copy, since adding a baseline product can remove entries from remainingBaselines while
			 * the loop runs.
			 */
			Collection<RtcComponentBaseline> remainingBaselinesCopy = New.arrayList(remainingBaselines.values());
			for (RtcComponentBaseline rtcBaseline : remainingBaselinesCopy) {
				if (handledComponents.contains(rtcBaseline.getComponentUuid())) {
					// Component was already handled, e.g. it was found underneath a pinned product.
					continue;
				}
				// Each added baseline gets a fresh ResourceCache, so resources read for one
				// component are not reused for the next.
				addBaselineProduct(client, streamRtcServer, rtcBaseline, new ResourceCache());
			}

			// Runs last, so the record of received baselines is written only after every child was
			// updated and checked in. An exception earlier leaves the previous record untouched.
			saveLastBaselinesForStream(client);

		} finally {
			locks.releaseStream(client, streamItemVersionUri);
			log.info(Messages.getServerString("RelmStreamUpdater.DoneReceivingStreamX", //$NON-NLS-1$
					streamProductTitle()));
		}
	}

	/**
	 * The RTC server for this stream product.
	 * 
	 * @return the URI of the RTC server that the associated RTC stream gets data from.
	 */
	Uri rtcServerForProduct() {
		return RtcUris.rtcServerForProduct(streamItemVersion);
	}

	private String streamProductTitle() {
		return PdUtil.title(streamItemVersion);
	}

	private void saveLastBaselinesForStream(HttpClient client) throws ProductDefinitionException {
		/*
		 * Record what baselines were last received in this stream.
		 */
		if (!baselinesDidChange) {
			log.info(Messages.getServerString("RelmStreamUpdater.StreamXAlreadyUpToDate", //$NON-NLS-1$
					streamProductTitle()));
			return;
		}

		// A changed baseline alone leaves a checked-in stream as it was, so it is checked out here.
		checkOutStreamIfNeeded(client, null);
		// The stream item version is read again, because this update changed it on the server
		// after the held copy was loaded.
		ItemVersionResource freshStreamItemVersion = api.getResource(client, streamItemVersion.getFrontsideUri(),
				ItemVersionResource.class);
		freshStreamItemVersion.setUserProperty(PlePredictates.LAST_RTC_BASELINES_JSON, asJsonBaselines(rtcStream));
		freshStreamItemVersion.setUserProperty(PlePredictates.RTC_TITLE_PREDICATE, rtcStream.getName());
		// The returned version replaces the field, so getStreamProduct reflects the saved
		// properties.
		streamItemVersion = api.updateItemVersion(client, null, freshStreamItemVersion);
	}

	private void checkOutStreamIfNeeded(HttpClient client, ResourceCache cache) throws ProductDefinitionException {
		log.debug("Will check out stream product " + PdUtil.title(streamItemVersion)); //$NON-NLS-1$
		// Adding a baseline product is a change, so the baselines are recorded whenever one was added.
		baselinesDidChange = true;
		if (!streamItemVersion.isImmutable()) {
			// Already checked out replica
			return;
		}

		log.trace("Check out of " + PdUtil.title(streamItemVersion)); //$NON-NLS-1$
		ItemVersionResource workingStreamItemVersion = api.checkOutItemVersion(client,
				originalStreamNode.getPartContext(), streamItemVersion.getFrontsideUri(),
				null);
		this.streamItemVersion = workingStreamItemVersion;
	}

	private static String asJsonBaselines(RtcStream stream) {
		List<RtcComponentBaseline> baselines = stream.getDirectBaselines();
		JSONObject json = new JSONObject();
		for (RtcComponentBaseline baseline : baselines) {
			// Maps component UUID to baseline UUID, e.g. component "c1" at baseline "b7" gives
			// {"c1":"b7"}.
			json.put(baseline.getComponentUuid(), baseline.getBaselineUuid());
		}
		return json.toString();
	}

	/**
	 * Removes components that no longer appear in this node, recurses into the remaining children, and finally updates
	 * the baseline properties of this node and checks it in.
	 * 
	 * @param client
	 * @param streamOrBaselineNode
	 *            Contains the product version that either represents the stream as a whole, or any of the intermediate
	 *            branches.
	 * @throws ProductDefinitionException
	 */
	private void updateAndRemoveChildBaselineProducts(HttpClient client, PdTreeNode streamOrBaselineNode)
			throws ProductDefinitionException {

		AbstractVersionedResource streamOrBaselineItemVersion = streamOrBaselineNode.getMember();
		if (streamOrBaselineItemVersion == null) {
			return;
		}
		Set<Uri> childPartUris = streamOrBaselineItemVersion.getPartUris();
		ResourceCache cache = new ResourceCache();

		List<PdTreeNode> childItemVersionNodes = New.arrayList(childPartUris.size());
		for (Uri partUri : childPartUris) {
			// Load a separate tree for each child part to get its item version and part data.
			PartContext partContext = new PartContext(contextConfigVersionUri, partUri);
			// Depth 0 reads only the child itself. Deeper levels are reached through the recursion
			// further down.
			PdTreeNode node = api.getTree(client, partContext, 0, Uri.EMPTY_SET, cache);

			// Skip nodes that do not bind an item version
			if (!PdUtil.nodeBindsItemVersion(node)) {
				continue;
			}
			childItemVersionNodes.add(node);
		}
		// Conditions at every level are tested against variables taken from the first level read,
		// the direct children of the stream product.
		if (variabilityParameters == null) {
			variabilityParameters = ConfigurationVariables.forAllConfigurationsInCache(cache);
		}

		Set<Uri> childPartsForComponentsRemovedStream = New.hashSet();

		// Remove any component we already have if the component no longer is included in this stream
		for (PdTreeNode childTreeNode : childItemVersionNodes) {
			ItemVersionResource childItemVersion = (ItemVersionResource) childTreeNode.getMember();
			if (childItemVersion == null) {
				continue;
			}
			String subStreamUuid = (String) childItemVersion.getUserProperty(PlePredictates.RTC_STREAM_PREDICATE);
			if (subStreamUuid != null) {
				// The child hosts an RTC stream of its own; it is not handled by this update.
				continue;
			}

			Condition condition = conditionFactory.conditionFromItemVersion(childItemVersion);
			boolean satisfiesVariabilityExpression = variabilityParameters.testCondition(condition);
			// Every pin mode other than UNPINNED counts as pinned.
			boolean childIsPinned = childTreeNode.getPinMode() != PinMode.UNPINNED;

			String childComponentUuid = (String) childItemVersion.getUserProperty(PlePredictates.RTC_COMPONENT_PREDICATE);
			// An excluded component keeps its part in the tree. It is only taken out of
			// remainingBaselines and marked handled, so it is neither updated nor added.
			if (!satisfiesVariabilityExpression) {
				if (childComponentUuid != null) {
					// Component is excluded by the variability condition
					remainingBaselines.remove(childComponentUuid);
					handledComponents.add(childComponentUuid);
				}
				continue;
			}

			if (childComponentUuid != null) {
				RtcComponentBaseline rtcBaseline = remainingBaselines.get(childComponentUuid);
				// A component missing from the RTC stream is queued for removal only if unpinned.
				// A pinned one stays and goes on to the checks below.
				if (rtcBaseline == null && !childIsPinned && !rtcStream.getDirectComponentsAndBaselinesMap().containsKey(childComponentUuid)) {
					childPartsForComponentsRemovedStream.add(childTreeNode.getPartUri());
					log.info(Messages.getServerString("RelmStreamUpdater.ScmComponentXRemovedFromStreamX", //$NON-NLS-1$
							baselineComponentTitle(childItemVersion),
							streamProductTitle()));
					continue;
				} else if (rtcBaseline == null && childIsPinned) {
					log.info(NLS.bind(Messages.getServerString("RelmStreamUpdater.SkippingPinnedRtcComponentX"), //$NON-NLS-1$
							baselineComponentTitle(childItemVersion), PdUtil.title(childItemVersion)));
				}
			}

			// A pinned product that is still a working copy is recursed into like an unpinned one.
			if (childIsPinned && childItemVersion.isImmutable()) {
				/*
				 * Do not continue the update below a pinned, checked-in product. Instead, record all component
				 * sub-products underneath as handled, so they are neither removed nor added again.
				 */
				log.debug("Found pinned product during SCM receive. Will ignore components underneath."); //$NON-NLS-1$
				didSkipAnyPinnedComponents = true;
				markAllSubcomponentsAsHandled(client, childTreeNode.getPartContext());
				continue;
			}

			log.trace("Recurse into " + PdUtil.title(childItemVersion)); //$NON-NLS-1$
			updateAndRemoveChildBaselineProducts(client, childTreeNode);
		}

		// Parts are removed after the loop, so removal does not disturb the iteration over
		// children.
		removeStaleComponentParts(client, childPartsForComponentsRemovedStream);
		// This node is checked in last, after all its children, so check-ins run bottom up.
		updateBaselinePropertiesAndCheckIn(client, streamOrBaselineNode, cache);
	}

	private static String baselineComponentTitle(ItemVersionResource product) throws ProductDefinitionException {
		assert product.getUserProperty(PlePredictates.RTC_COMPONENT_PREDICATE) != null;
		return (String) product.getUserProperty(PlePredictates.RTC_TITLE_PREDICATE);
	}

	private void markAllSubcomponentsAsHandled(HttpClient client, PartContext rootPartContext)
			throws ProductDefinitionException {
		ResourceCache cache = new ResourceCache();
		// Integer.MAX_VALUE loads the whole subtree into the cache. Only the cache is inspected;
		// the returned tree is not used.
		api.getTree(client, rootPartContext, Integer.MAX_VALUE, Uri.EMPTY_SET, cache);
		for (Uri uri : cache.getUris()) {
			AbstractResource resource = cache.getResource(uri);
			if (!(resource instanceof ItemVersionResource)) {
				continue;
			}
			ItemVersionResource child = (ItemVersionResource) resource;
			String componentUuid = (String) child.getUserProperty(PlePredictates.RTC_COMPONENT_PREDICATE);
			if (componentUuid != null) {
				String message = NLS.bind(Messages.getServerString("RelmStreamUpdater.SkippingPinnedRtcComponentX"), //$NON-NLS-1$
						baselineComponentTitle(child), PdUtil.title(child));
				log.info(message);
				handledComponents.add(componentUuid);
			}
		}
	}

	/**
	 * Updates the baseline properties of the node's component product if its baseline changed, and checks it in.
	 * 
	 * @param cache
	 */
	private void updateBaselinePropertiesAndCheckIn(HttpClient client, PdTreeNode baselineTreeNode, ResourceCache cache)
			throws ProductDefinitionException {

		ItemVersionResource baselineItemVersion = (ItemVersionResource) baselineTreeNode.getMember();
		if (baselineItemVersion == null) {
			return;
		}
		String relmComponentUuid = (String) baselineItemVersion.getUserProperty(PlePredictates.RTC_COMPONENT_PREDICATE);
		if (relmComponentUuid == null) {
			return;
		}

		// Removing the entry stops the loop in update from adding this component again. The
		// component is marked handled even when the stream does not contain it.
		RtcComponentBaseline rtcBaseline = remainingBaselines.remove(relmComponentUuid);
		handledComponents.add(relmComponentUuid);
		// The stream has no baseline for this component, e.g. a pinned component removed from the
		// stream, so there is nothing to update or check in.
		if (rtcBaseline == null) {
			return;
		}

		String relmBaselineUuid = (String) baselineItemVersion.getUserProperty(PlePredictates.RTC_BASELINE_PREDICATE);
		String relmBaselineName = (String) baselineItemVersion.getUserProperty(PlePredictates.RTC_BASELINE_NAME);

		// Only the baseline UUID decides whether properties are rewritten. With an equal UUID, the
		// product is left unchanged but may still be checked in below.
		if (!rtcBaseline.getBaselineUuid().equals(relmBaselineUuid)) {
			String message = NLS.bind(Messages.getServerString("RelmStreamUpdater.UpdatingProductXFromBaselineXToX"), //$NON-NLS-1$
					new Object[] { PdUtil.title(baselineItemVersion), relmBaselineName, rtcBaseline.getBaselineName() });
			log.info(message);

			if (baselineItemVersion.isImmutable()) {
				baselineItemVersion = api.checkOutItemVersion(client, baselineTreeNode.getPartContext(),
						baselineItemVersion.getFrontsideUri(), null);
			}
			baselinesDidChange = true;
			baselineItemVersion.setUserProperty(PlePredictates.RTC_COMPONENT_PREDICATE, rtcBaseline.getComponentUuid());
			baselineItemVersion.setUserProperty(PlePredictates.RTC_TITLE_PREDICATE, rtcBaseline.getComponentName());

			baselineItemVersion.setUserProperty(PlePredictates.RTC_BASELINE_PREDICATE, rtcBaseline.getBaselineUuid());
			baselineItemVersion.setUserProperty(PlePredictates.RTC_BASELINE_NAME, rtcBaseline.getBaselineName());
			Date creationTime = rtcBaseline.getCreationTime();
			if (creationTime != null) {
				baselineItemVersion.setUserProperty(PlePredictates.RTC_BASELINE_CREATION_TIME, creationTime);
			}

			if (!baselineItemVersion.getTitleString().equals(rtcBaseline.getComponentName())) {
				baselineItemVersion.setTitleString(rtcBaseline.getComponentName());
				// Title changed, so purge the cached dimension titles for this item version
				ApiFactory.branchHelper().productLocalDimensionItemTitleCache().purgeDimensionsForItemVersion(client,
						baselineItemVersion);
			}

			// The returned version replaces the local one, so the check-in test below sees the
			// updated state.
			baselineItemVersion = api.updateItemVersion(client, baselineTreeNode.getPartContext(), baselineItemVersion);
		}

		// Check in the baseline product if it is still a working copy.
		if (!baselineItemVersion.isImmutable()) {
			log.debug("Creating baseline snapshot \"" + PdUtil.title(baselineItemVersion) //$NON-NLS-1$
					+ " - " + rtcBaseline.getBaselineName() + "\"."); //$NON-NLS-1$ //$NON-NLS-2$
			api.checkInItemVersion(client, null, baselineItemVersion.getFrontsideUri());
		}
	}

	/**
	 * Removes the given child parts of components that are no longer in the stream.
	 * 
	 * @param client
	 * @param childPartsToRemove
	 * @return <code>true</code> if there were any updates required
	 * @throws ProductDefinitionException
	 */
	private boolean removeStaleComponentParts(HttpClient client, Set<Uri> childPartsToRemove) throws ProductDefinitionException {
		if (childPartsToRemove.isEmpty()) {
			return false;
		}

		baselinesDidChange = true;
		// All stale parts of this node are removed in a single call, relative to the context
		// configuration.
		api.removeChildren(client, contextConfigVersionUri, childPartsToRemove);
		return true;
	}

	private void addBaselineProduct(HttpClient client, Uri rtcServer, RtcComponentBaseline baseline, ResourceCache cache) {

		try {
			checkOutStreamIfNeeded(client, cache);

			ItemVersionResource existingBaselineProduct = queryForExistingBaselineProductTipWithoutDimensions(client,
					baseline, cache);

			if (existingBaselineProduct != null) {
				log.info(NLS.bind(Messages.getServerString("RelmStreamUpdater.ExistingScmBaselineComponentX"), baseline.toString())); //$NON-NLS-1$

				// Only one URI is added, so the first result belongs to it.
				VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource> addInfo = api.addChildren(
						client, null, Arrays.asList(existingBaselineProduct.getFrontsideUri()), contextConfigVersionUri,
						streamItemVersion.getFrontsideUri()).get(0);

				PartContext newPartContext = new PartContext(contextConfigVersionUri, addInfo.getPartUri());
				PdTreeNode newTreeNode = api.getTree(client, newPartContext, 0, seenProducts, cache);
				// The reused product is walked like an existing child, so its sub-components are
				// matched, updated and marked handled. This is how remainingBaselines can shrink
				// while the loop in update runs.
				updateAndRemoveChildBaselineProducts(client, newTreeNode);

			} else {
				Uri newBaselineItemVersionUri = createNewBaselineProductInWorkingStream(client, rtcServer,
																	baseline, cache);
				log.info(NLS.bind(Messages.getServerString("RelmStreamUpdater.NewScmBaselineComponentX"), baseline.toString())); //$NON-NLS-1$

				// A newly created product is checked in at once. Unlike a reused one, it has no
				// sub-components to walk.
				api.checkInItemVersion(client, null, newBaselineItemVersionUri);
			}

		} catch (ProductDefinitionException e) {
			// Wrapped so callers see a message box exception instead of a checked
			// ProductDefinitionException.
			throw ExceptionMap.asMessageBoxException(e);
		}

	}

	private Uri createNewBaselineProductInWorkingStream(HttpClient client, Uri rtcServer, RtcComponentBaseline baseline, ResourceCache cache)
			throws ProductDefinitionException {
		// checkOutStreamIfNeeded must have run first, so the new product is created under the
		// working stream.
		assert !streamItemVersion.isImmutable();

		ItemVersionResource newBaselineProduct = new ItemVersionResource(baseline.getComponentName());
		newBaselineProduct.setUserProperty(PlePredictates.RTC_SERVER, rtcServer);
		newBaselineProduct.setUserProperty(PlePredictates.RTC_COMPONENT_PREDICATE, baseline.getComponentUuid());
		newBaselineProduct.setUserProperty(PlePredictates.RTC_BASELINE_PREDICATE, baseline.getBaselineUuid());
		newBaselineProduct.setUserProperty(PlePredictates.RTC_BASELINE_NAME, baseline.getBaselineName());
		newBaselineProduct.setUserProperty(PlePredictates.RTC_TITLE_PREDICATE, baseline.getComponentName());

		// Record the stream the baseline product was originally created from.
		newBaselineProduct.setUserProperty(PlePredictates.ORIGINAL_RTC_STREAM, rtcStream.getUuid());
		newBaselineProduct.setUserProperty(PlePredictates.ORIGINAL_RTC_STREAM_NAME, rtcStream.getName());
		Date creationTime = baseline.getCreationTime();
		if (creationTime != null) {
			newBaselineProduct.setUserProperty(PlePredictates.RTC_BASELINE_CREATION_TIME, baseline.getCreationTime());
		}

		VersionedObjectWithParentInfo<ItemVersionResource> newBaselineItemVersionInfo = api.createItemVersion(
				client, contextConfigVersionUri,
				streamItemVersion.getFrontsideUri(), newBaselineProduct, null);

		return newBaselineItemVersionInfo.getVersionedObject().getFrontsideUri();
	}

	/**
	 * Finds an existing checked-in product with the same component and baseline UUID that has no branch dimensions.
	 * 
	 * @param client
	 * @param baseline
	 * @return the matching product, or <code>null</code> if there is none
	 * @throws ProductDefinitionException
	 */
	private ItemVersionResource queryForExistingBaselineProductTipWithoutDimensions(HttpClient client,
			RtcComponentBaseline baseline, ResourceCache cache)
			throws ProductDefinitionException {

		Map<Uri, String> q = New.hashMap();
		q.put(PlePredictates.RTC_COMPONENT_PREDICATE, baseline.getComponentUuid());
		q.put(PlePredictates.RTC_BASELINE_PREDICATE, baseline.getBaselineUuid());

		// A candidate must match both the component UUID and the baseline UUID.
		Set<Uri> candidateUris = api.queryItemVersions(client, q, 0, cache);
		if (candidateUris.isEmpty()) {
			return null;
		}

		// The first checked-in candidate without branch dimensions wins; working copies and
		// branched versions are skipped. Among several matches, the set's iteration order decides.
		for (Uri candidateUri : candidateUris) {
			ItemVersionResource candidate = cache.getItemVersionResource(candidateUri);
			List<VvcDimensionEnumerationValuePair> dimensions = BranchHelper.getSortedBranchDimensions(candidate);
			if (!dimensions.isEmpty()) {
				continue;
			}

			if (candidate.isImmutable()) {
				return candidate;
			}
		}

		return null;

	}

	/**
	 * @return <code>true</code> if components underneath a pinned product were skipped during the update
	 */
	public boolean werePinnedComponentsSkipped() {
		return didSkipAnyPinnedComponents;
	}

	/**
	 * Removes the product properties related to RTC streams.
	 * 
	 * @param itemVersion Any product, not just an RELM stream product.
	 */
	public static void removeAllStreamProperties(ItemVersionResource itemVersion) {
		try {
			itemVersion.removeUserProperty(PlePredictates.RTC_STREAM_PREDICATE);
			itemVersion.removeUserProperty(PlePredictates.RTC_SERVER);
		} catch (ProductDefinitionException notExpectedToBeThrown) {
		}
	}

	/**
	 * Do not expect this method to keep returning the exact same instance before and after running an update.
	 * 
	 * @return Returns the {@link ItemVersionResource} for the stream. The result of this method is most meaningful
	 *         after the {@link RelmStreamUpdater#update(HttpClient)} method has been called.
	 */
	public ItemVersionResource getStreamProduct() {
		return streamItemVersion;
	}

}
