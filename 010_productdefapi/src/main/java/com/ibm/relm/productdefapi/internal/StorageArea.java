/*
 * Describes one storage area: its name, a server-side URI formed by appending the name to the
 * storage service URI, a front-side URI, an optional label, a history mode and an indexer. The
 * package-private setters return the same instance so they can be chained, and the history mode
 * and indexer are limited to small fixed sets.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class StorageArea {
   
   /**
    * Allowed history modes; the default "none" is one of them.
    */
   private final Set<String> VALID_HISTORY_MODES = new HashSet<String>(Arrays.asList("none", "single"));
   /**
    * Allowed indexer values; the default "rdf" is one of them.
    */
   private final Set<String> VALID_INDEXER = new HashSet<String>(Arrays.asList("none", "rdf", "text", "all"));
   
   private String name;
   private Uri serversideUri;
   private Uri frontsideUri;
   private String label;
   private String historyMode = "none";
   private String indexer = "rdf";
   
   
   StorageArea(String name, Uri storageServiceUri, Uri frontsideUri) {
      if(name == null) {
         throw new NullPointerException("null name");
      }
      if(storageServiceUri == null) {
         throw new NullPointerException("null storageServiceUri");
      }
      if(frontsideUri == null) {
         throw new NullPointerException("null frontsideUri");
      }
      this.name = name;
      // The name becomes the last path segment, so a service URI "S" and name "n" give "S/n".
      serversideUri = new Uri(storageServiceUri.asUriString() + "/" + name);
      this.frontsideUri = frontsideUri;
   }
   
   
   StorageArea(String name, String storageServiceUri, String frontsideUri) {
      this(name, new Uri(storageServiceUri), new Uri(frontsideUri));
   }
   
   
   public String getName() {
      return name;
   }


   public Uri getServersideUri() {
      return serversideUri;
   }


   public Uri getFrontsideUri() {
      return frontsideUri;
   }


   /**
    * A null label is allowed; createStorageArea then leaves the label off the request entity.
    */
   StorageArea setLabel(String label) {
      this.label = label;
      return this;
   }

   
   String getLabel() {
      return label;
   }


   StorageArea setHistoryMode(String historyMode) {
      // HashSet.contains(null) is false, so a null mode is rejected here too.
      if(!VALID_HISTORY_MODES.contains(historyMode)) {
         throw new IllegalArgumentException("Invalid history mode. It must be one of: " + VALID_HISTORY_MODES.toString());
      }
      this.historyMode = historyMode;
      return this;
   }

   
   public String getHistoryMode() {
      return historyMode;
   }


   StorageArea setIndexer(String indexer) {
      if(!VALID_INDEXER.contains(indexer)) {
         throw new IllegalArgumentException("Invalid indexer. It must be one of: " + VALID_INDEXER.toString());
      }
      this.indexer = indexer;
      return this;
   }


   public String getIndexer() {
      return indexer;
   }

}
