/*
 * Base class for one action in a product-definition test: it reads the action's settings from an
 * RDF test model and runs the action once per arguments collection. setExecutionEnvironment binds
 * the action to its test, model and subject and builds one PdTestActionArguments per collection.
 * validate() must run before execute(), because only validate() reads the API-statistics level and
 * accumulator name that execute() and accumulateApiStatistics() use. Subclasses provide
 * per-collection validate and execute, and report expected or unexpected API errors through the
 * two checkFirstErrorName overloads.
 */
package com.ibm.relm.productdefapi.service.test;

import static com.ibm.relm.productdefapi.RdfConstants.DCTERMS_TITLE;
import static com.ibm.relm.productdefapi.service.test.PdTestRdfConstants.ACCUMULATE_API_TIME;
import static com.ibm.relm.productdefapi.service.test.PdTestRdfConstants.ARGUMENTS;
import static com.ibm.relm.productdefapi.service.test.PdTestRdfConstants.SHOW_API_STATISTICS;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ModelUtils.BadStatementException;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

abstract class PdTestAction {
    
    /**
     * Printed before and after each API monitor report so that the report stands apart from the
     * action's own output.
     */
    private static final String API_DETAILS_SEPARATOR = "----------------------------------------\n";

    /**
     * Parsed from the show-API-statistics literal by getApiStatisticsLevel; NONE prints nothing,
     * SUMMARY and DETAILED differ only in the flag passed to the API monitor's getReport.
     */
    private static enum ApiStatisticsLevel {
        NONE,
        SUMMARY,
        DETAILED
    }

    private PdTest pdTest;
    private int actionNumber;
    private String actionName;
    private Model model;
    private Resource initialSubject;
    /**
     * One entry per arguments collection, filled in setExecutionEnvironment; the action's validate
     * and execute both walk this list in the same order.
     */
    private List<PdTestActionArguments> argumentsList = new ArrayList<PdTestActionArguments>();
    /**
     * Null when the action has no accumulate-API-time literal, in which case
     * accumulateApiStatistics does nothing.
     */
    private String apiStatisticsAccumulatorName;
    /**
     * Stays null until validate() runs, so execute() depends on validate() having been called
     * first.
     */
    private ApiStatisticsLevel apiStatisticsLevel;

    /**
     * Must be called before any other method, since every other method reads the fields set here.
     */
    void setExecutionEnvironment(
        PdTest pdTest,
        int actionNumber,
        String actionName,
        Model model,
        Resource initialSubject
    ) throws PdTestException {
        this.pdTest = pdTest;
        this.actionNumber = actionNumber;
        this.actionName = actionName;
        this.model = model;
        this.initialSubject = initialSubject;

        List<Resource> actionArgumentsResourceList = null;
        // The lookup is marked required, so any BadStatementException it raises is reported as a
        // missing arguments collection, whatever the underlying cause.
        try {
            actionArgumentsResourceList = ModelUtils
                .getResourcesForSubjectAndPredicate(
                    model,
                    initialSubject,
                    ARGUMENTS.asProperty(),
                    true
                );
        } catch (BadStatementException e) {
            throw new PdTestException(
                new StringBuilder()
                    .append(getTitle())
                    .append(" must have at least one arguments collection.")
                    .toString()
            );
        }
        // Each collection keeps a reference back to this action, which it uses for the model and
        // for resolving named resources through the PdTest.
        for (Resource actionArgumentsResource : actionArgumentsResourceList) {
            this.argumentsList.add(new PdTestActionArguments(this, actionArgumentsResource));
        }
    }

    /**
     * Builds a label for messages, preferring the model's title over the subject URI; action 3
     * titled "Create model" gives "Action 3: Create model", and a blank-node subject with no title
     * gives just "Action 3".
     */
    String getTitle() {
        StringBuilder builder = new StringBuilder();
        builder.append("Action ").append(Integer.toString(this.actionNumber));
        String modelTitle = this.getTitleFromModel();
        if (modelTitle != null) {
            builder.append(": ").append(modelTitle);
        } else {
            String actionSubjectUri = getActionSubjectUri();
            if (actionSubjectUri != null) {
                builder.append(": ").append(actionSubjectUri);
            }
        }
        return builder.toString();
    }

