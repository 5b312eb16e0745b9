package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.EnumerationResource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ImportResultResource;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.NamedCollectionResource;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.SavedQueryResource;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.resource.format.IRdfJPIMappingService;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Resource factory that creates PD RDF resources from RDF models or HTTP responses retrieved
 * from the server.
 */
public class PdResourceFactory implements IResourceFactory<AbstractPdRdfResource> {
   /**
    * Map used to choose the type of AbstractPdResource to create for each RDF type URI.
    */
   private static final Map<Uri, Class<? extends AbstractPdRdfResource>> FACTORY_MAP = new HashMap<Uri, Class<? extends AbstractPdRdfResource>>();

   /**
    * Map like the above but for user-defined resource classes, registered through
    * {@link #addUserFactoryMapEntry(Uri, Class)}. It is consulted only when the above map has no entry.
    */
   private static Map<Uri, Class<? extends AbstractPdRdfResource>> USER_FACTORY_MAP;

   static {
      // Each rdf:type URI maps to one class; a second put for the same URI would replace the
      // first. Every class listed needs an accessible no-argument constructor, because
      // createResource instantiates it by reflection.
      FACTORY_MAP.put(RdfConstants.PD_RDF_TYPE_ITEM, ItemResource.class);
      FACTORY_MAP.put(RdfConstants.PD_RDF_TYPE_PART, PartResource.class);
      FACTORY_MAP.put(RdfConstants.PD_RDF_TYPE_VIEW, ViewResource.class);
      FACTORY_MAP.put(RdfConstants.PD_RDF_TYPE_ITEM_VERSION, ItemVersionResource.class);
      FACTORY_MAP.put(RdfConstants.PD_EXT_RDF_TYPE_ENUMERATION, EnumerationResource.class);
      FACTORY_MAP.put(RdfConstants.PD_EXT_RDF_TYPE_COUNTER, CounterResource.class);
      FACTORY_MAP.put(RdfConstants.PD_EXT_RDF_TYPE_NAMED_COLLECTION, NamedCollectionResource.class);
      FACTORY_MAP.put(RdfConstants.PD_EXT_RDF_TYPE_VVC_ADMIN, VvcAdminResource.class);
      FACTORY_MAP.put(RdfConstants.TRS_RDF_TYPE_TRACKED_RESOURCE_SET, TrackedResourceSetResource.class);
      FACTORY_MAP.put(RdfConstants.TRS_RDF_TYPE_CHANGELOG, TrsChangeLogResource.class);
      FACTORY_MAP.put(RdfConstants.TRS_RDF_TYPE_CREATION, TrsChangeCreationResource.class);
      FACTORY_MAP.put(RdfConstants.TRS_RDF_TYPE_MODIFICATION, TrsChangeModificationResource.class);
      FACTORY_MAP.put(RdfConstants.TRS_RDF_TYPE_DELETION, TrsChangeDeletionResource.class);
      FACTORY_MAP.put(RdfConstants.TRS_RDF_TYPE_BASE, TrsBaseResource.class);
      FACTORY_MAP.put(RdfConstants.PD_EXT_RDF_TYPE_UPGRADE, UpgradeResource.class);
      FACTORY_MAP.put(RdfConstants.PD_EXT_RDF_TYPE_DIMENSION_SCOPE, DimensionScopeResource.class);
      FACTORY_MAP.put(RdfConstants.PD_EXT_RDF_TYPE_SAVED_QUERY, SavedQueryResource.class);
      FACTORY_MAP.put(RdfConstants.PD_EXT_RDF_TYPE_EXTERNAL_ENUMERATIONS, ExternalEnumerationsResource.class);
      FACTORY_MAP.put(RdfConstants.PD_EXT_RDF_TYPE_USER_CONTEXT, UserContextResource.class);
      FACTORY_MAP.put(RdfConstants.OWL_RDF_TYPE_ONTOLOGY, OntologyResource.class);
      FACTORY_MAP.put(RdfConstants.PD_EXT_RDF_TYPE_IMPORT_RESULT, ImportResultResource.class);
      FACTORY_MAP.put(RdfConstants.PD_RDF_TYPE_CONFIGURATION_VERSION, ConfigurationVersionResource.class);
      FACTORY_MAP.put(RdfConstants.PD_RDF_TYPE_CONFIGURATION, ConfigurationResource.class);
      // Created in the static block so that add, clear and lookup never see a null map.
      USER_FACTORY_MAP = new HashMap<Uri, Class<? extends AbstractPdRdfResource>>();
   }

