/*
 * Checks how ExceptionMap turns product-definition exceptions into the MessageBoxException the
 * user sees, how it asks which error definitions an exception carries, and how it maps severities
 * to message-box types. The membership test shows three cases. An internal exception holding just
 * the not-member error is thrown as a stale-tree error. A user exception with that same error gets
 * the generic internal-error summary. An exception with several errors is summarised by its first
 * error.
 */
package com.ibm.relm.ple.service.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.Severity;

import java.util.Arrays;

import org.junit.Test;

/** Product-definition errors become the message box the user sees. */
public class ExceptionMapTest {

	/**
	 * Carries two arguments for the message, while BRANCH_EXISTS below is built without any.
	 */
	private static final PdError NOT_MEMBER = new PdError(ErrorDefinition.PART_IS_NOT_MEMBER_OF_CONFIGURATION_FOR_LOG, Arrays.asList("part", "configuration"));
	private static final PdError BRANCH_EXISTS = new PdError(ErrorDefinition.BRANCH_ALREADY_EXISTS_FOR_USER);

	@Test
	public void internalMembershipErrorsOnlyAreReportedAsAStaleTree() {
		try {
			// For this case the mapping throws the MessageBoxException instead of returning it, so
			// reaching fail() means the stale-tree path was not taken.
			ExceptionMap.asMessageBoxException(new ProductDefinitionInternalException(NOT_MEMBER));
			fail();
		} catch (MessageBoxException e) {
			assertEquals(MessageBoxException.Type.ERROR, e.getType());
			assertTrue(e.getSummary(), e.getSummary().endsWith(" tree is out of date."));
			assertTrue(e.getUserAction(), e.getUserAction().startsWith("Refresh the "));
		}
		ProductDefinitionException notInternal = new ProductDefinitionUserException(NOT_MEMBER);
		// The same not-member error inside a user exception skips the stale-tree path and is
		// returned with the generic internal-error summary.
		assertEquals("RELPD0002E An internal error occurred. See the server log for details.", ExceptionMap.asMessageBoxException(notInternal).getSummary());
		// BRANCH_EXISTS is first in the list, so its summary is used over the later not-member
		// error, and the exception is returned rather than thrown.
		MessageBoxException mixed = ExceptionMap.asMessageBoxException(new ProductDefinitionInternalException(Arrays.asList(BRANCH_EXISTS, NOT_MEMBER)));
		assertEquals("the first error speaks for all", "RELPD0080E The branch already exists.", mixed.getSummary());
	}

	@Test
	public void errorDefinitionQueries() {
		ProductDefinitionException exception = new ProductDefinitionUserException(Arrays.asList(BRANCH_EXISTS, NOT_MEMBER));
		// hasErrorDef is true when any one of the given definitions is present: the not-member
		// error matches even though MISMATCHING_ETAG does not.
		assertTrue(ExceptionMap.hasErrorDef(exception, ErrorDefinition.MISMATCHING_ETAG, ErrorDefinition.PART_IS_NOT_MEMBER_OF_CONFIGURATION_FOR_LOG));
		assertFalse(ExceptionMap.hasErrorDef(exception, ErrorDefinition.MISMATCHING_ETAG));
		// allErrorDefsAre needs every error to have the definition, and BRANCH_EXISTS breaks that
		// here. The single-error exception below passes.
		assertFalse(ExceptionMap.allErrorDefsAre(exception, ErrorDefinition.PART_IS_NOT_MEMBER_OF_CONFIGURATION_FOR_LOG));
		assertTrue(ExceptionMap.allErrorDefsAre(new ProductDefinitionUserException(NOT_MEMBER), ErrorDefinition.PART_IS_NOT_MEMBER_OF_CONFIGURATION_FOR_LOG));
	}

	@Test
	public void severitiesMapToMessageBoxTypes() {
		assertSame(MessageBoxException.Type.INFO, ExceptionMap.mapSeverity(Severity.INFORMATION));
		assertSame(MessageBoxException.Type.WARNING, ExceptionMap.mapSeverity(Severity.WARNING));
		assertSame(MessageBoxException.Type.ERROR, ExceptionMap.mapSeverity(Severity.ERROR));
	}
}
