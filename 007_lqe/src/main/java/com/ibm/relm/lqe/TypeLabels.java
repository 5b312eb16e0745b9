package com.ibm.relm.lqe;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.relm.util.New;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Display labels of RDF types, read from the query engine and kept for a while. A type is labelled
 * by its rdfs:label or by the dcterms:title of a resource shape that describes it; a type with
 * neither gets the last segment of its URI.
 */
public class TypeLabels
{
   private static final Logger log = Logger.getLogger(TypeLabels.class);

   private static final String LABELS_QUERY =
         "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" + //$NON-NLS-1$
         "PREFIX dcterms: <http://purl.org/dc/terms/>\n" + //$NON-NLS-1$
         "PREFIX oslc: <http://open-services.net/ns/core#>\n" + //$NON-NLS-1$
         "SELECT ?type ?label WHERE {\n" + //$NON-NLS-1$
         "  VALUES (?type) {\n%s}\n" + //$NON-NLS-1$
         "  { ?type rdfs:label ?label } UNION { ?shape oslc:describes ?type . ?shape dcterms:title ?label }\n" + //$NON-NLS-1$
         "}"; //$NON-NLS-1$

   private static class CachedLabel
   {
      final String label;
      final long expiresAt;

      CachedLabel(String label, long expiresAt)
      {
         this.label = label;
         this.expiresAt = expiresAt;
      }
   }

   private final Map<String, CachedLabel> cache = new ConcurrentHashMap<String, CachedLabel>();
   private final long timeToLiveMillis;

   private TypeLabels(long timeToLive, TimeUnit unit)
   {
      this.timeToLiveMillis = unit.toMillis(timeToLive);
   }

   /**
    * @return type labels that are kept for 10 minutes
    */
   public static TypeLabels createDefault()
   {
      return new TypeLabels(10, TimeUnit.MINUTES);
   }

   /**
    * Returns a label for every given type URI. Labels not cached (or expired) are fetched from the
    * query engine in one query.
    *
    * @param lqe the query engine to ask
    * @param rdfTypes the type URIs
    * @return type URI to label, with an entry for each given type
    */
   public Map<String, String> getLabels(LqeSparqlService lqe, List<String> rdfTypes)
   {
      Map<String, String> labels = New.hashMap(rdfTypes.size());
      List<String> missing = New.arrayList();
      long now = System.currentTimeMillis();
      for (String rdfType : rdfTypes) {
         CachedLabel cached = cache.get(rdfType);
         if (cached != null && cached.expiresAt > now) {
            labels.put(rdfType, cached.label);
         } else if (!missing.contains(rdfType)) {
            missing.add(rdfType);
         }
      }
      if (missing.isEmpty()) {
         return labels;
      }

      Map<String, String> fetched = fetchLabels(lqe, missing);
      long expiresAt = System.currentTimeMillis() + timeToLiveMillis;
      for (String rdfType : missing) {
         String label = fetched != null ? fetched.get(rdfType) : null;
         if (label == null) {
            label = lastUriSegment(rdfType);
         }
         if (fetched != null) {
            cache.put(rdfType, new CachedLabel(label, expiresAt));
         }
         labels.put(rdfType, label);
      }
      return labels;
   }

   private static Map<String, String> fetchLabels(LqeSparqlService lqe, List<String> rdfTypes)
   {
      Map<String, String> labels = New.hashMap(rdfTypes.size());
      StringBuilder values = new StringBuilder();
      for (String rdfType : rdfTypes) {
         values.append("(<").append(rdfType).append(">)\n"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      try {
         ResultSet resultSet = lqe.executeQuery(LqeSparqlService.QueryType.REGULAR, String.format(LABELS_QUERY, values));
         while (resultSet.hasNext()) {
            QuerySolution solution = resultSet.next();
            RDFNode type = solution.get("type"); //$NON-NLS-1$
            RDFNode label = solution.get("label"); //$NON-NLS-1$
            if (type == null || !type.isURIResource() || label == null || !label.isLiteral()) {
               continue;
            }
            String uri = type.asResource().getURI();
            Literal literal = label.asLiteral();
            // A label in no language or in the server's language is preferred over others.
            String language = literal.getLanguage();
            boolean preferred = language == null || language.isEmpty()
                  || language.startsWith(Locale.getDefault().getLanguage());
            if (!labels.containsKey(uri) || preferred) {
               labels.put(uri, literal.getLexicalForm());
            }
         }
      }
      catch (JfsException e) {
         // Labels are only for display: without the query engine the URI segments are shown.
         log.warn("Could not read the type labels from the query engine", e); //$NON-NLS-1$
         return null;
      }
      return labels;
   }

   private static String lastUriSegment(String uri)
   {
      int index = Math.max(uri.lastIndexOf('#'), uri.lastIndexOf('/'));
      return (index >= 0 && index < uri.length() - 1) ? uri.substring(index + 1) : uri;
   }
}
