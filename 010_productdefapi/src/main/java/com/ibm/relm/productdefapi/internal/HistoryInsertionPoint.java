/*
 * Carries four URIs: a predecessor and a successor, each with its branch. They are set once in the
 * constructor and only read afterwards. No argument is checked, so any of them may be null, and
 * toString prints null for it.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.Uri;

class HistoryInsertionPoint
{
   private Uri predecessorUri;
   private Uri predecessorBranchUri;
   private Uri successorUri;
   private Uri successorBranchUri;

   HistoryInsertionPoint(Uri predecessorUri, Uri predecessorBranchUri,
       Uri successorUri, Uri successorBranchUri) {
      this.predecessorUri = predecessorUri;
      this.predecessorBranchUri = predecessorBranchUri;
      this.successorUri = successorUri;
      this.successorBranchUri = successorBranchUri;
   }
   
   Uri getPredecessorUri() {
      return predecessorUri;
   }
   
   Uri getPredecessorBranchUri() {
      return predecessorBranchUri;
   }
   
   Uri getSuccessorUri() {
      return successorUri;
   }
   
   Uri getSuccessorBranchUri() {
      return successorBranchUri;
   }
   
   @Override
   public String toString() {
      return "HistoryInsertionPoint(" + predecessorUri + ", " + predecessorBranchUri + ", " +
             successorUri + ", " + successorBranchUri + ")";
   }

}
