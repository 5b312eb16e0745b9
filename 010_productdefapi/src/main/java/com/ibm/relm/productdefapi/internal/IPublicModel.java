/*
 * Supplies a Jena RDF Model, possibly failing with ProductDefinitionException.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ProductDefinitionException;

public interface IPublicModel
{
   Model getPublicModel() throws ProductDefinitionException;
}
