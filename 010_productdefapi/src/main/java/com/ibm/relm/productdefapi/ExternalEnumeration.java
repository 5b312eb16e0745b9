package com.ibm.relm.productdefapi;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Represents an external enumeration, which is a defined set of values (members) associated with 
 * a product, branch, or project.  The external enumeration determines the external enumeration members that may be used 
 * when setting a value of an enumeration dimension.  An external enumeration also 
 * associates the dimension with 1 or more specific external queries (the members' URIs are used to specify
 * the type of query results that will match each member).
 */
public class ExternalEnumeration {
   private Uri uri;
   private String label;
   private String comment;
   /**
    * Starts as the shared immutable empty set until setMembers is called. getMembers therefore
    * never returns null.
    */
   private Set<ExternalEnumerationMember> members = Collections.emptySet();
   
   /**
    * Creates an external enumeration with the given uri, label, and comment.  Members will be added later.
    * 
    * @param uri cannot be null
    * @param label cannot be null or empty
    * @param comment may be null
    */
   public ExternalEnumeration(Uri uri, String label, String comment){
      if(uri == null){
         throw new NullPointerException("null uri");
      }
      if(label == null){
         throw new NullPointerException("null label");
      }
      // A label made only of whitespace is rejected, as is an empty one.
      if(label.trim().isEmpty()){
         throw new IllegalArgumentException("empty label");
      }
      
      this.uri = uri;
      this.label = label;
      this.comment = comment;
   }
   
   /**
    * @return the URI of the external enumeration.  Will not be null.
    */
   public Uri getUri(){
      return uri;
   }
   
   /**
    * @return the user-friendly label for the external enumeration.  Will not be null.
    */
   public String getLabel(){
      return label;
   }
   
   /**
    * @return the comment presented to describe the external enumeration (may be null).
    */
   public String getComment(){
      return comment;
   }
   
   /**
    * @return the members of this external enumeration.  Will not be null, but may be empty.
    */
   public Set<ExternalEnumerationMember> getMembers(){
      return Collections.unmodifiableSet(members);
   }
   
   /**
    * @param members the members of this external enumeration.  May not be null, but may be empty.
    */
   public void setMembers(Collection<ExternalEnumerationMember> members){
      // Copies the collection, so later changes by the caller have no effect. Insertion order is
      // kept, and members with the same URI collapse to the first one, since equality is by URI. A
      // null collection throws NullPointerException.
      this.members = new LinkedHashSet<ExternalEnumerationMember>(members);
   }
   
   @Override
   public boolean equals(Object otherObject){
      // Identity is the URI alone. Two enumerations with the same URI but different labels,
      // comments or members are equal.
      if(otherObject instanceof ExternalEnumeration){
         return uri.equals(((ExternalEnumeration)otherObject).uri);
      }
      else{
         return false;
      }
   }
   
   @Override
   public int hashCode(){
      return uri.hashCode();
   }
   
   @Override
   public String toString(){
      return "ExternalEnumeration("+uri.asUriString()+","+label+")";
   }
}
