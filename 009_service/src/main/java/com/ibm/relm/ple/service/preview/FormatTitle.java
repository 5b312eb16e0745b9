/*
 * Builds display titles for product items and configuration versions. Each title joins the
 * resource title with its compact branch name and its version or baseline name, choosing a
 * localized message pattern by which of those parts are present. Every part is escaped with
 * XmlUtil.xmlSafe before it is bound. forResourceVersionHtml dispatches to the item-version or
 * configuration-version formatter. forProduct gives a title-and-branch form with no version.
 */
package com.ibm.relm.ple.service.preview;

import com.ibm.relm.ple.service.dimensions.BranchHelper;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.PdUtil;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.team.jfs.app.util.nls.NLS;
import com.ibm.team.jfs.app.xml.util.XmlUtil;

import org.apache.http.client.HttpClient;

/**
 * Helpers for formating product titles suitable for
 * popup dialogs, hover text, etc.
 */
public class FormatTitle {
	
	/**
     * Formats the title of an ItemVersionResource or ConfigurationVersionResource, suitable for the
     * CompactXmlRenderer.
     */
    public static String forResourceVersionHtml(final HttpClient client,
                                                final AbstractVersionedResource resourceVersion){
        // Anything that is not a ConfigurationVersionResource is cast to ItemVersionResource, so
        // other AbstractVersionedResource types raise ClassCastException.
        if (resourceVersion instanceof ConfigurationVersionResource) {
            return forConfigVersionHtml((ConfigurationVersionResource)resourceVersion);
        } else {
            return forProductHtml(client, (ItemVersionResource)resourceVersion);
        }
    }
    
    /**
	 * Formats the title of an ItemVersionResource, suitable for the
	 * CompactXmlRenderer.
	 */
	public static String forProductHtml(final HttpClient client, final ItemVersionResource itemVersion) {
		String title = PdUtil.title(itemVersion);
        String branchName = BranchHelper.formatCompactBranchName(itemVersion);
        String version;
        try {
            // A failed version lookup is treated like an absent version, so the title still
            // renders with the branch only or plain.
            version = itemVersion.getVersionId();
        } catch (ProductDefinitionException e) {
            version = null;
        }                   
        
        // For title Car, branch main and version 2, this case binds Car into
        // Formatter.titleXSnapshotXBranchX, then main and 2 in that order. An empty branch with
        // version 2 falls to the titleXSnapshotX case, and with neither part only the escaped
        // title is returned. branchName must be non-null because isEmpty is called on it.
        if (version != null && !branchName.isEmpty()) {
            return NLS.bind(Messages.getClientString("Formatter.titleXSnapshotXBranchX"),
            		XmlUtil.xmlSafe(title),
                    new Object[] {XmlUtil.xmlSafe(branchName), XmlUtil.xmlSafe(version)});
        } else if (!branchName.isEmpty()){
            return NLS.bind(Messages.getClientString("Formatter.titleXBranchX"), 
                    XmlUtil.xmlSafe(title), new Object[] {XmlUtil.xmlSafe(branchName)});
        } else if (version != null) {
            return NLS.bind(Messages.getClientString("Formatter.titleXSnapshotX"), 
                    XmlUtil.xmlSafe(title), new Object[] {XmlUtil.xmlSafe(version)});
        } else {
            return XmlUtil.xmlSafe(title);
        }
	}
	
	/**
	 * Formats the title of a ConfigurationVersionResource, for display in popup
	 * dialogs and hover text.
	 */
    public static String forConfigVersionHtml(final ConfigurationVersionResource configVersion) {
        String title = PdUtil.title(configVersion);
        String branchName = BranchHelper.formatCompactBranchName(configVersion);
        String baselineName;
        try {
            // Unlike a failed version lookup in forProductHtml, a failed baseline lookup is not
            // ignored but thrown as the ExceptionMap message-box exception.
            baselineName = configVersion.getBaselineName();
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }

        // The same four cases as forProductHtml, with the baseline name in place of the version.
        if (baselineName != null && !branchName.isEmpty()) {
            return NLS.bind(Messages.getClientString("Formatter.titleXSnapshotXBranchX"),
                    XmlUtil.xmlSafe(title),
                    new Object[] {XmlUtil.xmlSafe(branchName), XmlUtil.xmlSafe(baselineName)});
        } else if (!branchName.isEmpty()){
            return NLS.bind(Messages.getClientString("Formatter.titleXBranchX"), 
                    XmlUtil.xmlSafe(title), 
                    new Object[] {XmlUtil.xmlSafe(branchName)});
        } else if (baselineName != null) {
            return NLS.bind(Messages.getClientString("Formatter.titleXSnapshotX"), 
                    XmlUtil.xmlSafe(title), new Object[] {XmlUtil.xmlSafe(baselineName)});
        } else {
            return XmlUtil.xmlSafe(title);
        }
    }
	
    public static String forProduct(final ItemVersionResource itemVersion) {
        String title = PdUtil.title(itemVersion);
        String branchName = BranchHelper.formatCompactBranchName(itemVersion);

        // Uses the _noHtml message key and never adds a version, though the title and branch are
        // still escaped.
        if (!branchName.isEmpty()) {
            return NLS.bind(Messages.getClientString("Formatter.titleXBranchX_noHtml"),
                    XmlUtil.xmlSafe(title),
                    new Object[] {XmlUtil.xmlSafe(branchName)});
        } else {
            return XmlUtil.xmlSafe(title);
        }
    }

}
