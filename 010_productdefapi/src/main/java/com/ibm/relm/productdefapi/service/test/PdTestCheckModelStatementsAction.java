/*
 * Checks that a named model, defined earlier in the test, has exactly the expected objects for one
 * subject and predicate. validate() only reads the arguments so that a malformed one fails early.
 * execute() resolves the model, defaults a missing subject to Uri.EMPTY, and collects the expected
 * objects from both raw object arguments and named resources. The comparison is between sets, so
 * order and duplicates do not matter, and any difference produces a message listing the actual and
 * expected objects.
 */
package com.ibm.relm.productdefapi.service.test;

import static com.ibm.relm.productdefapi.service.test.PdTestRdfConstants.ARG_STATEMENT_OBJECT;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ModelUtils.BadStatementException;
import com.ibm.relm.productdefapi.Uri;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

class PdTestCheckModelStatementsAction extends PdTestAction {

    /**
     * The statement subject is not read here; it is optional, and execute substitutes Uri.EMPTY
     * when it is missing.
     */
    @Override
    void validate(PdTestActionArguments arguments) throws PdTestException, BadStatementException {
        arguments.getModelName(true);
        arguments.getStatementPredicate(true);
        arguments.getStatementObjectResourceNames(false);
        arguments.getObjects(ARG_STATEMENT_OBJECT, false);
    }

    @Override
    void execute(PdTestActionArguments arguments, PrintStream resultsStream)
    throws PdTestException, BadStatementException {

        String modelName = arguments.getModelName(true);
        Model model = this.getPdTest().getModelForName(modelName);
        if (model == null) {
            throw new PdTestException(
                new StringBuilder()
                    .append("No model for name \"")
                    .append(modelName)
                    .append("\" has been defined by a previous action.")
                    .toString()
            );
        }

        Resource statementSubject = arguments.getStatementSubject(false);
        if (statementSubject == null) {
            // Matches the subject that getRdfContent gives to copied content, so statements
            // written that way can be checked without naming a subject.
            statementSubject = Uri.EMPTY.asResource();
        }
        Property statementPredicate = arguments.getStatementPredicate(true);
        Set<RDFNode> expectedObjects = new HashSet<RDFNode>(
            arguments.getObjects(ARG_STATEMENT_OBJECT, false)
        );
        // Named resources are turned into URI resources and added to the same set, so the model's
        // objects must equal the raw objects and the named ones combined.
        for (String resourceName : arguments.getStatementObjectResourceNames(false)) {
            Uri subjectUri = this.getPdTest().getUriForNamedResource(resourceName);
            if (subjectUri == null) {
                throw new PdTestException(
                    new StringBuilder()
                        .append("Resource \"")
                        .append(resourceName)
                        .append("\" has not been defined by a previous action.")
                        .toString()
                );
            }
            expectedObjects.add(subjectUri.asResource());
        }

        Set<RDFNode> objectsFromModel = new HashSet<RDFNode>(
            ModelUtils
                .getObjectsForSubjectAndPredicate(
                    model,
                    statementSubject,
                    statementPredicate,
                    false
                )
        );
        // Set equality means an extra object in the model fails the check just as a missing one
        // does; with no expected objects, the check passes only if the model has none.
        if (!objectsFromModel.equals(expectedObjects)) {
            StringBuilder errorBuilder = new StringBuilder();
            String argMessage = arguments.getMessage(false);
            if (argMessage != null) {
                errorBuilder
                    .append("Description of check: ")
                    .append(argMessage)
                    .append('\n');
            }
            errorBuilder
                .append("Objects from model ")
                .append(modelName)
                .append(" with subject \"");
            errorBuilder
                .append(statementSubject.toString())
                .append("\" and predicate \"");
            errorBuilder
                .append(statementPredicate.toString())
                .append("\" do not match the expected objects.\n");
            errorBuilder
                .append("Actual objects:\n");
            for (RDFNode node : objectsFromModel) {
                errorBuilder
                    .append("    ")
                    .append(node.toString())
                    .append('\n');
            }
            errorBuilder
                .append("Expected objects:\n");
            for (RDFNode node : expectedObjects) {
                errorBuilder
                    .append("    ")
                    .append(node.toString())
                    .append('\n');
            }
            throw new PdTestException(errorBuilder.toString());
        }
    }

}
