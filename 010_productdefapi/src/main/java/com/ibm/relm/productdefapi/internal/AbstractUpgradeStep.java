package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.util.Arrays;

/**
 * Declares the methods and properties of an upgrade step.
 * <p>
 * <strong>This class is not API and is subject to change in any way or disappear without notice.</strong>
 *
 */
abstract class AbstractUpgradeStep
{
    /**
     * Never null, because the constructor rejects null. It also forms the localization key used by
     * getName().
     */
    private final String     identifier;
    private final boolean    requiresTrsUpdaterBeRunning;
    
    /**
     * The counters start at zero and are only ever increased by the add methods. Nothing checks
     * for negative amounts or int overflow.
     */
    private int numberOfResourcesCreated  = 0;
    private int numberOfResourcesModified = 0;
    private int numberOfResourcesDeleted  = 0;

    
    
    /**
     * The constructor saves the identifier and requiresTrsUpdaterBeRunning parameters.
     * 
     * @param identifier                     the identifier of the upgrade step
     * @param requiresTrsUpdaterBeRunning    if the TRS Updater must be running in order for the step to succeed
     */
    AbstractUpgradeStep(String identifier, boolean requiresTrsUpdaterBeRunning)
    {
        if (identifier == null)
            throw new NullPointerException("null identifier");
        
        this.identifier = identifier;
        this.requiresTrsUpdaterBeRunning = requiresTrsUpdaterBeRunning;
    }
    
    
    
    /**
     * Returns the identifier of this upgrade step. This identifier is used as a key to localize this
     * step's name.
     * 
     * @return    this upgrade step's identifier
     */
    String getIdentifier()
    {
        return identifier;
    }
    
    
    
    /**
     * Returns the name of this upgrade step. This name is localized.
     * 
     * @return   this upgrade step's name as a localized string
     */
    String getName()
    {
        StringBuilder builder = new StringBuilder();
        // For example, the identifier "addIndexes" is looked up under the key
        // "upgrade.step.addIndexes".
        builder.append("upgrade.step.").append(identifier);
        return ProductDefinitionProperties.getPropertyForClientLocale(builder.toString());
    }
    
    
    
    /**
     * Adds to the amount of resources created for this upgrade step.
     * 
     * @param amountToAdd    reporting the number of resources created
     */
    void addResourcesCreated(int amountToAdd)
    {
        numberOfResourcesCreated += amountToAdd;
    }
    
    
    
    /**
     * Adds to the amount of modified resources for this upgrade step.
     * 
     * @param amountToAdd    reporting the number of resources modified
     */
    void addResourcesModified(int amountToAdd)
    {
        numberOfResourcesModified += amountToAdd;
    }
    
    
    
    /**
     * Adds to the amount of deleted resources for this upgrade step.
     * 
     * @param amountToAdd    reporting the number of resources deleted
     */
    void addResourcesDeleted(int amountToAdd)
    {
        numberOfResourcesDeleted += amountToAdd;
    }
    
    
    
    /**
     * Reports the number of resources created by this upgrade step.
     */
    void reportResourcesCreated()
    {
        // This always logs, even when the count is zero; the step's localized name is the first
        // message argument and the count the second.
        PdError error = new PdError(ErrorDefinition.UPGRADE_STEP_RESOURCES_CREATED,
                                    Arrays.asList(new Object[] {getName(), numberOfResourcesCreated}));
        error.log();
    }
    
    
    
    /**
     * Reports the number of resources modified by this upgrade step.
     */
    void reportResourcesModified()
    {
        PdError error = new PdError(ErrorDefinition.UPGRADE_STEP_RESOURCES_MODIFIED,
                                    Arrays.asList(new Object[] {getName(), numberOfResourcesModified}));
        error.log();
    }
    
    
    
    /**
     * Reports the number of resources deleted by this upgrade step.
     */
    void reportResourcesDeleted()
    {
        PdError error = new PdError(ErrorDefinition.UPGRADE_STEP_RESOURCES_DELETED,
                                    Arrays.asList(new Object[] {getName(), numberOfResourcesDeleted}));
        error.log();
    }
    
    
    
    /**
     * Per-step code. Performs the step's modifications for upgrading the product.
     * 
     * @throws ProductDefinitionException if the step could not be run successfully
     */
    abstract void performUpgrade() throws ProductDefinitionException;
    
    
    
    /**
     * Indicates whether the TRS Updater must be running in order for this upgrade step to succeed.
     * 
     * @return true, if this step must <em>only</em> run if the TRS Updater is running
     */
    boolean requiresTrsUpdaterBeRunning()
    {
        // This is fixed at construction; no setter changes it.
        return requiresTrsUpdaterBeRunning;
    }
    
    
    
    /**
     * Indicates whether this upgrade step should always be run or not.
     * 
     * @return   true, if this upgrade step should always be run
     */
    boolean alwaysRun()
    {
        // By default no step is marked to always run; a subclass overrides this to opt in.
        return false;
    }
    
}
