/*
 * Holds a configuration point as a map from dimension URI to enumeration value URI, and moves it
 * to and from an RDF resource. In the model the point is a blank node linked from the point
 * subject by the dimensions predicate. That blank node has one statement per dimension, with the
 * dimension URI as predicate and the value URI as object. The constructors fill the map from URIs,
 * from V&V resources or from an existing model, and nothing changes it afterwards. Other methods
 * turn the URIs into display pairs or resources, and equality and hashing rest on the map alone.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePair;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePairMap;
import com.ibm.relm.productdefapi.VvcDimensionKey;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to hold a Configuration point but also knows how to store and retrieve itself to and from a resource.
 */
class PointDescriptor {
   /**
    * Predicate that links a point subject to the blank node holding its dimension statements.
    */
   private static final Property DIMENSIONS_PREDICATE = RdfConstants.PD_EXT_DIMENSIONS.asProperty();
   
   /**
    * Each dimension appears once, so a later entry for the same dimension URI replaces an earlier
    * one; for example, a Uri key and a VvcDimensionResource key with the same frontside URI
    * collapse to one entry.
    */
   private final Map<Uri, Uri> dimensionValueUris = new HashMap<Uri, Uri>();

   /**
    * Creates a new (unmodifiable) empty point descriptor.
    */
   PointDescriptor() {
   }
   
   /**
    * Creates a new (unmodifiable) point descriptor.
    * @param dimensionsAndValues A map of dimensions to their values, each given as a URI or as a resource
    */
   PointDescriptor(Map<?, ?> dimensionsAndValues) {
      // A null map is rejected, while an empty map gives an empty point, just as the no-argument
      // constructor does.
      if (dimensionsAndValues == null)
         throw new NullPointerException("null dimensionValueUris");
      

      // Keys and values can be Uri or V&V resources
      for (Map.Entry<?, ?> dimensionAndValue : dimensionsAndValues.entrySet()) {
         Object key = dimensionAndValue.getKey();
         Uri dimensionUri = null;
         // Keys may mix Uri and VvcDimensionResource; any other key type, including null, throws
         // IllegalArgumentException.
         if (key instanceof Uri)
            dimensionUri = (Uri)key;
         else if (key instanceof VvcDimensionResource)
            dimensionUri = ((VvcDimensionResource)key).getFrontsideUri();
         else
            throw new IllegalArgumentException("map key is neither a Uri nor a VvcDimensionResource");

         Object value = dimensionAndValue.getValue();
         Uri dimensionValueUri = null;
         // Values likewise accept Uri or VvcEnumerationValueResource and reject anything else,
         // null included.
         if (value instanceof Uri)
            dimensionValueUri = (Uri)value;
         else if (value instanceof VvcEnumerationValueResource)
            dimensionValueUri = ((VvcEnumerationValueResource)value).getFrontsideUri();
         else
            throw new IllegalArgumentException("map value is neither a Uri nor a VvcDimensionResource");
         
         this.dimensionValueUris.put(dimensionUri, dimensionValueUri);
      }
   }
   
   PointDescriptor(AbstractPdRdfResource pdResource, Resource pointUri) throws ProductDefinitionException {
      Model model = pdResource.getModel();
      try {
         Resource dimensionEnumerationsResource = ModelUtils.getResourceForSubjectAndPredicate(model, pointUri, DIMENSIONS_PREDICATE, true);
         // Each statement on the blank node becomes one entry, with the predicate URI as the
         // dimension and the object URI as the value.
         for (Statement stmt : ModelUtils.getStatements(model, dimensionEnumerationsResource, null, null)) {          
            Uri dimensionUri = new Uri(stmt.getPredicate().getURI());
            Uri dimensionValueUri = new Uri(stmt.getObject().asResource().getURI());
            this.dimensionValueUris.put(dimensionUri, dimensionValueUri);
         }
      } catch (ModelUtils.BadStatementException e) {
         // A malformed statement is reported against the resource's frontside URI for error
         // reporting.
         throw new ProductDefinitionInternalException(e.getError(pdResource.getFrontsideUriForErrorReporting()));
      }     
   }

   Map<Uri, Uri> getDimensionAndValueUris() {
      // Read-only view, so callers cannot alter the point through it.
      return Collections.unmodifiableMap(dimensionValueUris);
   }
   
   boolean isEmpty() {
      return dimensionValueUris.isEmpty();
   }
   
   int size() {
      return dimensionValueUris.size();
   }
   
