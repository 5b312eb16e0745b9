/*
 * Reads the values of a single arguments collection, which is a subject resource in the owning
 * action's test model. Most getters look up one predicate on that subject through ModelUtils,
 * where the required flag decides whether a missing value throws BadStatementException or gives
 * null or an empty result. Some getters convert what they find: literals that name resources are
 * resolved through the action's PdTest, a comma list becomes integers, pin-mode strings become
 * PinMode, and nested resources become name-value or rename maps. Subclass validate methods
 * typically call the same getters as execute, so a bad argument fails during validation.
 */
package com.ibm.relm.productdefapi.service.test;

import static com.ibm.relm.productdefapi.service.test.PdTestRdfConstants.*;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ModelUtils.BadStatementException;
import com.ibm.relm.productdefapi.ModelUtils.MultipleStatementsException;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

class PdTestActionArguments {

    private final Model model;
    private final Resource subject;
    private final PdTestAction testAction;

    /**
     * Takes the model from the action, so setExecutionEnvironment must have run on that action
     * before any arguments object is built.
     */
    PdTestActionArguments(PdTestAction testAction, Resource subject) {
        this.model = testAction.getModel();
        this.subject = subject;
        this.testAction = testAction;
    }

    /**
     * Returns the raw RDF objects without conversion, letting callers handle literals and
     * resources themselves.
     */
    List<RDFNode> getObjects(Uri argumentName, boolean required) throws BadStatementException {
        return ModelUtils.getObjectsForSubjectAndPredicate(
            this.model,
            this.subject,
            argumentName.asProperty(),
            required
        );
    }

    String getDefineResourceName(boolean required) throws BadStatementException {
        return ModelUtils.getLiteralStringForSubjectAndPredicate(
            this.model,
            this.subject,
            ARG_DEFINE_RESOURCE_NAME.asProperty(),
            required
        );
    }

    String getDefineViewResourceName(boolean required) throws BadStatementException {
        return ModelUtils.getLiteralStringForSubjectAndPredicate(
            this.model,
            this.subject,
            ARG_DEFINE_VIEW_RESOURCE_NAME.asProperty(),
            required
        );
    }

    String getDefineModelName(boolean required) throws BadStatementException {
        return ModelUtils.getLiteralStringForSubjectAndPredicate(
            this.model,
            this.subject,
            ARG_DEFINE_MODEL_NAME.asProperty(),
            required
        );
    }
    
    String getModelName(boolean required) throws BadStatementException {
        return ModelUtils.getLiteralStringForSubjectAndPredicate(
            this.model,
            this.subject,
            ARG_MODEL_NAME.asProperty(),
            required
        );
    }

    String getViewTypeName(boolean required) throws BadStatementException {
        return ModelUtils.getLiteralStringForSubjectAndPredicate(
            this.model,
            this.subject,
            ARG_VIEW_TYPE_NAME.asProperty(),
            required
        );
    }

    /**
     * Each pair resource must carry both a name and a value literal; a repeated dimension name
     * keeps the value of whichever pair is read last, and no pairs give an empty map.
     */
    Map<String, String> getDimensionNameValues() throws BadStatementException {
        Map<String, String> dimensionValueForName = new HashMap<String, String>();
        List<Resource> nameValuePairResources = ModelUtils
            .getResourcesForSubjectAndPredicate(
                this.model,
                this.subject,
                ARG_DIMENSION_NAME_VALUE_PAIR.asProperty(),
                false
            );
        for (Resource nameValuePairResource : nameValuePairResources) {
            String dimensionName = ModelUtils
                .getLiteralStringForSubjectAndPredicate(
                    this.model,
                    nameValuePairResource,
                    ARG_DIMENSION_NAME.asProperty(),
                    true
                );
            String dimensionValue = ModelUtils
                .getLiteralStringForSubjectAndPredicate(
                    this.model,
                    nameValuePairResource,
                    ARG_DIMENSION_VALUE.asProperty(),
                    true
                );
            dimensionValueForName.put(dimensionName, dimensionValue);
        }
        return dimensionValueForName;
    }

    String getQuery(boolean required) throws BadStatementException {
        return ModelUtils.getLiteralStringForSubjectAndPredicate(
            this.model,
            this.subject,
            ARG_QUERY.asProperty(),
            required
        );
    }

    String getMessage(boolean required) throws BadStatementException {
        return ModelUtils.getLiteralStringForSubjectAndPredicate(
            this.model,
            this.subject,
            ARG_MESSAGE.asProperty(),
            required
        );
    }

