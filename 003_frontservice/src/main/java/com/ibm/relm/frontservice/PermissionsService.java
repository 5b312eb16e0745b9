/*
 * Serves GET requests on the permissions path by asking the current request's ProcessSecurityData
 * which actions the user may perform on products, views and queries. The reply is a JSON object
 * keyed by operation. Each value is an object whose keys are the allowed actions, each mapped to
 * true. A missing project id stops the lookup, but the JSON gathered so far is still written to
 * the response.
 */
package com.ibm.relm.frontservice;

import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public class PermissionsService extends RmpsFrontService {

    /** The operations whose allowed actions are reported to the client */
    public static final Set<String> ALL_OPERATIONS = Collections.unmodifiableSet(New.hashSet(
                 ProcessSecurityData.Operations.PRODUCTS,
                 ProcessSecurityData.Operations.VIEWS,
                 ProcessSecurityData.Operations.QUERIES
    ));

    /**
     * Construct the permissions service
     */
    public PermissionsService() {
        super();
        // Binds rmpsGet to GET requests on the "permissions" path.
        registerRmpsService(RmpsFrontService.Method.GET, "permissions");
    }

    @Override
    protected void rmpsGet(HttpRequest httpRequest, HttpResponse httpResponse) throws JfsException,
            RmpsRuntimeException {
        JSONObject msg = new JSONObject();
        try {
            ProcessSecurityData security = SecurityContext.get();
            // Each operation resolves the same project id, so a missing id throws on the first
            // operation and msg stays empty.
            for (String operation : ALL_OPERATIONS) {
                JSONObject actions = new JSONObject();

                // A failed report gives an empty set, so that operation appears as an empty
                // object. For example, products allowing only modify and branch gives {"modify":
                // true, "branch": true}.
                for (String action : security.getAllowedActions(operation)) {
                    actions.put(action, true);
                }

                msg.put(operation, actions);
            }
        } catch (MissingProjectIdException e) {
            // No project area selected yet; the permissions gathered so far are returned.
            log.debug("Tried to look up process security permissions before a project area "
                    + "was selected. This is OK when viewing the project list.");
        }
        try {
            // An IOException while building the entity is only logged, and this method then sets
            // no body.
            httpResponse.setEntity(JSONEntity.createJSONEntity(msg));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    private static final Logger log = Logger.getLogger(PermissionsService.class);
}
