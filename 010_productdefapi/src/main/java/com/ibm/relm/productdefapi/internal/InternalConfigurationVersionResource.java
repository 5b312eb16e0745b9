package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourcePathEntry;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.service.TrsAccessControlService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Represents a Configuration Version.
 */
public class InternalConfigurationVersionResource extends AbstractVersionedResource implements Auditable, IPublicModel {

	/**
	 * Resource names start with this prefix, and matchesUri recognizes configuration version URIs
	 * by it.
	 */
	private static final String RESOURCE_NAME_PREFIX = "configurationVersion_";
	
	/**
	 * Construct the resource.
	 * 
    * @throws ProductDefinitionException
	 */
    protected InternalConfigurationVersionResource() throws ProductDefinitionException {

		// Each new instance starts with its own empty model, typed as a configuration version and
		// mutable.
		super(RdfConstants.PD_RDF_TYPE_CONFIGURATION_VERSION, RdfConstants.PD_CONFIGURATION_VERSION,
				RdfConstants.PD_CONFIGURATION_VERSION, RESOURCE_NAME_PREFIX,
				ModelFactory.createDefaultModel());
		addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_RDF_TYPE_CONFIGURATION_VERSION);
		setImmutable(false);
	}

	
    /////////////////
	// vvc point   //
	/////////////////
	
    /**
     * Get the URI of the vvc point for which this configuration version represents a point
     * in the time order.
     * @return The vvc point uri.
     * @throws ProductDefinitionException
     */
    public Uri getVvcPointUri() throws ProductDefinitionException {
    	return getObjectUri(RdfConstants.VVC_POINT, true);
    }
    
    /**
     * Set the URI of the vvc point for which this configuration version represents a point
     * in the time order.
     * @param pointUri
     */
    void setVvcPointUri(Uri pointUri) {
    	// Null is rejected before anything is removed, so a failed call leaves the old point in
    	// place.
    	if(pointUri == null) throw new NullPointerException("null pointUri");
    	// Removing before adding keeps at most one point statement.
    	removeStatements(RdfConstants.VVC_POINT);
    	addStatementForObjectUri(RdfConstants.VVC_POINT, pointUri);
    }
    
    Uri getVvcPointForMappingUri() throws ProductDefinitionException {
    	return getObjectUri(RdfConstants.PD_EXT_POINT_FOR_MAPPING, true);
    }
    
    void setVvcPointForMapping(Uri pointUri) throws ProductDefinitionException {
      if(pointUri == null) throw new NullPointerException("null pointUri");
      // Same replace-in-place rule as the vvc point: at most one mapping point is kept.
      removeStatements(RdfConstants.PD_EXT_POINT_FOR_MAPPING);
      addStatementForObjectUri(RdfConstants.PD_EXT_POINT_FOR_MAPPING, pointUri);
    }
    
    //////////////////////////
	// vvc enumeration      //
	// dimension value uri  //
	//////////////////////////
	
    /**
     * Get the URI of the vvc enumeration dimension value for which this configuration version
     * exists that corresponds to its time order in the PD Purpose dimension.
     * @return The enumeration value resource.
     * @throws ProductDefinitionException
     */
    public Uri getVvcEnumerationValueUriForPdPurposeDimension() throws ProductDefinitionException {
    	return getObjectUri(RdfConstants.PD_EXT_VVC_ENUMERATION_VALUE_FOR_PURPOSE, true);
    }
	
    /**
     * Set the URI of the vvc enumeration dimension value for which this configuration version
     * exists that corresponds to its time order in the PD purpose dimension.
     * @param enumerationValueUri
     */
    void setVvcEnumerationValueUriForPdPurposeDimension(Uri enumerationValueUri) {
    	if(enumerationValueUri == null) throw new NullPointerException("null enumerationValueUri");
    	// Replaces any earlier enumeration value rather than adding a second one.
    	removeStatements(RdfConstants.PD_EXT_VVC_ENUMERATION_VALUE_FOR_PURPOSE);
    	addStatementForObjectUri(RdfConstants.PD_EXT_VVC_ENUMERATION_VALUE_FOR_PURPOSE, enumerationValueUri);
    }
    
    /**
     * Create a new dimension value for this configuration version, and set the uri on this object to
     * be the URI of the new value.
     * <p>
     * The new value is set to be one greater than the pd purpose base value.
     * @param maxTimeOrder The maximum time order this value should specify, or null if there is no max.
     * @return The URI of the newly created value.
     * @throws ProductDefinitionException
     */
    Uri createAndSetVvcEnumerationValueUriForPdPurposeDimension(BigInteger maxTimeOrder) throws ProductDefinitionException {
    	// The new value is built with this resource's identifier.
    	final VvcEnumerationValueResource dimensionValue = new VvcEnumerationValueResource(getIdentifier());
    	dimensionValue.setDimension(VvcAdminUtils.getPdPurposeDimensionUri());
    	dimensionValue.setOneGreaterThan(VvcAdminUtils.getPdPurposeBaseValueUri());
    	if (maxTimeOrder != null) {
    		// With no maximum, no limit statement is written.
    		dimensionValue.setMaxIntValueOfNextLesserDimension(maxTimeOrder);
    	}
    	// The value's URI is read after it has been created and is then recorded on this object,
    	// replacing any earlier value.
    	ResourceUtils.createResource(dimensionValue);
    	final Uri dimensionValueUri = dimensionValue.getFrontsideUri();
    	setVvcEnumerationValueUriForPdPurposeDimension(dimensionValueUri);
    	return dimensionValueUri;
    }
    
    
	//////////////////
	// vvc config   //
	//////////////////
	
	public Uri getVvcConfigurationUri() throws ProductDefinitionException {
		return getObjectUri(RdfConstants.VVC_CONFIGURATION, true);
	}
	
	void setVvcConfiguration(Uri vvcConfigurationUri) {
		if(vvcConfigurationUri == null) throw new NullPointerException("null vvcConfigurationUri");
		removeStatements(RdfConstants.VVC_CONFIGURATION);
		addStatementForObjectUri(RdfConstants.VVC_CONFIGURATION, vvcConfigurationUri);
		// Setting the configuration also sets the foreign configuration URI to the same value.
		setVvcForeignConfigurationUri(vvcConfigurationUri);
	}
	
    /**
     * Every predicate a binding may write with the part as subject. All three removal paths clear
     * a binding through this list, so any predicate added to addBinding must also be listed here,
     * or it survives removal and is read back by getBinding.
     */
    private final static List<Uri> BINDING_PREDICATES = Arrays.asList( new Uri[] {
    		RdfConstants.PD_ITEM,
    		RdfConstants.PD_CONFIGURATION,
    		RdfConstants.PD_BINDING,
    		RdfConstants.PD_OWNER,
    		RdfConstants.PD_EXT_PIN_MODE,
    		RdfConstants.PD_EXT_BRANCH,
    		RdfConstants.PD_EXT_EQUIVALENCE_ID,
    		RdfConstants.VVC_FOREIGN_CONFIGURATION
    });

    /**
     * Bindings read from the comparison model; filled by setComparisonModel and read when auditing
     * a modification.
     */
    private Map<Uri, PartBinding> comparisonBindings = null;

    ///////////////////////
	// bindings          //
	///////////////////////
	
    /**
     * Add a part binding to the configuration version.
     * @param binding
     */
    void addBinding(PartBinding binding) {
    	// remove any existing binding that the part may already have.
    	final Uri partUri = binding.getPartUri();
    	// Clearing first lets a re-added part replace its old binding instead of collecting a
    	// second value for single-valued predicates.
    	removeStatements(partUri, BINDING_PREDICATES);

    	addStatementForObjectLiteral(partUri, RdfConstants.PD_EXT_EQUIVALENCE_ID, binding.getPartEquivalenceId());
    	addStatementForObjectUri(partUri, RdfConstants.PD_EXT_PIN_MODE, binding.getPinMode().getValue());
    	final PinMode pinMode = binding.getPinMode();
    	if (pinMode.equals(PinMode.BRANCH_PINNED)
    			|| pinMode.equals(PinMode.BRANCH_PINNED_WHILE_MUTABLE))
    		addStatementForObjectUri(partUri, RdfConstants.PD_EXT_BRANCH, binding.getBranchUri());
    	addStatementForObjectUri(partUri, RdfConstants.PD_OWNER, binding.getOwnerUri());
    	addStatementForObjectUri(partUri, binding.getPredicateToConcept(), binding.getConceptUri());
    	final Uri versionUri = binding.getVersionUri();
    	// A null version means the part is unbound. It then gets no binding or
    	// foreign-configuration statement, only owner, pin mode, equivalence id and concept.
    	if (versionUri != null) {
    		addStatementForObjectUri(partUri, RdfConstants.PD_BINDING, versionUri);
    		// Unpinned bindings never record a foreign configuration, even when bound.
    		if (!pinMode.equals(PinMode.UNPINNED)) {
    			final Uri vvcForeignConfigurationUri = binding.getVvcForeignConfigurationUri();
    			addStatementForObjectUri(partUri, RdfConstants.VVC_FOREIGN_CONFIGURATION, vvcForeignConfigurationUri);
    		}
    	}
    }
	
    /**
     * Remove the binding for the given part uri.
     * @param partUri
     */
    void removeBinding(Uri partUri) throws ProductDefinitionException {
    	removeStatements(partUri, BINDING_PREDICATES);
    }
    
    /**
     * Remove a binding.
     * @param binding
     */
    void removeBinding(PartBinding binding) throws ProductDefinitionException {
    	removeBinding( binding.getPartUri() );
    }
    
    /**
     * Remove a set of bindings.
     * @param bindings to remove.
     * @throws ProductDefinitionException 
     */
    void removeBindings( Collection<PartBinding> bindings ) throws ProductDefinitionException {
    	// Each binding is removed by its part URI alone; all its binding statements go, whatever
    	// the other fields hold.
    	for (PartBinding binding : bindings) {
			removeBinding(binding);
		}
    }
    
    /**
     * Remove the binding for the part identified by <code>partUri</code> and remove all dependent bindings.
     * 
     * @param partUri unique identifier for the configuration part for which the binding is being removed
     * @throws ProductDefinitionException
     */
    void removeBindingAndDependentBindings(final Uri partUri) throws ProductDefinitionException {
    	// Cascading removal. Example: the configuration owns part P1, which binds version V, and V
    	// owns parts P2 and P3. Removing P1 leaves no part binding V, so P2 and P3 are removed
    	// next, and so on down the tree. If another part P4 also binds V, V is still in use and P2
    	// and P3 stay.
    	final Map<Uri, PartBinding> bindings = this.getBindings();
    	// Iterate through the bindings once, pre-load the data structures we need to
    	// quickly identify what are now the "dangling" bindings once the primary binding has been removed
    	final Map<Uri, Set<Uri>> partsForOwner = new HashMap<Uri, Set<Uri>>();
    	final Map<Uri, Set<Uri>> partsBindingVersionedObject = new HashMap<Uri, Set<Uri>>();
    	final Map<Uri,Uri> boundVersionedResourceForPart = new HashMap<Uri,Uri>();
    	for (PartBinding binding : bindings.values()) {
    		final Uri owner = binding.getOwnerUri();
    		final Uri part = binding.getPartUri();
    		final Uri boundVersionedObject = binding.getVersionUri();
    		if (boundVersionedObject != null) {
    			boundVersionedResourceForPart.put(part, boundVersionedObject);
	    		Set<Uri> parts = partsBindingVersionedObject.get(boundVersionedObject);
	    		if (parts == null) {
	    			parts = new HashSet<Uri>();
	    			partsBindingVersionedObject.put(boundVersionedObject, parts);
	    		}
	    		parts.add(part);
    		}
    		Set<Uri> parts = partsForOwner.get(owner);
    		if (parts == null) {
    			parts = new HashSet<Uri>();
    			partsForOwner.put(owner, parts);
    		}
    		parts.add(part);
    	}
    	final Set<Uri> partsToRemove = new HashSet<Uri>();
    	partsToRemove.add(partUri);
    	// Each round removes its parts from every map before the next round is computed. A part
    	// can therefore be queued at most once, and the loop ends once a round finds no newly
    	// unused versioned object.
    	while (!partsToRemove.isEmpty()) {
    		// remove the binding for the parts to remove
    		for (Uri partToRemove : partsToRemove) {
        		removeStatements(partToRemove, BINDING_PREDICATES);
    		}
    		// create a list of all the parts that the parts to remove bind
    		final Set<Uri> boundVersionedObjectsForRemovedParts = new HashSet<Uri>();
    		for (Uri partToRemove : partsToRemove) {
    			final Uri boundVersionedObject = boundVersionedResourceForPart.get(partToRemove);
    			if (boundVersionedObject != null) {
    				boundVersionedObjectsForRemovedParts.add(boundVersionedObject);
    			}
    		}
    		// just removed their bindings - so remove the parts from the data
    		// structures
    		for (Uri partToRemove : partsToRemove) {
    			removePart(partToRemove, partsForOwner);
    			removePart(partToRemove, partsBindingVersionedObject);
    			boundVersionedResourceForPart.remove(partToRemove);
    		}
    		// The set is refilled below from the maps, which no longer hold the parts just
    		// removed.
    		partsToRemove.clear();
    		// now figure out all the parts that own these versioned objects
    		// if there is no part binding those versioned objects
    		// then the owner parts need to be removed 
    		for (Uri boundVersionedObject : boundVersionedObjectsForRemovedParts) {
    			final Set<Uri> partsForBoundObject = partsBindingVersionedObject.get( boundVersionedObject );
    			// A null here means removePart deleted the last part binding this object, not that
    			// it was never bound.
    			if (partsForBoundObject == null) {
    		    		// no remaining parts bind the versioned object, so remove the parts that
    				// belong to the versioned object since this versioned object is no longer 
    				// used in the configuration version
    				final Set<Uri> partsOwnedByBoundObject = partsForOwner.get(boundVersionedObject);
    				if (partsOwnedByBoundObject != null) {
    					// add these parts to the set of parts that need to be removed
    					partsToRemove.addAll(partsOwnedByBoundObject);
    				}
    			}
    		}
    	}
    }

    /**
     * Remove a part from a map that contains parts as values.  If the removal of the part from any
     * set causes the set to be empty, remove the entry from the map
     */
	private void removePart(final Uri partToRemove, Map<Uri, Set<Uri>> mapWithPartsValues	) {
		// Scans every entry because the part may be a value under any key. This costs time linear
		// in the map size for each removed part.
		final Iterator<Map.Entry<Uri, Set<Uri>>> iterator = mapWithPartsValues.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry<Uri, Set<Uri>> entry = iterator.next();
			Set<Uri> parts = entry.getValue();
			if (parts != null) {
				if (parts.remove(partToRemove)) {
					if (parts.isEmpty()) {
						iterator.remove();
					}
				}
			}
		}
	}

    /**
     * Update all bindings from parts bound to concepts identified by
     * <code>conceptUri</code> to the versioned resource <code>versionUri</code>.
     * <p>
     * If versionUri is null, the bindings are removed.
     * 
     */
    void updateBindings(Uri conceptUri, Uri versionUri) throws ProductDefinitionException {
    	// Only the binding predicate is rewritten. Owner, pin mode, branch and foreign
    	// configuration are left as they were, so with a null versionUri the part still has an
    	// owner and still counts as bound.
    	final Map<Uri, PartBinding> bindings = this.getBindings();
    	for (final PartBinding binding : bindings.values()) {
    		// only consider bindings to this concept
    		if (binding.getConceptUri().equals(conceptUri)) {
    			final Uri partUri = binding.getPartUri();
    			removeStatements(partUri.asResource(), RdfConstants.PD_BINDING.asProperty());
    			if (versionUri != null) {
    				addStatement(partUri, RdfConstants.PD_BINDING.asProperty(), versionUri.asResource());
    			}
    		}
    	}
    }
    
    /**
     * Update the binding for the given part.
     * @param binding
     * @return true if the binding was modified.
     * @throws ProductDefinitionException 
     */
    boolean updateBinding(PartBinding binding) throws ProductDefinitionException {
    	final Uri partUri = binding.getPartUri();
    	final PartBinding existingBinding = getBinding(partUri);
    	// Only an existing binding can be updated; use addBinding for a new part.
    	if (existingBinding == null) {
    		throw new IllegalArgumentException("part " + partUri + 
    			" does not have a binding in " + this.getFrontsideUriForErrorReporting());
    	}
    	// An unchanged binding writes nothing to the model and reports false.
    	if (binding.equals(existingBinding)) {
    		return false;
    	} else {
    		removeStatements(partUri, BINDING_PREDICATES);
    		addBinding(binding);
    		return true;
    	}
    }
	
    /**
     * Get a specific binding on this configuration.
     * @param partUri
     * @return The binding or null if there is no binding for the specified part.
     * @throws ProductDefinitionException
     */
    public PartBinding getBinding(final Uri partUri) throws ProductDefinitionException {
    	// A part counts as bound exactly when it has an owner statement, which matches how
    	// getPartUrisForBindings finds bound parts.
    	final Uri ownerUri = getObjectUri(partUri, RdfConstants.PD_OWNER, false);
    	if (ownerUri == null) {
    		// no binding
    		return null;
    	}
    	
    	// pin mode, etc is necessary for all bindings
    	final PinMode pinMode = PinMode.getPinMode(getObjectUri(partUri, RdfConstants.PD_EXT_PIN_MODE, true));
    	if (pinMode == null) {
    		throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
    				"unrecognized pin mode URI"));
    	}
    	final String equivalenceId = getObjectLiteralString(partUri, RdfConstants.PD_EXT_EQUIVALENCE_ID, true);
    	
    	// could be a binding to a non-configuration version, or unbound
    	final Uri versionUri = getObjectUri(partUri, RdfConstants.PD_BINDING, false);
    	
    	// it could be an item version binding
    	PartBinding binding = null;
    	// The item predicate is checked first, so if a part has both item and configuration
    	// statements it is read as an item version binding.
    	Uri conceptUri = getObjectUri(partUri, RdfConstants.PD_ITEM, false);
    	if (conceptUri != null) {
    		// item version binding
    		binding = new PartBindingToItemVersion(partUri, equivalenceId, pinMode, ownerUri, conceptUri, versionUri);
    	} else {
    		// must be configuration version
        	conceptUri = getObjectUri(partUri, RdfConstants.PD_CONFIGURATION, false);
        	// A part with an owner but neither concept predicate yields null here, and getBindings
        	// stores that null under the part's URI.
        	if (conceptUri == null) {
        		// bogus data
        		return null;
        	}
    		binding = new PartBindingToConfigurationVersion(partUri, equivalenceId, pinMode, ownerUri, conceptUri, versionUri);
    	}
    	
    	// branch is only recorded for branch-pinned bindings
    	if (pinMode.equals(PinMode.BRANCH_PINNED)
    			|| pinMode.equals(PinMode.BRANCH_PINNED_WHILE_MUTABLE)) {
    		binding.setBranchUri(getObjectUri(partUri, RdfConstants.PD_EXT_BRANCH, true));
    	}
    	// Mirrors addBinding: a foreign configuration is stored only when the binding is both
    	// pinned and bound to a version.
    	if (!pinMode.equals(PinMode.UNPINNED)
    			&& versionUri != null) {
    		binding.setVvcForeignConfigurationUri(getObjectUri(partUri, RdfConstants.VVC_FOREIGN_CONFIGURATION, true));
    	}
    	return binding;
    }
    
	/**
	 * Get the uris of all the parts that have a binding in this configuration.
	 * @return The uris of the bound parts.
	 */
    public Set<Uri> getPartUrisForBindings() {
    	final Set<Uri> partUris = new HashSet<Uri>();
    	final Model model = getModel();
    	// Any subject with an owner statement counts as a bound part; a set removes repeated
    	// subjects.
    	for (Statement statement : ModelUtils.getStatements(model, null, RdfConstants.PD_OWNER)) {
    		partUris.add( new Uri(statement.getSubject().getURI()) );
    	}
    	return partUris;
    }
    
	/**
	 * Get all the bound parts in this configuration.
	 * @return The uris of the parts mapped to their bindings.
    	 * @throws ProductDefinitionException
	 */
    Map<Uri, PartBinding> getBindings() throws ProductDefinitionException {
    	final Map<Uri, PartBinding> bindings = new HashMap<Uri, PartBinding>();
    	for (Uri partUri : getPartUrisForBindings()) {
    		// Keys come from owner statements, so a part whose binding cannot be read still
    		// appears, with a null value.
    		bindings.put(partUri, getBinding(partUri));
    	}
    	return bindings;
    }
    
    /**
     * Remove all bindings from this configuration version.
     */
    void removeAllBindings() {
    	// Only parts with an owner statement are found and cleared.
    	for (Uri partUri : getPartUrisForBindings()) {
    		removeStatements(partUri, BINDING_PREDICATES);
    	}
    }
    
	///////////////////////////
	// required statements   //
	///////////////////////////
	
	public void validateRequiredStatements() throws ProductDefinitionException {
		validateRequiredStatements(Uri.EMPTY, ProductDefinitionProperties.getUris("configurationversion.requiredPredicates"));
	}
	
	/////////////////////
	// Util            //
	/////////////////////

    private Map<Uri, Set<PartBinding>> getBindingsForOwner (Collection<PartBinding> allBindings) {
    	// Groups bindings by owner URI. An owner with no bindings has no entry rather than an
    	// empty set.
    	Map<Uri, Set<PartBinding>> bindingsForOwner = new HashMap<Uri, Set<PartBinding>>();
    	for( PartBinding binding : allBindings ) {
    		final Uri ownerUri = binding.getOwnerUri();
    		Set<PartBinding> bindings = bindingsForOwner.get(ownerUri);
    		if (bindings == null) {
    			bindings = new HashSet<PartBinding>();
    			bindingsForOwner.put(ownerUri, bindings);
    		}
    		bindings.add(binding);
    	}
    	return bindingsForOwner;
    }

    Set<Uri> getPartsBindingVersionedResource( Uri versionUri ) throws ProductDefinitionException {
    	Set<Uri> partUris = new HashSet<Uri>();
    	for( PartBinding partBinding : getBindings().values() ) {
    		// The comparison is called on versionUri, so it must not be null, while unbound
    		// bindings (null version) never match.
    		if (versionUri.equals(partBinding.getVersionUri())) {
    			partUris.add( partBinding.getPartUri() );
    		}
    	}
    	return partUris;
    }
    
    /**
     * Get the binding tree for this configuration version.  The returned binding tree will
     * have as its first level the bindings between the root node of the configuration and
     * the configuration.
     * <p>
     * This method doesn't support cyclical parts structures.  For now, it just doesn't process 
     * any nodes that is encounters twice that has a key that has previously been processed.
     * <p>
     * Additionally, this method doesn't support a part bound to both a configuration version
     * and an item version.  The deeper part of the tree will be lost.
     * 
     * @param partUri The part URI for which to return the tree. null -> config version part.
     * @return The tree.
     * @throws ProductDefinitionException 
     */
    PartBindingNode getBindingTree(final Uri partUri) throws ProductDefinitionException {
    	// configuration version bindings
    	final Map<Uri, PartBinding> bindingForPartUri = getBindings();
    	final Collection<PartBinding> bindings = bindingForPartUri.values();
    	// bindings by owner part
    	final Map<Uri, Set<PartBinding>> bindingsForOwnerMap = getBindingsForOwner(bindings);
    	// root node of tree
    	PartBindingNode rootNode = null;
    	// A null partUri builds the tree from the configuration version itself. A part with no
    	// binding yields null rather than an empty tree.
    	if( partUri == null ) {
    		// for config version -> part bindings, use a synthesized binding node
    		rootNode = new PartBindingNode(this, null);
    	} else {
    		// for part-only trees, use the selected binding as the root node
    		final PartBinding binding = bindingForPartUri.get(partUri);
    		if( binding == null ) {
    			return null;
    		} else {
    			rootNode = new PartBindingNode( this, binding );
    		}
    	}
    	// map nodes by key
    	final Map<String, PartBindingNode> bindingNodeForKey = new HashMap<String, PartBindingNode>();
    	processBindingNode( rootNode, bindingsForOwnerMap, bindingNodeForKey );
    	return rootNode;
    }
    
    /**
     * @param bindingNodeForKey maps keys to the binding tree nodes for THE ENTIRE TREE
     * (and not just for this node)
     */
    private void processBindingNode( PartBindingNode bindingNode, Map<Uri, Set<PartBinding>> bindingsForOwner, Map<String, PartBindingNode> bindingNodeForKey ) {
    	final PartBinding binding = bindingNode.getBinding();
    	// Children are the bindings whose owner is this node's bound version. The synthesized root
    	// uses this configuration version as owner, and an unbound node (null version) has no
    	// children.
    	final Uri ownerUri = (binding == null ? getFrontsideUri() : binding.getVersionUri());
    	if( ownerUri == null ) {
    		return;
    	}
		final Set<PartBinding> childBindings = bindingsForOwner.get(ownerUri);
		if (childBindings != null) {
			for (PartBinding childBinding : childBindings) {
				PartBindingNode childNode = new PartBindingNode(this, childBinding);
				String childKey = childNode.getKey();
				// Nodes are shared by key across the whole tree. A part reached a second time is
				// attached to the existing node and is not expanded again, so the result may be a
				// graph with shared nodes, and cycles do not recurse forever.
				if (bindingNodeForKey.containsKey(childKey)) {
					// this key has already been processed, so use the binding tree node that 
					// has already been encountered for this key
					childNode = bindingNodeForKey.get(childKey);
					bindingNode.addChild(childNode);
				} else {
					bindingNode.addChild(childNode);
					bindingNodeForKey.put(childKey, childNode);
					processBindingNode(childNode, bindingsForOwner, bindingNodeForKey);
				}
			}
		}
    }
    
	/**
	 * 
	 * @param versionUri A versioned resource that is the object of a technical
	 * binding in the configuration version.
	 * @return The paths to <code>versionUri</code>
	 * @throws ProductDefinitionException 
	 * @throws IllegalArgumentException if <code>versionUri</code> is not
	 * the versioned resource uri for a technical binding in this configuration
	 * version.
	 */
    List<ResourcePathImpl> getResourcePathsForVersionUri( Uri versionUri ) throws ProductDefinitionException {
    	final Collection<PartBinding> bindings = getBindings().values();
    	final Map<Uri,Set<PartBinding>> bindingsForBoundMemberMap = new HashMap<Uri,Set<PartBinding>>();
    	for( PartBinding binding : bindings ) {
    		final Uri boundMemberUri = binding.getVersionUri();
    		if (boundMemberUri != null) {
    			Set<PartBinding> bindingsForBoundMember = bindingsForBoundMemberMap.get(boundMemberUri);
    			if (bindingsForBoundMember == null) {
    				bindingsForBoundMember = new HashSet<PartBinding>();
    				bindingsForBoundMemberMap.put(boundMemberUri, bindingsForBoundMember);
    			}
    			bindingsForBoundMember.add(binding);
    		}
    	}
    	// recursively build paths for bindings from parts ... recurse until the parent is
    	// either a configuration or it has no binding.
    	if (!bindingsForBoundMemberMap.containsKey( versionUri )) {
    		throw new IllegalArgumentException("versionUri is not a bound member of the configuration version");
    	}
    	final List<ResourcePathImpl> resourcePaths = new ArrayList<ResourcePathImpl>();
    	for( PartBinding binding : bindingsForBoundMemberMap.get( versionUri ) ) {
    		// Each starting binding gets its own cycle-tracking set.
    		resourcePaths.addAll( getResourcePathsForBinding( binding, bindingsForBoundMemberMap, new HashSet<PartBinding>() ) );
    	}
    	return resourcePaths;
    }
    
    private List<ResourcePathImpl> getResourcePathsForBinding( PartBinding binding, 
    		Map<Uri,Set<PartBinding>> bindingsForBoundMemberMap, Set<PartBinding> processedBindings ) {
		final Uri ownerUri = binding.getOwnerUri(); 
    	final ResourcePathEntryImpl pathEntry = new ResourcePathEntryImpl( binding.getPartUri(), binding.getVersionUri() );
		// Recursion stops at a binding owned directly by this configuration version. The path then
		// ends with an entry for the configuration version itself, which has a null part.
		if( ownerUri.equals(this.getFrontsideUri()) ) {
			// represents a configuration-to-part binding, so return that.
			final ResourcePathEntryImpl configEntry = new ResourcePathEntryImpl( null, ownerUri );
			return Collections.singletonList( new ResourcePathImpl( Arrays.asList( new ResourcePathEntry[] { pathEntry, configEntry } ) ) );
		}
    	final List<ResourcePathImpl> paths = new ArrayList<ResourcePathImpl>();
    	final Set<PartBinding> parentBindings = bindingsForBoundMemberMap.get( ownerUri );
    	// it is possible for the parentBindings to be null if there is a binding from a configuration 
    	// to a member that is neither an item version or a vvc configuration version (e.g. anything
    	// other than a part)
    	if (parentBindings != null) {
	    	// recursive call for all parent bindings, this binding belongs on each parent path
	    	for( PartBinding parentBinding : parentBindings ) {
	    		// detect cycle - avoid it.
	    		if (processedBindings.contains(parentBinding)) {
	    			continue;
	    		}
	    		processedBindings.add(parentBinding);
	    		final List<ResourcePathImpl> parentPaths = getResourcePathsForBinding( parentBinding, bindingsForBoundMemberMap, processedBindings );
	    		for( ResourcePathImpl parentPath : parentPaths ) {
	    			parentPath.insertUpwardPathEntry(pathEntry);
	    			paths.add( parentPath );
	    		}
	    		processedBindings.remove(parentBinding);
	    	}
    	}
    	return paths;
    }
    
	/////////////////////
	// Baseline name   //
	/////////////////////
	
    /**
     * Get the name of the baseline for which this configuration version was
     * made.
     * @return The baseline name, or null if there is no baseline associated
     * with this configuration version.
     * @throws ProductDefinitionException
     */
    public String getBaselineName() throws ProductDefinitionException {
    	return getObjectLiteralString(RdfConstants.PD_EXT_BASELINE_NAME, false);
    }
    
    /**
     * Set the name of the baseline for which this configuration version was
     * made.
     * @param baselineName Or null to remove the name.
     */
    void setBaselineName (String baselineName) {
    	// Removes first, so null clears the name and a non-null value replaces it.
    	removeStatements(RdfConstants.PD_EXT_BASELINE_NAME);
    	if (baselineName != null) {
    		addStatementForObjectLiteral(RdfConstants.PD_EXT_BASELINE_NAME, baselineName);
    	}
    }
    
    
	///////////////////////////////
	// Baseline vvc time order   //
	///////////////////////////////
	
    /**
     * Get the vvc time order for which this configuration version represents a baseline.
     * @return The baseline time order, or null if no baseline is associated with this object.
     * @throws ProductDefinitionException
     */
    BigInteger getBaselineVvcTimeOrder() throws ProductDefinitionException {
    	// A value that is not an integer literal is reported as invalid RDF content, naming this
    	// resource and the predicate.
    	final Literal literal = getObjectLiteral(RdfConstants.PD_EXT_BASELINE_VVC_TIME_ORDER, false);
    	if (literal == null) {
    		return null;
    	}
    	try {
			return ModelUtils.getBigIntegerFromLiteral(literal);
		} catch (ModelUtils.IncorrectDataTypeException exception) {
			throw new ProductDefinitionInternalException(Arrays.asList( new PdError[] {
					new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
					exception.getError(getFrontsideUriForErrorReporting(), Uri.EMPTY, RdfConstants.PD_EXT_BASELINE_VVC_TIME_ORDER)}));
		}
    }
    
    /**
     * Set the vvc time order for which this configuration version represents a baseline.
     * @param timeOrder
     */
    void setBaselineVvcTimeOrder (BigInteger timeOrder) {
    	// Replaces any earlier time order, so at most one is stored.
    	removeStatements(RdfConstants.PD_EXT_BASELINE_VVC_TIME_ORDER);
    	addStatementForObjectTypedLiteral(RdfConstants.PD_EXT_BASELINE_VVC_TIME_ORDER, timeOrder);
    }
    

	//////////////
	// Patch    //
	//////////////
    
    public boolean isPatch() throws ProductDefinitionException {
    	final Literal literal = getObjectLiteral(RdfConstants.PD_EXT_IS_PATCH, false);
    	// A missing flag means not a patch.
    	return (literal == null ? false : literal.getBoolean());
    }
    
    void setIsPatch(boolean isPatch) {
    	removeStatements(RdfConstants.PD_EXT_IS_PATCH);
    	// False is stored as the absence of the statement, matching how isPatch reads a missing
    	// literal.
    	if (isPatch) {
    		addStatementForObjectTypedLiteral(RdfConstants.PD_EXT_IS_PATCH, isPatch);
    	}
    }

	///////////////////////
	// Auditable         //
	///////////////////////
    
	@Override
	public TrsChangeBuilder getTrsChangeBuilder() {
		// Name recorded as the type of tracked changes for this resource.
		return new BasicTrsChangeBuilder ( "ConfigurationVersion" );
	}

	@Override
	public boolean isModelComparisonEnabled() {
	    // Returning true makes the framework supply a comparison model, which fills
	    // comparisonBindings.
	    return true;
	}

	@Override
	public void addToAuditForCreate(TrsChangeResource trsChange) throws ProductDefinitionException {
		trsChange.setAssociatedOwnerUri( getFrontsideUri() );
	}

	@Override
	public void addToAuditForModify(TrsChangeResource trsChange) throws ProductDefinitionException {
		trsChange.setAssociatedOwnerUri( getFrontsideUri() );
		// Details of modification are only retained if the object is mutable
		// otherwise, it is unmodifiable and therefore all bindings are exactly the same.
		if( !isMutable() )
			return;
		Map<Uri,PartBinding> currentBindings = getBindings();
		// added parts are those in the current model that were not in the comparison model's bindings
		Set<Uri> addedParts = new HashSet<Uri>(currentBindings.keySet());
		// Added parts are those bound now but not in the cached comparison bindings.
		addedParts.removeAll(comparisonBindings.keySet());
		for( Uri partUri : addedParts ) {
			trsChange.addAddedPartBinding(currentBindings.get(partUri));
		}
		// removed parts are those that where in the comparison models's bindings but not in the
		// current model
		Set<Uri> removedParts = new HashSet<Uri>(comparisonBindings.keySet());
		removedParts.removeAll(currentBindings.keySet());
		for( Uri partUri : removedParts ) {
			trsChange.addRemovedPartBinding(comparisonBindings.get(partUri));
		}
		// changed parts are those that are in both sets of bindings but are not equivalent
		Set<Uri> partsInBoth = new HashSet<Uri>(currentBindings.keySet());
		partsInBoth.removeAll(addedParts);
		partsInBoth.removeAll(removedParts);
		for( Uri partUri : partsInBoth ) {
			PartBinding comparisonBinding = comparisonBindings.get(partUri);
			PartBinding currentBinding = currentBindings.get(partUri);
			// Uses equalsForAudit rather than equals to decide whether a binding counts as
			// changed.
			if( !currentBinding.equalsForAudit(comparisonBinding) ) {
				trsChange.addChangedPartBinding(currentBinding);
			}
		}
	}

	@Override
	public void addToAuditForDelete(TrsChangeResource trsChange) throws ProductDefinitionException {
		trsChange.setAssociatedOwnerUri( getFrontsideUri() );				
	}
	
	/////////////////
	// IPublicModel
	/////////////////

	@Override
	public Model getPublicModel() throws ProductDefinitionException {
		// create a new in-memory version of the model corresponding to this         
	  // naked resource
	  Resource configurationResource = getConceptUri().asResource();
	  Resource configurationVersionResource = getFrontsideUri().asResource();
	  // Part type statements are added to a separate resource built from getCopyOfModel, not to
	  // this resource's own model.
	  InternalConfigurationVersionResource convertedConfigurationVersion = new InternalConfigurationVersionResource();
	  convertedConfigurationVersion.setModel(this.getCopyOfModel());

	  for( Uri partUri : convertedConfigurationVersion.getPartUrisForBindings() ) {
		  convertedConfigurationVersion.addStatementForObjectUri(partUri, RdfConstants.RDF_TYPE, RdfConstants.PD_RDF_TYPE_PART);
	  }
	  
	  // replace all of the server-relative URIs with absolute URIs so that
	  // we have the correct identifier for the RESTful service on the server
	  Uri configurationUri = getConceptUri();
	  // Server-relative URIs are made absolute against the configuration URI so the public model
	  // names resources as the service does.
	  Model publicModel = ModelUtils.convertModelToAbsoluteUris( convertedConfigurationVersion.getModel(), configurationUri );
    
	  // enforce any namespace prefixes desired in the content
	  final Map<String,String> namespaceMap = ProductDefinitionProperties.getNamespacesMap();
    publicModel.setNsPrefix("pd", namespaceMap.get("pd"));
    publicModel.setNsPrefix("acp", namespaceMap.get("acp"));
    publicModel.setNsPrefix("ldp", namespaceMap.get("ldp"));
    publicModel.setNsPrefix("xsd", namespaceMap.get("xsd"));
		
    // make sure the public model reflects the same content change we should see from a TRS
    // change for the configuration resource.
    // first, replace the type and version statements with a clean, simple set
    // of statements to capture the configuration-configuration version relationship
    ModelUtils.removeStatements( publicModel, configurationResource.asResource(), RdfConstants.RDF_TYPE.asProperty() );
    // Version-of statements are removed for every subject, then exactly one is added below linking
    // this version to its configuration.
    ModelUtils.removeStatements( publicModel, null, RdfConstants.DCTERMS_IS_VERSION_OF.asProperty() );
    publicModel.add( configurationResource, RdfConstants.RDF_TYPE.asProperty(), RdfConstants.PD_RDF_TYPE_CONFIGURATION.asResource() );
    publicModel.add( configurationVersionResource, RdfConstants.RDF_TYPE.asProperty(), RdfConstants.PD_RDF_TYPE_CONFIGURATION_VERSION.asResource() );
    publicModel.add( configurationVersionResource, RdfConstants.DCTERMS_IS_VERSION_OF.asProperty(), configurationResource );

    // second, make sure all of the extension properties that are not exposed
    // are removed - i.e., the branch URI, the history root, the explicitly updated flag
    ModelUtils.removeStatements(publicModel, null, RdfConstants.PD_EXT_BRANCH.asProperty());
    ModelUtils.removeStatements(publicModel, null, RdfConstants.PD_EXT_HISTORY_ROOT.asProperty());
    ModelUtils.removeStatements(publicModel, null, RdfConstants.PD_EXT_EXPLICITLY_UPDATED.asProperty());
    ModelUtils.removeStatements(publicModel, null, RdfConstants.VVC_FOREIGN_CONFIGURATION.asProperty());
    ModelUtils.removeStatements(publicModel, null, RdfConstants.VVC_POINT.asProperty());
    ModelUtils.removeStatements(publicModel, null, RdfConstants.PD_EXT_POINT_FOR_MAPPING.asProperty());
    // remove the statements that describe the part bindings
    ModelUtils.removeStatements(publicModel, null, RdfConstants.PD_ITEM.asProperty());
    ModelUtils.removeStatements(publicModel, null, RdfConstants.PD_CONFIGURATION.asProperty());
    ModelUtils.removeStatements(publicModel, null, RdfConstants.PD_OWNER.asProperty());
    
    ModelUtils.removeStatements(publicModel, null, RdfConstants.PD_EXT_EQUIVALENCE_ID.asProperty());
    ModelUtils.removeStatements(publicModel, null, RdfConstants.PD_EXT_VVC_ENUMERATION_VALUE_FOR_PURPOSE.asProperty());

    removeNonTrsExposedReifiedStatements(publicModel);
    
    // now, copy any statements that should appear on the configuration resource
    // but need to be on the configuration version resource
	  final List<Uri> predicatesForCopiedStatements = ProductDefinitionProperties.getUris("configurationversion.copy.predicates.configurationSubject");
		// The predicates to copy come from the
		// "configurationversion.copy.predicates.configurationSubject" property.
		for( Uri predicate : predicatesForCopiedStatements ) {
			ModelUtils.copyStatementsWithNewSubject(publicModel, configurationUri, predicate, getFrontsideUri());
		}
		
	  // add the acp statements to the public model
		Uri acpUri = TrsAccessControlService.getTrsAccessControlUri(getFrontsideUri());
    publicModel.add(configurationResource, RdfConstants.ACP_ACCESS_CONTROL.asProperty(), acpUri.asResource());
    publicModel.add(configurationVersionResource, RdfConstants.ACP_ACCESS_CONTROL.asProperty(), acpUri.asResource());

		return publicModel;
	}
	
	
	////////////////////////
	// finalize/initialize
	////////////////////////
	
	@Override
	void setComparisonModel( Model comparisonModel ) {
		super.setComparisonModel(comparisonModel);
		// whenever the comparison model is set, we want to cache the bindings that exist on the resource
		// in this case, we will use our standard method for getting bindings from a stored model
		// for the comparison model instead of the current model
		try {
			// A temporary resource reads the comparison model with the same getBindings logic used
			// for the current model.
			InternalConfigurationVersionResource configurationVersion = new InternalConfigurationVersionResource();
			configurationVersion.setModel(comparisonModel);
			comparisonBindings = configurationVersion.getBindings();
		} catch (ProductDefinitionException exception) {
			exception.log();
			// On failure the comparison is treated as having no bindings, so every current binding
			// is then reported as added.
			comparisonBindings = Collections.emptyMap();
		}
	}
	
	////////////////////////
	// utilities          //
	////////////////////////
	
	/**
	 * Holder so that the pattern is only built when it is first used.
	 */
	private static class PatterHolder {
		/**
		 * The pattern is built on first use of matchesUri, and the storage service must be
		 * available then. Pattern.quote makes every character of the storage-area URI match
		 * literally. Example: for an area URI "A", any URI starting "A/configurationVersion_"
		 * matches.
		 */
		private static Pattern CONFIGURATION_VERSION_RE = 
			Pattern.compile("^" + Pattern.quote(
					ProductDefinitionUtils.getPdStorageService().getStorageArea().getFrontsideUri().append("/" + RESOURCE_NAME_PREFIX).asUriString()) + ".*");
	}
	
	/**
	 * Whether otherwise unknown URI has the pattern for being a configuration version resource.
	 * @param uri
	 * @return true if the resourceUri represents a config version resource.
	 */
	static boolean matchesUri(Uri uri) {
		// The whole URI must match, but the pattern ends in ".*", so this is a prefix test.
		return PatterHolder.CONFIGURATION_VERSION_RE.matcher(uri.asUriString()).matches();
	}
}
