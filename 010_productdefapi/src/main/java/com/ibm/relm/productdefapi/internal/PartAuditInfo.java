/*
 * Holds a concept URI for a part binding in an audit log, along with whether the owning versioned
 * resource is a configuration version or a data-item version. The flag only picks which predicate
 * links to the concept. Equality and hashing depend on the concept URI alone.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

/**
 * A PartAuditInfo object contains information for a concept/part in a
 * part binding (configuration/view or data-item item/part) in an
 * audit log.
 * 
 *
 */
class PartAuditInfo {
	
	private final Uri    conceptUri;
	private final boolean isForConfigurationVersion;
	
	/**
	 * A null conceptUri is rejected here because equals, hashCode and toString dereference it
	 * without further checks.
	 */
	PartAuditInfo( Uri conceptUri, boolean isForConfigurationVersion ){
		
		if( conceptUri == null ){
			throw new NullPointerException("null conceptUri");  //$NON-NLS-1$			
		}
		
		this.conceptUri = conceptUri;
		this.isForConfigurationVersion = isForConfigurationVersion;
				
	}

	PartAuditInfo( InternalPartResource part ) throws ProductDefinitionException {
		this( part.getConceptUri(), part.isForConfigurationVersion() );
	}
	
	/**
	 * @return the concept URI
	 */
	Uri getConceptUri(){
		return conceptUri;
	}
	
	/**
	 * @return the isForConfigurationVersion
	 */
	boolean isForConfigurationVersion(){
		return isForConfigurationVersion;
	}

	/**
	 * When the flag is true the result is PD_CONFIGURATION; when it is false the result is
	 * PD_ITEM.
	 */
	Uri getPredicateForConcept(){
		return isForConfigurationVersion ? 
			    RdfConstants.PD_CONFIGURATION : RdfConstants.PD_ITEM;
	}

	/**
	 * Two instances with the same concept URI are equal even when their isForConfigurationVersion
	 * flags differ. This matches hashCode, which also uses only the concept URI.
	 */
	@Override
	public boolean equals( Object otherObject ){
		if( otherObject instanceof PartAuditInfo ){
			PartAuditInfo otherPartInfo = (PartAuditInfo)otherObject;
			return conceptUri.equals(otherPartInfo.conceptUri);
		}
		else{
			return false; 
		}
	}

	@Override
	public int hashCode(){
		return conceptUri.hashCode();
	}

	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append( "PartAuditInfo(\""); //$NON-NLS-1$
		builder.append( conceptUri.asUriString() );
		builder.append( "\")"); //$NON-NLS-1$
		return builder.toString();
	}
	
}
