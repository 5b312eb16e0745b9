package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a node in a binding-to-concept graph.  When traversing the graph,
 * we discover nodes that represent combinations of a configuration and a part binding
 * related to the configuration.
 * 
 *
 */
class PartBindingNode {

	/** owner resource (ConfigurationVersion) */
	private final InternalConfigurationVersionResource configuration;
	
	/** part binding or null if this is a CV that has no bindings */
	private final PartBinding binding;
	
	/** child nodes */
	private final Set<PartBindingNode> children = new HashSet<PartBindingNode>();

	/**
	 * Creates a part binding node with the specified configuration and binding.
	 * @param configuration
	 *    configuration that owns the binding
	 * @param binding
	 *    the binding, or null if the configuration has no bindings
	 */
	PartBindingNode( InternalConfigurationVersionResource configuration, PartBinding binding ){
		if( configuration == null ){
			throw new NullPointerException("null configuration"); 
		}
		
		this.configuration = configuration;
		this.binding = binding;
	}
	
	/**
	 * @return the configuration associated with this node
	 */
	InternalConfigurationVersionResource getConfiguration(){
		return configuration; 
	}
	
	/**
	 * @return the binding for this node
	 */
	PartBinding getBinding(){
		return binding; 
	}
	
	/**
	 * Adds a child.
	 * @param child
	 */
	void addChild( PartBindingNode child ){
		if( child == null ){
			throw new NullPointerException("null child"); 
		}
		
		// Children form a set, so a node equal to an existing child is kept once.
		children.add(child); 
	}
	
	/**
	 * Adds children.
	 * @param childrenToAdd
	 *   children to be added
	 */
	void addChildren( Collection<PartBindingNode> childrenToAdd ){
		if( childrenToAdd == null ){
			throw new NullPointerException("null childrenToAdd"); 
		}
		
		children.addAll(childrenToAdd); 
	}
	
	/**
	 * @return the set of children
	 */
	Set<PartBindingNode> getChildren(){
		// Read-only view that still reflects later additions.
		return Collections.unmodifiableSet(children); 
	}

	
	/**
	 * Returns concept to VDC/CV URIs mapping for binding-to-concept graph, 
	 * starting at the current (root) node.
	 * @return
	 *   The concept to VDC/CV URIs mapping
	 */
	Map<Uri, Set<Uri>> getConceptAndBoundVersionUris(){
		Map<Uri, Set<Uri>> versionUrisForConceptUri = new HashMap<Uri, Set<Uri>>(); 
		Set<PartBindingNode> processedNodes = new HashSet<PartBindingNode>();
		List<PartBindingNode> nodesToProcess = new ArrayList<PartBindingNode>();
		// Breadth-first walk from this node. processedNodes stops cycles from looping, and a node
		// queued twice only re-adds the same entries.
		nodesToProcess.add(this); 
		
		while( !nodesToProcess.isEmpty() ){
			PartBindingNode node = nodesToProcess.remove(0);
			// Every reachable node needs a binding; a node built with a null binding makes
			// getBinding() return null here.
			Uri conceptUri = node.getBinding().getConceptUri(); 
			Uri versionUri = node.getBinding().getVersionUri(); 
			Set<Uri> versionUrisForThisConcept = versionUrisForConceptUri.get(conceptUri);
			
			if( versionUrisForThisConcept == null ){
				versionUrisForThisConcept = new HashSet<Uri>(); 
				versionUrisForConceptUri.put(conceptUri, versionUrisForThisConcept); 	
			}
			
			// Unpinned bindings store a null version, so a concept's set may contain null.
			versionUrisForThisConcept.add(versionUri); 
			processedNodes.add(node);
			
			for( PartBindingNode childNode : node.getChildren() ){
				if( !processedNodes.contains(childNode)){
					nodesToProcess.add(childNode);
				}
			}
		}
		
		return versionUrisForConceptUri; 
	}
	
	/**
	 * Returns a string in the BNF format: <br>
	 * configurationUri + binding.getKey
	 * @return
	 *    a hash key for a tree that starts at this node
	 */
	String getKey(){
		// For example, "cfg+null" for a node without a binding, otherwise "cfg+" followed by the
		// binding's key.
		return   configuration.getFrontsideUri().asUriString() + '+' +
				(binding == null ? "null" : binding.getKey());  //$NON-NLS-1$
	}

	@Override
	public boolean equals( Object otherObject ){
		if( otherObject instanceof PartBindingNode ){
			PartBindingNode otherNode = (PartBindingNode)otherObject; 
			if( configuration.equals(otherNode.configuration) ) {}
			else{
				return false; 
			}
			if( binding == null ) {
				if( otherNode.binding == null ) {
					return true;
				}
				else{
					return false;
				}
			}
			else{
				return binding.equals(otherNode.binding); 
			}
		}
		else{
			return false; 
		}
	}
	
	@Override
	public int hashCode(){
		// Uses the same configuration and binding that equals compares; a null binding contributes
		// 0.
		return configuration.hashCode() * 13 +
			   ( binding == null ? 0 : binding.hashCode() ); 
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder(); 
		builder.append("BindingNode("); 
		builder.append(configuration.getFrontsideUri()); 
		builder.append(", "); 
		builder.append(binding == null ? "null" : binding.toString());
		builder.append(')');
		
		return builder.toString(); 
	}
	
}
