package com.ibm.relm.productdefapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Upgrade information for a product in Product Definition.
 */
public class UpgradeInfo {

    private final UpgradeStatus status;
    private final List<UpgradeStepInfo> upgradeStepInfos = new ArrayList<UpgradeStepInfo>();

    /**
     * Constructs an {@code UpgradeInfo}.
     * @param status The status of the upgrade.
     * @param upgradeStepInfos The state of intermediate upgrade steps.
     */
    public UpgradeInfo( final UpgradeStatus status, final List<UpgradeStepInfo> upgradeStepInfos ) {
        // Both arguments are required. Nulls are rejected before any field is set.
        if (status == null) {
            throw new NullPointerException("null status");
        }
        if (upgradeStepInfos == null) {
            throw new NullPointerException("null upgradeStepInfos");
        }
        this.status = status;
        // The list is copied, so later changes to the caller's list do not reach this object. The
        // elements themselves are shared.
        this.upgradeStepInfos.addAll(upgradeStepInfos);
    }

    /**
     * @return The status of the upgrade.
     */
    public UpgradeStatus getStatus() {
        return status;
    }

    /**
     * @return The state of intermediate upgrade steps.
     */
    public List<UpgradeStepInfo> getUpgradeStepInfos() {
        // Read-only view, so steps cannot be added or removed through it.
        return Collections.unmodifiableList( this.upgradeStepInfos );
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // One line for the status, then one line per step, each ending in a newline.
        sb.append("Upgrade status=").append(status.toString()).append('\n');
        for (UpgradeStepInfo info : upgradeStepInfos) {
            sb.append(info.toString()).append('\n');
        }
        return sb.toString();
    }
}