    /**
     * Maps any BadStatementException from the optional title lookup to null, so callers treat a
     * bad title the same as a missing one.
     */
    private String getTitleFromModel() {
        try {
            String result = ModelUtils.getLiteralStringForSubjectAndPredicate(
                model,
                this.initialSubject,
                DCTERMS_TITLE.asProperty(),
                false
            );
            return result;
        } catch (BadStatementException e) {
            return null;
        }
    }

    private String getActionSubjectUri() {
        if (this.initialSubject.isURIResource()) {
            return this.initialSubject.getURI();
        }
        return null;
    }

    /**
     * Unlike getTitle, this includes the action name and both the URI and the title when present,
     * so a validation failure can be traced to its exact subject.
     */
    String getIdentifierForValidationErrorReporting() {
        StringBuilder builder = new StringBuilder();
        builder.append("Action ").append(Integer.toString(this.actionNumber));
        builder.append(" with actionName \"").append(this.actionName).append('"');
        String subjectUri = this.getActionSubjectUri();
        if (subjectUri != null) {
            builder.append(" at ").append(subjectUri);
        }
        String modelTitle = this.getTitleFromModel();
        if (modelTitle != null) {
            builder.append(" with title \"").append(modelTitle).append('"');
        }
        return builder.toString();
    }

    PdTest getPdTest() {
        return this.pdTest;
    }

    Model getModel() {
        return model;
    }
    
    Resource getInitialSubject() {
        return this.initialSubject;
    }

    /**
     * Reads the action-wide statistics settings first, so an invalid level fails before any
     * arguments collection is validated; BadStatementExceptions are rewrapped as PdTestException.
     */
    final void validate() throws PdTestException {
        try {
            this.apiStatisticsLevel = this.getApiStatisticsLevel();
            this.apiStatisticsAccumulatorName = this.getApiStatisticsAccumulatorName();
            for (PdTestActionArguments arguments : this.argumentsList) {
                this.validate(arguments);
            }
        } catch (BadStatementException exception) {
            throw new PdTestException(exception);
        }
    }


    abstract void validate(PdTestActionArguments arguments) throws PdTestException, BadStatementException;
    
    /**
     * Prints an API monitor report after each arguments collection, not once per action, so an
     * action with two collections prints two separator-wrapped reports.
     */
    final void execute(PrintStream resultsStream) throws PdTestException {
        try {
            for (PdTestActionArguments arguments : this.argumentsList) {
                this.execute(arguments, resultsStream);
                if (
                    this.apiStatisticsLevel.equals(ApiStatisticsLevel.SUMMARY)
                    || this.apiStatisticsLevel.equals(ApiStatisticsLevel.DETAILED)
                ) {
                    resultsStream.print(API_DETAILS_SEPARATOR);
                    boolean detailed = this.apiStatisticsLevel.equals(ApiStatisticsLevel.DETAILED);
                    resultsStream.print(
                        ProductDefinitionUtils.getApiMonitor().getReport(detailed)
                    );
                    resultsStream.print(API_DETAILS_SEPARATOR);
                }
            }
        } catch (BadStatementException exception) {
            throw new PdTestException(exception);
        }
    }

    abstract void execute(PdTestActionArguments arguments, PrintStream resultsStream) throws PdTestException, BadStatementException;

