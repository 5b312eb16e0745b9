/*
 * Loads the setup wizard steps contributed to an Eclipse extension point and keeps them in one
 * shared, ordered list. The singleton constructor reads the extension point's configuration
 * elements once. It wraps each element named step in an IWizardStep that reads its attributes on
 * every call, then sorts the list by order. SetupFrontService reads that list both for the step
 * list and for single-step lookups.
 */
package com.ibm.relm.setup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

public class SetupWizardManager {
    private static final String STEP = "step";
    private static final String ORDER = "order";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String PROXY = "proxy";
    private static final String URL = "url";

    private static final String SETUP_INITIALIZER_EXT_POINT_ID = "com.ibm.relm.setup.setupWizard";

    /**
     * Filled once during construction and returned directly by getRegisteredSteps, so every caller
     * sees this same list instance.
     */
    private final List<IWizardStep> steps = new ArrayList<IWizardStep>();

    private static SetupWizardManager _instance = null;

    /**
     * Get singleton instance for this class.
     * @return SetupWizardManager
     */
    public static SetupWizardManager getInstance() {
        if (_instance == null) {
            _instance = new SetupWizardManager();
        }

        return _instance;
    }

    /**
     * Private constructor for singleton class.
     */
    private SetupWizardManager() {
        IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(
            SETUP_INITIALIZER_EXT_POINT_ID);

        register(extensionPoint.getConfigurationElements());
    }

    /**
     * Attributes are read from the element on each call. A missing or non-numeric order makes
     * getOrder throw NumberFormatException, and proxy is true only for the text true in any letter
     * case.
     */
    private static IWizardStep getDescriptor(final IConfigurationElement element) {
        return new IWizardStep() {
            @Override
            public String getStepId() {
                return element.getAttribute(ID);
            }

            @Override
            public String getStepName() {
                return element.getAttribute(NAME);
            }

            @Override
            public int getOrder() {
                return Integer.parseInt(element.getAttribute(ORDER));
            }

            @Override
            public boolean getProxy() {
                return Boolean.parseBoolean(element.getAttribute(PROXY));
            }

            @Override
            public String getUrl() {
                return element.getAttribute(URL);
            }
        };
    }

    /**
     * Get registered steps
     * @return List of steps
     */
    public List<IWizardStep> getRegisteredSteps() {
        return steps;
    }

    private void configureElement(IConfigurationElement config) {
        IWizardStep descriptor = getDescriptor(config);
        steps.add(descriptor);
    }

    /**
     * Elements are visited from last to first, and those not named step are ignored. Because
     * Collections.sort is stable, steps with equal order stay in that reversed registry order.
     */
    private void register(IConfigurationElement[] configs) {
        // Add configurations to built-in steps list
        int i = configs.length;
        while (--i >= 0) {
            IConfigurationElement config = configs[i];
            if (STEP.equals(config.getName()))
                configureElement(config);
        }

        sortSteps();
    }

    private void sortSteps() {
        Collections.sort(this.steps, new Comparator<IWizardStep>() {
            @Override
            public int compare(IWizardStep step1, IWizardStep step2) {
                // Sorts ascending by order: for orders 3 and 1 the result is positive, so the step
                // with order 1 comes first.
                return step1.getOrder() - step2.getOrder();
            }
        });
    }

}
