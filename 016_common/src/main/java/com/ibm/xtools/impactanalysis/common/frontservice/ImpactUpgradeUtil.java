package com.ibm.xtools.impactanalysis.common.frontservice;

import com.ibm.xtools.rmpx.common.log.RmpxLog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

/**
 * Utility for loading {@link IImpactUpgradeHelper} implementations for the {@value #PLUGIN_ID} plug-in
 * 
 */
public class ImpactUpgradeUtil {

    private static final String PLUGIN_ID = "com.ibm.xtools.impactanalysis.common"; //$NON-NLS-1$

    private static final RmpxLog LOG = RmpxLog.getLog(ImpactUpgradeUtil.class);

    /**
     * Get all {@link IImpactUpgradeHelper} implementations currently registered with the
     * {@value #PLUGIN_ID} plug-in
     * 
     * @return a list of all registered {@link IImpactUpgradeHelper} implementations or an empty list
     *         if there are none
     */
    public static List<IImpactUpgradeHelper> getUpgradeHelpers() {
        List<IImpactUpgradeHelper> helpers = new ArrayList<IImpactUpgradeHelper>();
        // The extension point id is this plug-in's id plus ".impactUpgradeHelper". If no such
        // extension point is declared, the lookup gives null and an empty list is returned.
        IExtensionPoint xp = Platform.getExtensionRegistry().getExtensionPoint(PLUGIN_ID + ".impactUpgradeHelper"); //$NON-NLS-1$

        if (xp != null) {

            IConfigurationElement[] elements = xp.getConfigurationElements();

            if (elements != null && elements.length > 0) {

                for (IConfigurationElement element : elements) {
                    if (element != null) {

                        // A contribution that fails to load or has the wrong type comes back as
                        // null and is skipped. One bad contribution never stops the others from
                        // loading.
                        IImpactUpgradeHelper helper = loadHelper(element);

                        if (helper != null) {
                            helpers.add(helper);
                        }
                    }
                }
            }
        }
        return helpers;
    }

    /**
     * Creates the helper named by the element's "class" attribute. Returns null if it cannot be
     * created or does not implement the interface.
     */
    private static IImpactUpgradeHelper loadHelper(IConfigurationElement element) {

        Object object = null;
        IImpactUpgradeHelper helper = null;

        try {

            object = element.createExecutableExtension("class"); //$NON-NLS-1$

        } catch (Exception e) {
            LOG.error("Could not load upgradeHelper extension class"); //$NON-NLS-1$
        }

        // When creation failed, object is null and falls to the else branch. The cast of null
        // yields null, so the caller drops it.
        if (object != null && !(object instanceof IImpactUpgradeHelper)) {

            LOG.error("The loaded extension class was not of type IUpgradeHelper"); //$NON-NLS-1$

        } else {
            helper = (IImpactUpgradeHelper) object;
        }
        return helper;
    }
}