    /**
     * Unlike the other getters this takes a default instead of a required flag; a null default is
     * rejected even when the argument is present.
     */
    PinMode getPinned(PinMode defaultValue)
    throws BadStatementException {

        if (defaultValue == null)
            throw new NullPointerException("null defaultValue") ;

        Literal literal = ModelUtils.getLiteralForSubjectAndPredicate(
                        this.model, this.subject, ARG_PINNED.asProperty() , false);

        if(literal == null)
            return defaultValue ;

        // PinMode.valueOf needs the exact constant name, so case differences or extra spaces end
        // up as BadPinModeException.
        try{
            return PinMode.valueOf(literal.getString()) ;
        }catch(IllegalArgumentException error){
            throw new BadPinModeException( literal.getString() ) ;
        }

    }

    /**
     * An inner class so that it can report this collection's subject together with the pinned
     * predicate as the bad statement.
     */
    private class BadPinModeException extends BadStatementException{

        private final String value ;
        BadPinModeException(String value){
            super( PdTestActionArguments.this.subject , ARG_PINNED.asProperty() ) ;
            this.value = value ;
        }

        @Override
        public PdError getError(String resourceUri){

            return new PdError(
                ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                "Invalid pin mode " + this.value
            ) ;
        }

        @Override
        public String getMessage(){
            return "Invalid pin mode " + this.value ;
        }

    }

    Resource getStatementSubject(boolean required) throws BadStatementException {
        return ModelUtils.getResourceForSubjectAndPredicate(
            this.model,
            this.subject,
            ARG_STATEMENT_SUBJECT.asProperty(),
            required
        );
    }

    /**
     * The predicate argument is stored as a resource and turned into a Property from its URI, so
     * that it can be used directly in statement lookups.
     */
    Property getStatementPredicate(boolean required) throws BadStatementException {
        Resource predicate = ModelUtils.getResourceForSubjectAndPredicate(
            this.model,
            this.subject,
            ARG_STATEMENT_PREDICATE.asProperty(),
            required
        );
        return predicate == null ? null : ResourceFactory.createProperty(predicate.getURI());
    }

    List<String> getStatementObjectResourceNames(boolean required) throws BadStatementException {
        return ModelUtils
            .getLiteralStringsForSubjectAndPredicate(
                this.model,
                this.subject,
                ARG_STATEMENT_OBJECT_RESOURCE_NAME.asProperty(),
                required
            );
    }

    /**
     * Collects the statements attached to the RDF-content resource and rewrites their subject to
     * Uri.EMPTY, keeping predicates and objects. Only statements made directly on that resource
     * are copied, so statements about nested blank nodes are left behind. With no content
     * argument, the result is an empty model that still carries the namespace prefixes.
     */
    Model getRdfContent() throws BadStatementException {            
        Model rdfContent = ModelFactory.createDefaultModel();
        rdfContent.setNsPrefixes(ProductDefinitionProperties.getNamespacesMap());
        Resource rdfContentResource = ModelUtils.getResourceForSubjectAndPredicate(
            this.model,
            this.subject,
            ARG_RDF_CONTENT.asProperty(),
            false
        );
        if (rdfContentResource != null) {
            StmtIterator iterator = this.model.listStatements(rdfContentResource, null, (RDFNode) null);
            while (iterator.hasNext()) {
                Statement testStatement = iterator.next();
                Statement convertedStatement = rdfContent.createStatement(
                    Uri.EMPTY.asResource(),
                    testStatement.getPredicate(),
                    testStatement.getObject()
                );
                rdfContent.add(convertedStatement);
            }
            return rdfContent;
        } else {
            return rdfContent;
        }
    }

    /**
     * Reads the argument as required, so a missing value throws from ModelUtils; with singleton
     * set, two values give a MultipleStatementsException with a count of 2, while a non-singleton
     * argument may have any number of values.
     */
    void validateArgument(Uri argumentName, boolean singleton) throws BadStatementException {
        List<RDFNode> rdfNodes = ModelUtils
            .getObjectsForSubjectAndPredicate(
                this.model,
                this.subject,
                argumentName.asProperty(),
                true
            );
        int numberOfValues = rdfNodes.size();
        if (singleton && numberOfValues > 1) {
            throw new MultipleStatementsException(
                this.subject,
                argumentName.asProperty(),
                numberOfValues
            );
        }
    }

