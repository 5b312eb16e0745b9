package com.ibm.relm.productdefapi.productRename;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Service for allowing name substitutions in place of the string term Product. This is for name
 * customization.
 */
public class ProductNameService extends RmpsFrontService {

    private static final String CONFIGURE = "configure";
    private static final String PRODUCT_NAME = "productName";  //$NON-NLS-1$

    public ProductNameService() {
        registerRmpsService(RmpsFrontService.Method.GET, CONFIGURE, PRODUCT_NAME);
        registerRmpsService(RmpsFrontService.Method.POST, CONFIGURE, PRODUCT_NAME);
    }

    @Override
    protected void rmpsGet(HttpRequest request, HttpResponse response) {
        // Any parameter value other than "true" (ignoring case) counts as false, so both flags
        // default to off.
        boolean includeDefaultNames = Boolean.parseBoolean(getFirstParameter(request, "includeDefaultNames")); //$NON-NLS-1$
        boolean fromSettingsPage = Boolean.parseBoolean(getFirstParameter(request, "fromSettingsPage")); //$NON-NLS-1$
        boolean isDefaultName = ProductNameUtil.isDefaultName();
        JSONObject values = new JSONObject();
        // The flag is sent as the string "true" or "false", not as a JSON boolean.
        values.put("isDefault", Boolean.toString(isDefaultName)); //$NON-NLS-1$
        if (includeDefaultNames) {
            JSONObject defaultNames = new JSONObject();
            defaultNames.putAll(ProductNameUtil.getDefaultNames());
            values.put("defaultNames", defaultNames); //$NON-NLS-1$
        }
        // The settings page gets the stored values even while defaults are active, so keywords
        // that were never saved may come back null there. The keyword entries sit at the top level
        // next to isDefault and defaultNames.
        if (isDefaultName && !fromSettingsPage) {
            // this prevents showing empty fields for each keyword in the UI
            values.putAll(ProductNameUtil.getDefaultNames());
        } else {
            values.putAll(ProductNameUtil.getNames());
        }
        RestServiceUtil.sendJsonObject(response, values);
    }

    @Override
    protected void rmpsPost(HttpRequest request, HttpResponse response) {
        // Only POST requires a JFS admin. GET is open to any caller this service reaches.
        checkForJfsAdminUser(request);
        Map<String, String> args = RestServiceUtil.getJsonObject(request);
        // A missing isDefault gives false, so the request is treated as a save of custom names.
        Boolean isDefault = Boolean.valueOf(args.get(ProductNameUtil.IS_DEFAULT));
        if (isDefault) {
            try {
                ProductNameUtil.restoreDefaultNames();
            } catch (IOException e) {
                // handled in a generic way, but could be any number of things
                throw MessageBoxException.wrap(e);
            }
        } else {
            // Validation runs before anything is written, so a rejected request leaves the stored
            // names unchanged.
            ProductNameUtil.validateNewNames(args);
            try {
                ProductNameUtil.saveNames(args, false);
            } catch (IOException e) {
                // handled in a generic way, but could be any number of things
                throw MessageBoxException.wrap(e);
            }
        }
    }

}
