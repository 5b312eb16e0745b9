/*
 * Handle for one timed unit of work; after ends the timing.
 */
package com.ibm.relm.util.profile;

public interface Work
{
   public void after();

}
