package com.ibm.relm.productdefapi;

/**
 * A value belonging to one ExternalEnumeration. Creating it does not add it to the owner's
 * members; that happens only through setMembers.
 */
public class ExternalEnumerationMember {
   private ExternalEnumeration owner;
   private Uri uri;
   private String label;
   private String comment;
   
   public ExternalEnumerationMember(ExternalEnumeration enumeration, Uri uri, String label, String comment){
      if(enumeration == null){
         throw new NullPointerException("null enumeration");
      }
      if(uri == null){
         throw new NullPointerException("null uri");
      }
      if(label == null){
         throw new NullPointerException("null label");
      }
      // Whitespace-only labels are rejected as well as empty ones.
      if(label.trim().isEmpty()){
         throw new IllegalArgumentException("empty label");
      }
      
      this.owner = enumeration;
      this.uri = uri;
      this.label = label;
      this.comment = comment;
   }
   
   /**
    * @return the external enumeration that owns this member.  Will not be null.
    */
   public ExternalEnumeration getEnumeration(){
      return owner;
   }
   
   /**
    * @return the URI of this member.  Will not be null.
    */
   public Uri getUri(){
      return uri;
   }
   
   /**
    * @return the user-friendly label for this member.  Will not be null.
    */
   public String getLabel(){
      return label;
   }
   
   /**
    * @return the comment presented to describe the external enumeration member (may be null).
    */
   public String getComment(){
      return comment;
   }
   
   @Override
   public boolean equals(Object otherObject){
      // Compares URIs only, without the owner. Members with the same URI in different enumerations
      // are equal.
      if(otherObject instanceof ExternalEnumerationMember){
         return uri.equals(((ExternalEnumerationMember)otherObject).uri);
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
      return "ExternalEnumerationMember("+uri.asUriString()+","+label+")";
   }
}
