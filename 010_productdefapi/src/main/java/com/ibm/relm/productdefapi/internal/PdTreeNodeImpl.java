/*
 * Represents one node of a product definition tree: a member resource reached either directly or
 * through a part binding inside a configuration version, together with its child nodes. The
 * binding and the configuration version are given together or both left null. When there is no
 * binding, the getters return defaults such as null or UNPINNED. The title is either an explicit
 * override or the member's own title. getKey, hashCode and toString identify a node by
 * configuration version, part URI and member, and equals also compares pin mode.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of {@link PdTreeNode}.
 */
class PdTreeNodeImpl implements PdTreeNode {
   private final PartBinding binding;
   private final ConfigurationVersionResource configurationVersion;
   private final AbstractVersionedResource member;

   /**
    * A HashSet, so adding a child that is equal to an existing child under equals below has no
    * effect; getChildren exposes it read-only.
    */
   private final Set<PdTreeNodeImpl> children = new HashSet<PdTreeNodeImpl>();

   /**
    * Optional title override; while it is null, getTitle falls back to the member's title.
    */
   private XmlLiteral title;
   
   PdTreeNodeImpl(ConfigurationVersionResource configurationVersion, PartBinding binding, AbstractVersionedResource member) {
      // Rejects a configuration version without a binding and a binding without a configuration
      // version; both null is allowed, and so is a null member.
      if (configurationVersion == null && binding != null || configurationVersion != null && binding == null)
         throw new IllegalArgumentException("One but not both of the configuration and binding is null");
      this.configurationVersion = configurationVersion;
      this.binding = binding;
      this.member = member;
   }
   
   public ConfigurationVersionResource getConfigurationVersion() {
      return configurationVersion;
   }

   public Uri getPartUri() {
      return binding == null ? null : binding.getPartUri();
   }

   public String getPartEquivalenceId() {
      return binding == null ? null : binding.getPartEquivalenceId();
   }

   public PinMode getPinMode() {
      // A node without a binding reports UNPINNED rather than null.
      return binding == null ? PinMode.UNPINNED : binding.getPinMode();
   }
   
   public Uri getBranchUri() {
      return binding == null ? null : binding.getBranchUri();
   }
   
   public boolean isBindingForConfigurationVersion() {
      // A node without a binding counts as bound to a configuration version, so this returns true.
      return (binding == null) ? true : binding instanceof PartBindingToConfigurationVersion;
   }

   public AbstractVersionedResource getMember() {
      return member;
   }

   /**
    * Uses the explicit title first and then the member's title; with neither, it throws
    * IllegalStateException.
    */
   public XmlLiteral getTitle() throws ProductDefinitionException {
      if (title != null)
         return title;
      else if (member != null)
         return member.getTitle();
      else
         throw new IllegalStateException("No title has been set and there is no member");
   }

   public String getTitleString() throws ProductDefinitionException {
      return getTitle().getEscapedString();
   }

   public void setTitle(XmlLiteral title) {
      // A title may be cleared only when a member can supply one, so after any successful call
      // getTitle still has a source.
      if (title == null && member == null)
         throw new IllegalArgumentException("title can only be null if there is a member");
      this.title = title;
   }
   
   public void addChild(PdTreeNodeImpl child) {
      children.add(child);
   }
   
   public Set<? extends PdTreeNode> getChildren() {
      return Collections.unmodifiableSet(children);
   }

   public OptionalPartContext getOptionalPartContext() {
      // With both a binding and a configuration version, the context names that configuration
      // version and the part; otherwise it names only the member, or is null when there is no
      // member.
      return (binding != null && configurationVersion != null) ?
         new OptionalPartContext(configurationVersion.getFrontsideUri(), binding.getPartUri()) :
         (member == null ? null : new OptionalPartContext(member.getFrontsideUri()));
   }
   
   public PartContext getPartContext() {
      return (binding != null && configurationVersion != null) ?
            new PartContext(configurationVersion.getFrontsideUri(), binding.getPartUri()) :
            null;
   }
   
   /**
    * Joins the configuration version frontside URI, the part URI and the member frontside URI with
    * '+', writing "null" for each missing value; for example, a node with only a member gives
    * "null+null+" followed by the member's URI.
    */
   public String getKey() {
      StringBuilder sb = new StringBuilder();
      sb.append(configurationVersion == null ? "null" : configurationVersion.getFrontsideUri())
            .append('+');
      Uri partUri = getPartUri();
      sb.append(partUri == null ? "null" : partUri)
            .append('+');
      sb.append(member == null ? "null" : member.getFrontsideUri());
      return sb.toString();
   }
   
   @Override
   public boolean equals(Object object) {
      if (object instanceof PdTreeNodeImpl) {
         PdTreeNodeImpl other = (PdTreeNodeImpl)object;
         
         if (configurationVersion == null) {
            if (other.configurationVersion != null)
               return false;
         } else if (!configurationVersion.equals(other.configurationVersion))
            return false;
         
         // Pin mode takes part in equality here but is left out of hashCode and getKey.
         PinMode myPinMode = getPinMode();
         if (myPinMode == null) {
            if (other.getPinMode() == null)
               return true;
            else
               return false;
         } else if (!myPinMode.equals(other.getPinMode()))
            return false;
         
         Uri myPartUri = getPartUri();
         Uri otherPartUri = other.getPartUri();
         if (myPartUri == null) {
            if (otherPartUri != null)
               return false;
         } else if (!myPartUri.equals(otherPartUri))
            return false;
         
         if (member == null) {
            if (other.member != null)
               return false;
         } else if (!member.equals(other.member)) 
            return false;
         
         return true;
      } else
         return false;
   }

   @Override
   public int hashCode() {
      // Weights the configuration version by 57 and the part URI by 13, so the same hash in
      // different roles contributes differently; a node where all three are null hashes to 0.
      int hashCode = 0;      
      if (configurationVersion != null)
         hashCode += configurationVersion.hashCode() * 57;
      Uri partUri = getPartUri();
      if (partUri != null)
         hashCode += partUri.hashCode() * 13;
      if (member != null)
         hashCode += member.hashCode();
      return hashCode;
   }

   @Override
   public String toString() {
      // Shows the same three values as getKey, in the form PdTreeNode(config, part, member).
      StringBuilder sb = new StringBuilder();
      sb.append("PdTreeNode(");
      
      sb.append(configurationVersion == null ? "null" : configurationVersion.getFrontsideUri())
            .append(", ");
      Uri partUri = getPartUri();
      sb.append(partUri == null ? "null" : partUri)
            .append(", ");
      sb.append(member == null ? "null" : member.getFrontsideUri())
      .append(')');
      
      return sb.toString(); 
   }
}
