package com.ibm.relm.ple.service.exception;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.MessageBoxException.Type;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Severity;

import java.util.List;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class ExceptionMap {
  private ExceptionMap() {}
  
  /**
   * Returns true if all {@link PdError}'s in the given exception have an {@link ErrorDefinition}
   * that is equal to the given errorDef or {@link ErrorDefinition#INTERNAL_ERROR_FOR_USER} .
   * */
  public static boolean allErrorDefsAre(ProductDefinitionException exception, ErrorDefinition errorDef) {
    // An exception with no errors yields true. INTERNAL_ERROR_FOR_USER entries are accepted
    // alongside errorDef, so a mix of the two still counts as all matching.
    for (PdError pdError : exception.getErrors()) {
      ErrorDefinition currentErrorDef = pdError.getErrorDefinition();
      if (currentErrorDef != errorDef && currentErrorDef != ErrorDefinition.INTERNAL_ERROR_FOR_USER) {
        return false;
      }
    }
    return true;
  }

  /**
    * Returns true if any {@link PdError}'s in the given exception have an
    * {@link ErrorDefinition} that is equal to one of the given errorDefs.
    */
  public static boolean hasErrorDef(ProductDefinitionException e, ErrorDefinition... errorDefs) {
    // No errors, or an empty errorDefs array, yields false.
    for (PdError error: e.getErrors()) {
      ErrorDefinition actualErrorDef = error.getErrorDefinition();
      for (ErrorDefinition expectedErrorDef: errorDefs) {
        if (expectedErrorDef.equals(actualErrorDef)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Convert the front server's ProductDefinitionException into a MessageBoxException that can be
   * displayed to the client.
   */
  public static MessageBoxException asMessageBoxException(ProductDefinitionException exception) {
    List<PdError> pdErrors = exception.getErrors();
    if (pdErrors.isEmpty()) {
      // If there are no PDErrors, then we'll just throw a generic error that uses the exception's
      // message as message that goes to the user. In general, this case shouldn't happen.
      throw new MessageBoxException(Type.ERROR, exception.getLocalizedMessage(), exception);
    }
    
    // This special message applies only to internal exceptions where every error is the
    // log-membership one or INTERNAL_ERROR_FOR_USER. Any other error falls through to the
    // first-error mapping below.
    if (exception instanceof ProductDefinitionInternalException) {
      // If we have a log window where a member link needed to be specified and we got a 
      // PART_IS_NOT_MEMBER_OF_CONFIGURATION_FOR_LOG, then fail with a more helpful error 
      // message.
      if (allErrorDefsAre(
          exception, ErrorDefinition.PART_IS_NOT_MEMBER_OF_CONFIGURATION_FOR_LOG)) 
      {
        throw new MessageBoxException(Type.ERROR, Messages.getClientString(
            "ExceptionMap.StaleProductTree")) //$NON-NLS-1$
            .setUserAction(Messages.getClientString("ExceptionMap.StaleProductTree$useraction")); //$NON-NLS-1$
      }
    }
    
    // Arbitrarily select the first PdError to represent the main failure cause to the client
    PdError pdError = pdErrors.get(0);
    // The dialog type comes from the first error's severity, not the highest severity in the list.
    MessageBoxException.Type severity = mapSeverity(pdError.getSeverity());
    return new MessageBoxException(severity, pdError.getMainMessageForClient(), exception)
        .setExplanation(pdError.getExplanationForClient())
        .setUserAction(pdError.getUserActionForClient());
  }
  
  /**
   * Converts a PD API severity into a client-facing PLE severity. 
   */
  public static MessageBoxException.Type mapSeverity(Severity severity) {
    // A null severity throws NullPointerException from the switch.
    switch (severity) {
    case INFORMATION:
      return Type.INFO;
    case WARNING:
      return Type.WARNING;
    case ERROR:
      return Type.ERROR;
    default:
      // With assertions disabled, an unknown severity is shown as a warning instead of failing.
      assert false : "Unknown severity mapping: " + severity;
      return Type.WARNING;
    }
  }
}