   /**
    * Creates a new resource from an HTTP response.
    * 
    * <p>
    * The content of the response is read as RDF/XML, converted by the mapping service from
    * {@link ProductDefinitionUtils#getRdfJpiMappingService()} and passed to {@link
    * #createResource(Model, Uri, Uri, String)}. The returned resource is marked as existing.
    * </p>
    * 
    * @param frontsideUri URI used to fetch this resource.
    * @param serversideUri URI of this resource as used on the server and convertible to frontsideUri.
    * @param response HTTP response. This must include an ETag header, otherwise a
    *          ProductDefinitionInternalException is thrown.
    */
   public AbstractPdRdfResource createResource(Uri frontsideUri, Uri serversideUri, HttpResponse response) throws ProductDefinitionException {
      // The explicit checks fail before the response is read, with a message naming the null
      // argument.
      if (frontsideUri == null) {
         throw new NullPointerException("null frontsideUri.");
      }
      if (serversideUri == null) {
         throw new NullPointerException("null serversideUri.");
      }
      if (response == null) {
         throw new NullPointerException("null response.");
      }

      try {
         RdfJsonEntity jpiEntity = new RdfJsonEntity(response, "application/rdf+xml");
         
         // Only the first ETag header is used if several are present.
         Header etagHeader = response.getFirstHeader("ETag");
         if (etagHeader == null) {
            // All calls that return a single resource or a list of resources (including Search)
            // should have an Etag.
            throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "Missing ETAG header.", null, response));
         }
         
         Model model = jpiEntity.getModel();
         
         IRdfJPIMappingService rdfJpiMappingService = ProductDefinitionUtils.getRdfJpiMappingService();
         try {
            // The model is converted in place before any resource is built, so the resource only
            // ever holds the converted URIs.
            rdfJpiMappingService.convertRdfModel(model,
                  com.ibm.team.jfs.app.resource.format.IRdfJPIMappingService.MappingDirection.TO_URL, null, true);
         } catch (TeamRepositoryException e) {
            // The checked repository exception is wrapped so that callers deal with
            // ProductDefinitionException only.
            throw new ProductDefinitionInternalException(e);
         }

         AbstractPdRdfResource pdResource = createResource(jpiEntity.getModel(), frontsideUri, serversideUri, etagHeader.getValue());
         // The resource came from the server, so it is marked existing. The model-only overload
         // below leaves this flag unset.
         pdResource.setResourceExists(true);
         return pdResource;
      } catch (IOException e) {
         // I/O failures from reading the response surface as internal errors, not IOException.
         throw new ProductDefinitionInternalException(e);
      }
   }  

   /**
    * Creates a new (unsaved) resource for the RDF model passed in.
    * <p>
    * The type of this resource (obtained by looking up the rdf:type predicate) must be
    * supported by this class, either built in or registered as a user-defined class.
    * </p>
    * 
    * @param model The RDF.
    * @param frontsideUri The resource URI.
    * @param serversideUri The server-side resource URI.
    * @param etag The resource Etag, or <code>null</code>.
    * @throws ProductDefinitionException ProductDefinitionInternalException if the rdf:type of the
    *           resource cannot be determined or is unknown, or if the resource class cannot be
    *           instantiated.
    */
   AbstractPdRdfResource createResource(Model model, Uri frontsideUri, Uri serversideUri, String etag) throws ProductDefinitionException {
      try {
         // Get the resource type so we know what subtype of PdResource to create.
         Uri rdfType = getRdfTypeFromModel(model, frontsideUri);

         // Built-in types are looked up first, so a user entry registered for a built-in rdf:type
         // is never used.
         Class<? extends AbstractPdRdfResource> resourceClass = FACTORY_MAP.get(rdfType);
         if (resourceClass == null)
            resourceClass = USER_FACTORY_MAP.get(rdfType);
         if (resourceClass == null) {
            throw new ProductDefinitionInternalException(
                  new PdError(ErrorDefinition.INVALID_RDF_TYPE,
                        Arrays.asList((frontsideUri == null ? "" : frontsideUri.asUriString()),
                        rdfType.asUriString())));
         }
         // Requires a public no-argument constructor. Reflection failures are rethrown below as
         // internal errors.
         AbstractPdRdfResource pdResource = resourceClass.newInstance();
         // The model and URIs are set after construction, so a constructor of a resource class
         // cannot rely on them.
         pdResource.setModel(model);
         pdResource.setFrontsideUri(frontsideUri);
         pdResource.setServersideUri(serversideUri);
         pdResource.setEtag(etag);
         return pdResource;
      } catch (IllegalAccessException e) {
         throw new ProductDefinitionInternalException(e);
      } catch (InstantiationException e) {
         throw new ProductDefinitionInternalException(e);
      }
   }
   
   private static Uri getRdfTypeFromModel(Model model, Uri frontsideUri) throws ProductDefinitionException {
      Uri rdfTypeUri = null;
      try {
         rdfTypeUri = ModelUtils.getUriForPredicate(model, RdfConstants.RDF_TYPE, true);
      } catch (ModelUtils.BadStatementException e) {
         throw new ProductDefinitionInternalException(Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
               e.getError(frontsideUri == null ? "" : frontsideUri.asUriString())));
      }
      return rdfTypeUri;
   }
   
   /**
    * The user map is static, so clearing or adding affects every factory instance. Adding an entry
    * for an already registered type replaces the earlier class.
    */
   static void clearUserFactoryMap() {
      USER_FACTORY_MAP.clear();
   }
   
   static void addUserFactoryMapEntry(Uri rdfTypeUri, Class<? extends AbstractPdRdfResource> pdResourceClass) {
      USER_FACTORY_MAP.put(rdfTypeUri, pdResourceClass);
   }
}