    /**
     * Matching is exact and case sensitive: "false" or "none" give NONE, "true" or "summary" give
     * SUMMARY, "full" or "detailed" give DETAILED; anything else, such as "TRUE" or "yes", throws
     * InvalidApiStatisticsLevel, and an absent literal means NONE.
     */
    private ApiStatisticsLevel getApiStatisticsLevel() throws BadStatementException {
        Literal showStatistics = ModelUtils
            .getLiteralForSubjectAndPredicate(
                this.model,
                this.initialSubject,
                SHOW_API_STATISTICS.asProperty(),
                false
            );
        if (showStatistics == null) {
            return ApiStatisticsLevel.NONE;
        }
        String levelString = showStatistics.getString();
        if (
            levelString.equals("false")
            || levelString.equals("none")
        ) {
            return ApiStatisticsLevel.NONE;
        }
        if (
            levelString.equals("true")
            || levelString.equals("summary")
        ) {
            return ApiStatisticsLevel.SUMMARY;
        }
        if (
            levelString.equals("full")
            || levelString.equals("detailed")
        ) {
            return ApiStatisticsLevel.DETAILED;
        }
        throw new InvalidApiStatisticsLevel(
            this.initialSubject,
            SHOW_API_STATISTICS.asProperty(),
            levelString
        );
    }

    private String getApiStatisticsAccumulatorName() throws BadStatementException {
        Literal result = ModelUtils
            .getLiteralForSubjectAndPredicate(
                this.model,
                this.initialSubject,
                ACCUMULATE_API_TIME.asProperty(),
                false
            );
        if (result == null) {
            return null;
        }
        return result.getString();
    }

    /**
     * Subclasses are expected to call this after their API calls; it forwards to the PdTest under
     * the accumulator name and does nothing when validate() found no name.
     */
    void accumulateApiStatistics() {
        if (this.apiStatisticsAccumulatorName != null) {
            this.getPdTest().accumulateApiStatistics(this.apiStatisticsAccumulatorName);
        }
    }

    /**
     * Used when the API threw: the test fails if no error was expected or if the exception's first
     * internal error name differs from the expected one, and the message includes the API's full
     * report.
     */
    void checkFirstErrorName(ProductDefinitionException exception, PdTestActionArguments arguments) throws PdTestException, BadStatementException {
        String expectedErrorName = arguments.getExpectedFirstErrorName();
        if (expectedErrorName == null) {
            throw new PdTestException(
                new StringBuilder()
                .append("No error was expected but the API reported the following error(s):\n")
                .append(exception.getMessage())
                .toString()
            );
        }
        // Compares against the enum constant's name(), so the expected value in the test model
        // must spell that constant exactly.
        if (!exception.getFirstInternalErrorDefinition().name().equals(expectedErrorName)) {
            throw new PdTestException(
                new StringBuilder()
                .append("Expected first error was ")
                .append(expectedErrorName)
                .append(" but the API reported the following error(s):\n")
                .append(exception.getMessage())
                .toString()
            );
        }
    }

    /**
     * Used when the API returned normally: the test fails only if the arguments named an expected
     * first error.
     */
    void checkFirstErrorName(PdTestActionArguments arguments) throws PdTestException, BadStatementException {
        String expectedErrorName = arguments.getExpectedFirstErrorName();
        if (expectedErrorName != null) {
            throw new PdTestException(
                new StringBuilder()
                    .append("A ")
                    .append(ProductDefinitionException.class.getSimpleName())
                    .append(" was expected to be thrown with first error ")
                    .append(expectedErrorName)
                    .append(" but was not.")
                    .toString()
            );

        }
    }

    /**
     * Raised only by getApiStatisticsLevel and turned into a PdTestException by validate(); it
     * carries the rejected value so the logged error can show it.
     */
    private static class InvalidApiStatisticsLevel extends BadStatementException {

        private String badValue;

        InvalidApiStatisticsLevel(Resource subject, Property predicate, String badValue) {
            super (subject, predicate);
            this.badValue = badValue;
        }

        @Override
        public PdError getError(String resourceUri) {
            return new PdError(
                ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                new StringBuilder()
                    .append("Invalid API statistics level ")
                    .append(this.badValue)
                    .append(" for subject ")
                    .append(this.getSubjectString())
                    .append(" and predicate ")
                    .append(this.getPredicate().toString())
                    .toString()
            );
        }
        
    }

}