   /**
    * Stores this point descriptor in the resource.
    * @param pdResource a resource
    */
   void storeInResource(AbstractPdRdfResource pdResource, Resource pointUri) {
      Model model = pdResource.getModel();
      // Each call adds a new blank node, so replacing a stored point needs removeFromResource
      // first; otherwise the point subject ends up with two dimension nodes.
      Resource dimensionEnumerationsResource = pdResource.createBlankNode(); 
      model.add(pointUri, DIMENSIONS_PREDICATE, dimensionEnumerationsResource);

      // For example, a map of {d1 -> v1, d2 -> v2} adds two statements on the blank node, one with
      // predicate d1 and object v1 and one with predicate d2 and object v2.
      for (Map.Entry<Uri, Uri> entry : dimensionValueUris.entrySet()) {
         Uri dimensionUri = entry.getKey();
         Property dimensionProperty = dimensionUri.asProperty();
         Uri dimensionValueUri = entry.getValue();
         Resource dimensionValueResource = dimensionValueUri.asResource();
         model.add(dimensionEnumerationsResource, dimensionProperty, dimensionValueResource);
      }
   }

   /**
    * Removes the dimensions for point Uri from the resource. 
    * @param pdResource a resource
    * @param pointUri
    * @throws ProductDefinitionException 
    */
   static void removeFromResource(AbstractPdRdfResource pdResource, Resource pointUri) throws ProductDefinitionException {
      try {
         Model model = pdResource.getModel();
         // With false, an absent dimensions node comes back as null, so removing a point that has
         // nothing stored leaves the model unchanged.
         Resource dimensionEnumerationsResource = ModelUtils.getResourceForSubjectAndPredicate(model, pointUri, DIMENSIONS_PREDICATE, false);
         if (dimensionEnumerationsResource != null) {
            // Removes every dimension statement on the blank node and then the link from the point
            // subject, so nothing of the stored point stays in the model.
            model.remove(ModelUtils.getStatements(model, dimensionEnumerationsResource, null, null));
            model.remove(pointUri, DIMENSIONS_PREDICATE, dimensionEnumerationsResource);
         }
      } catch (ModelUtils.BadStatementException e) {
         throw new ProductDefinitionInternalException(e.getError(pdResource.getFrontsideUriForErrorReporting()));
      }     
   }
   
   /**
    * Gets a map of dimension/enumeration pairs as a {@link VvcDimensionEnumerationValuePairMap}.
    */
   VvcDimensionEnumerationValuePairMap getVvcDimensionEnumerationValuePairMap() throws ProductDefinitionException {
      VvcDimensionEnumerationValuePairMap map = new VvcDimensionEnumerationValuePairMap();
      for (Map.Entry<Uri, Uri> entry : dimensionValueUris.entrySet()) {
         Uri dimensionUri = entry.getKey();
         // The dimension key and the value display name both come from
         // DimensionAndValueDisplaynameCache, and each pair also keeps both URIs.
         VvcDimensionKey dimensionKey = DimensionAndValueDisplaynameCache.getDimensionKey(dimensionUri);
         Uri enumerationValueUri = entry.getValue();
         String valueDisplayName = DimensionAndValueDisplaynameCache.getDimensionValueDisplayname(enumerationValueUri);
         VvcDimensionEnumerationValuePair pair = new VvcDimensionEnumerationValuePair(dimensionUri, dimensionKey, enumerationValueUri, valueDisplayName);
         map.addDimensionEnumerationValuePair(pair);
      }
      return map;
   }

   Map<VvcDimensionResource, VvcEnumerationValueResource> getDimensionsAndValues() throws ProductDefinitionException {
      Map<VvcDimensionResource, VvcEnumerationValueResource> result = new HashMap<VvcDimensionResource, VvcEnumerationValueResource>();
      for (Map.Entry<Uri, Uri> dimensionAndValueUri : dimensionValueUris.entrySet()) {
         // Each dimension URI and value URI is loaded as a typed resource through ResourceUtils,
         // and any ProductDefinitionException from that lookup propagates to the caller.
         VvcDimensionResource dimensionResource = ResourceUtils.getResource(dimensionAndValueUri.getKey(), VvcDimensionResource.class);
         VvcEnumerationValueResource valueResource = ResourceUtils.getResource(dimensionAndValueUri.getValue(), VvcEnumerationValueResource.class);
         result.put(dimensionResource, valueResource);
      }
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof PointDescriptor) {
         // Two points are equal when they map the same dimension URIs to the same value URIs, no
         // matter whether they were built from URIs, resources or a model.
         return dimensionValueUris.equals(((PointDescriptor)obj).dimensionValueUris);
      } else
         return false;
   }

   @Override
   public int hashCode() {
      // Matches equals, because both depend only on the dimension-to-value map.
      return dimensionValueUris.hashCode();
   }

   @Override
   public String toString() {
      return dimensionValueUris.toString();
   }
}