    /**
     * Accepts each value either as a URI resource used directly or as a literal naming a resource
     * defined by an earlier action in the same PdTest; order follows the model lookup.
     */
    List<Uri> getResourceValues(
        Resource subject,
        Uri predicate,
        boolean required
    ) throws PdTestException, BadStatementException {

        List<RDFNode> rdfNodes = ModelUtils
            .getObjectsForSubjectAndPredicate(
                this.model,
                subject,
                predicate.asProperty(),
                required
            );
        List<Uri> uris = new ArrayList<Uri>();
        for (RDFNode rdfNode : rdfNodes) {
            if (rdfNode.isURIResource()) {
                uris.add(new Uri(rdfNode.asResource().getURI()));
            } else if (rdfNode.isLiteral()) {
                String resourceName = rdfNode.asLiteral().getString();
                Uri uri = this.testAction.getPdTest().getUriForNamedResource(resourceName);
                // A name with no earlier definition fails the test instead of being skipped,
                // because a later API call would otherwise get fewer URIs than the test lists.
                if (uri == null) {
                    throw new PdTestException(
                        new StringBuilder()
                            .append("Argument ").append(predicate.asUriString())
                            .append(" is referencing a resource name of \"").append(resourceName)
                            .append("\" but that resource has not been defined by a previous action.")
                            .toString()
                    );
                }
                uris.add(uri);
            } else {
                throw new PdTestException(
                    new StringBuilder()
                        .append("Argument ")
                        .append(predicate.asUriString())
                        .append(" is neither a literal nor a resource URI.")
                        .toString()
                );
            }
        }
        return uris;
    }

    List<Uri> getResourceValues(
        Uri argumentName,
        boolean required
    ) throws PdTestException, BadStatementException {
        return this.getResourceValues(this.subject, argumentName, required);
    }
    
    /**
     * A null result means the API call is expected to succeed; the checkFirstErrorName overloads
     * in PdTestAction rely on this.
     */
    String getExpectedFirstErrorName() throws BadStatementException {
        Literal literal = ModelUtils.getLiteralForSubjectAndPredicate(
            this.model,
            this.subject,
            ARG_EXPECTED_FIRST_ERROR_NAME.asProperty(),
            false
        );
        return literal == null ? null : literal.getString();
    }

    Uri getUser(boolean required) throws BadStatementException {
        return ModelUtils
            .getUriForSubjectAndPredicate(
                this.model,
                this.subject,
                ARG_USER.asProperty(),
                required
            );
    }

    /**
     * Splits the required literal on commas, so "10,20,30" gives [10, 20, 30]; StringTokenizer
     * skips empty tokens, so "10,,20" gives [10, 20], while " 10" is not parsed by Integer.valueOf
     * and fails the test.
     */
    List<Integer> getTreeWidths() throws BadStatementException, PdTestException {
        Literal literal = ModelUtils
            .getLiteralForSubjectAndPredicate(
                this.model,
                this.subject,
                ARG_TREE_WIDTHS.asProperty(),
                true
            );
        List<Integer> widths = new ArrayList<Integer>();
        StringTokenizer tokenizer = new StringTokenizer(literal.getString(), ",");
        while (tokenizer.hasMoreTokens()) {
            try {
                widths.add(Integer.valueOf(tokenizer.nextToken()));
            } catch (NumberFormatException e) {
                throw new PdTestException(
                    new StringBuilder().append("Bad value for argument ").append(ARG_TREE_WIDTHS.asUriString()).toString()
                );
            }
        }
        return widths;
    }

    List<Resource> getQuerySolutions() throws BadStatementException {
        return ModelUtils
            .getResourcesForSubjectAndPredicate(
                this.model,
                this.subject,
                ARG_QUERY_SOLUTION.asProperty(),
                false
            );
    }

    /**
     * Each entry resource must carry both a from and a to resource; keys are built from the from
     * URI, so a repeated from keeps whichever entry is read last.
     */
    Map<Uri, Uri> getRenameMap() throws BadStatementException {
        List<Resource> entryNodes = ModelUtils
            .getResourcesForSubjectAndPredicate(
                this.model,
                this.subject,
                ARG_RENAME_ENTRY.asProperty(),
                true
            );
        Map<Uri, Uri> renameMap = new HashMap<Uri, Uri>();
        for (Resource entryNode : entryNodes) {
            Resource from = ModelUtils
                .getResourceForSubjectAndPredicate(
                    this.model,
                    entryNode,
                    ARG_RENAME_FROM.asProperty(),
                    true
                );
            Resource to = ModelUtils
                .getResourceForSubjectAndPredicate(
                    this.model,
                    entryNode,
                    ARG_RENAME_TO.asProperty(),
                    true
                );
            renameMap.put(new Uri(from.getURI()), new Uri(to.getURI()));
        }
        return renameMap;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" mean false; null
     * means the argument was absent and was not required.
     */
    Boolean getShowTrs(boolean required) throws BadStatementException {
        String showTrs = ModelUtils.getLiteralStringForSubjectAndPredicate(
            this.model,
            this.subject,
            ARG_SHOW_TRS.asProperty(),
            required
        );
        return showTrs == null ? null : Boolean.valueOf(showTrs);
    }

}
