package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.SAXException;

/**
 * Utility methods for data structures representing project areas and
 * their members.
 */
public final class ProjectAreaUtils
{
    /**
     * Don't let anyone instantiate this class.
     */
    private ProjectAreaUtils()
    throws UnsupportedOperationException {
        // Throwing here stops even reflective construction, not just calls from outside the class.
        throw new UnsupportedOperationException("Do not instantiate");
    }
    
    /**
     * Mock data of project areas loaded directly from setProjectAreas() instead
     * of from the JFS service.
     */
    private static Map<Uri, ProjectAreasBinding.ProjectArea> projectAreas = null;
    
    /**
     * For use in unit tests. Loads project areas for getProjectAreas() from inside the API
     * instead of from an external JFS service.
     * @param projects the list of project areas to return from
     * getProjectAreas(). If it is \c null then getProjectAreas()
     * gets the project areas from JFS.
     */
    public static void
    setProjectAreas(Collection<? extends ProjectAreasBinding.ProjectArea> projects) {
        if (projects != null) {
            // A fresh map is built on each call, so views returned earlier keep the previous mock
            // data. Two projects with the same URL keep the last one.
            projectAreas = new HashMap<Uri, ProjectAreasBinding.ProjectArea>();
            for (ProjectAreasBinding.ProjectArea project : projects) {
                projectAreas.put(new Uri(project.getUrl()), project);
            }
        } else {
            // Null switches getProjectAreas back to querying JFS.
            projectAreas = null;
        }
    }

    /**
     * Returns a list of project areas, either from JFS or mock data set up with setProjectAreas().
     * @param includeArchived flag indicating whether archived project areas should be included
     *  
     * @return a list of project areas
     * @throws ProductDefinitionException if JFS could not be queried
     */
    public static Map<Uri, ProjectAreasBinding.ProjectArea>
    getProjectAreas(boolean includeArchived)
    throws ProductDefinitionException
    {
        if (projectAreas != null) {
          return getProjectAreasFromMockData(includeArchived);
        } else {
          return getProjectAreasFromJfs(includeArchived);
        }
    }

    /**
     * Returns the project areas contained in mock data, which is set up
     * with setProjectAreas().
     * @param includeArchived whether it should include project areas marked as archived 
     * @return a Map from project area URI to ProjectArea instance for project areas that fulfil condition
     */
    private static Map<Uri, ProjectAreasBinding.ProjectArea> getProjectAreasFromMockData(boolean includeArchived) {
        if (includeArchived) {
            // This is a read-only view of the current mock map. The JFS path returns a modifiable
            // HashMap instead.
            return Collections.unmodifiableMap(projectAreas);
        } else {
            Map<Uri, ProjectAreasBinding.ProjectArea> projects = new HashMap<Uri, ProjectAreasBinding.ProjectArea>();
            for (Map.Entry<Uri, ProjectAreasBinding.ProjectArea> entry : projectAreas.entrySet()) {
                ProjectAreasBinding.ProjectArea projectArea = entry.getValue();
                // Boolean.valueOf treats a missing or non-"true" archived value as false, so such
                // projects are kept.
                if (!Boolean.valueOf(projectArea.getArchived())) {
                    projects.put(entry.getKey(), entry.getValue());
                }
            }
            return Collections.unmodifiableMap(projects); 
        }
    }

    /**
     * Returns the project areas contained in the JFS service.
     * @param includeArchived whether it should include project areas marked as archived 
     * @return a Map from project area URI to ProjectArea instance
     */
    private static Map<Uri, ProjectAreasBinding.ProjectArea> getProjectAreasFromJfs(boolean includeArchived)
    throws ProductDefinitionException {
        HttpResponse getResponse = null;
        ApiServiceUsageEntry usageEntry = ProductDefinitionUtils.getApiMonitor().getUsageEntry("JFS project area");
        try {
            String projectAreasServiceUrl =
                ProductDefinitionUtils.getJfsServices().getProjectAreasServiceUrl();
            if (includeArchived) {
                // Archived filtering is left to the service via this query parameter, whereas mock
                // data is filtered locally.
                projectAreasServiceUrl = projectAreasServiceUrl + "?includeArchived=true";
            }
            usageEntry.start();
            HttpGet get = new HttpGet(projectAreasServiceUrl);
            getResponse = ProductDefinitionUtils.executeJfsRequest(get);
    
            if (getResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] {
                    new PdError(ErrorDefinition.JTS_REQUEST_FAILED),
                    new PdError(ErrorDefinition.COULD_NOT_GET_RESOURCE, get, getResponse)}));
            }
            // end(getResponse) is reached only for a 200 response. A failed status goes straight
            // to the finally block.
            usageEntry.end(getResponse);
    
            ProjectAreasBinding projectAreasBinding = (ProjectAreasBinding) new BindingFactory().createBinding(ProjectAreasBinding.class, 
                getResponse.getEntity().getContent());
            Map<Uri, ProjectAreasBinding.ProjectArea> projectAreas = new HashMap<Uri, ProjectAreasBinding.ProjectArea>();
            for (ProjectAreasBinding.ProjectArea projectArea : projectAreasBinding.projectAreas()) {
                projectAreas.put(new Uri(projectArea.getUrl()), projectArea);
            }
            return projectAreas;
        } catch (ParserConfigurationException e) {
            throw new ProductDefinitionInternalException(e);
        } catch (IOException e) {
            throw new ProductDefinitionInternalException(e);
        } catch (ProductDefinitionException e) {
            throw new ProductDefinitionInternalException(e);
        } catch (IllegalStateException e) {
            throw new ProductDefinitionInternalException(e);
        } catch (SAXException e) {
            throw new ProductDefinitionInternalException(e);
        } finally {
            ProductDefinitionUtils.consumeEntity(getResponse);
            // end(null) runs on every path, including failures that skipped the earlier
            // end(getResponse).
            usageEntry.end(null);
        }
    }

    /**
     * Returns the members of a project area.
     * @param projectArea the project area whose members are to be returned 
     * @param includeArchived whether archived entries should be included
     * @return the Map from user URIs to bindings representing project members
     */
    public static Map<Uri, ProjectMembersBinding.ProjectMember> getProjectMembers(ProjectAreasBinding.ProjectArea projectArea,
                                                                                  boolean includeArchived)
    throws ProductDefinitionException {
        if (projectArea instanceof ProjectAreasBinding.ProjectAreaWithMembers) {
            // Project areas that already carry their members are answered without any JFS request.
            return ((ProjectAreasBinding.ProjectAreaWithMembers) projectArea).getProjectMembers(includeArchived);
        } else {
            return getProjectMembersFromJfs(projectArea, includeArchived);
        }
    }

    /**
     * Fetches members over HTTP, keyed by user URL. A user listed twice keeps the last entry.
     */
    private static Map<Uri, ProjectMembersBinding.ProjectMember>
    getProjectMembersFromJfs(ProjectAreasBinding.ProjectArea projectArea, boolean includeArchived)
    throws ProductDefinitionException
    {
        HttpResponse getResponse = null;
        ApiServiceUsageEntry usageEntry = ProductDefinitionUtils.getApiMonitor().getUsageEntry("JFS project area");
        try {
            String getMembersUrl = projectArea.getMembersUrl();
            if (includeArchived) {
                getMembersUrl = getMembersUrl + "?includeArchived=true";
            }
            
            usageEntry.start();
            HttpGet get = new HttpGet(getMembersUrl);
            getResponse = ProductDefinitionUtils.executeJfsRequest(get);
            // Unlike the project area request, usage is recorded before the status is checked.
            usageEntry.end(getResponse);
            if (getResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] {
                    new PdError(ErrorDefinition.JTS_REQUEST_FAILED),
                    new PdError(ErrorDefinition.COULD_NOT_GET_RESOURCE, get, getResponse)}));
            }
            ProjectMembersBinding projectMembersBinding = (ProjectMembersBinding) new BindingFactory().createBinding(ProjectMembersBinding.class, 
                getResponse.getEntity().getContent());
            Map<Uri, ProjectMembersBinding.ProjectMember> projectMembers = new HashMap<Uri, ProjectMembersBinding.ProjectMember>();
            for (ProjectMembersBinding.ProjectMember projectMember : projectMembersBinding.projectMembers()) {
                projectMembers.put(new Uri(projectMember.getUserUrl()), projectMember);
            }
            return projectMembers;
        } catch (ParserConfigurationException e) {
            throw new ProductDefinitionInternalException(e);
        } catch (IOException e) {
            throw new ProductDefinitionInternalException(e);
        } catch (ProductDefinitionException e) {
            throw new ProductDefinitionInternalException(e);
        } catch (IllegalStateException e) {
            throw new ProductDefinitionInternalException(e);
        } catch (SAXException e) {
            throw new ProductDefinitionInternalException(e);
        } finally {
            ProductDefinitionUtils.consumeEntity(getResponse);
            usageEntry.end(null);
        }
    }

    /**
     * Returns the project areas and their members.
     * @param includeArchived whether project areas marked as archived should be included
     * @return the Map from project area URIs to the URIs of their members
     */
    public static Map<Uri, Set<Uri>> getProjectsAndMembers(boolean includeArchived)
    throws ProductDefinitionException
    {
        Map<Uri, Set<Uri>> projectsAndMembers = new HashMap<Uri, Set<Uri>>();
        // This makes one request for the area list plus one members request per area.
        // includeArchived applies to both.
        for (Map.Entry<Uri, ProjectAreasBinding.ProjectArea> entry : getProjectAreas(includeArchived).entrySet()) {
            // keySet is a view backed by the members map, not a separate copy.
            Set<Uri> members = getProjectMembers(entry.getValue(), includeArchived).keySet();
            projectsAndMembers.put(entry.getKey(), members);
        }
        return projectsAndMembers;
    }

    /**
     * Determines which project areas a user is a member of.
     * @param user the URI of the user to check
     * @param includeArchived whether project areas marked as archived should be included
     * @return the project areas which the user is a member of
     */
    public static Set<Uri> getProjectAreasForUser(Uri user, boolean includeArchived)
    throws ProductDefinitionException {

        // This check comes first so a null user causes no JFS requests.
        if (user == null) {
            throw new NullPointerException("user is null");
        }
        return getProjectAreasForUser(user, getProjectsAndMembers(includeArchived));
    }

    /**
     * Determines which project areas a user is a member of, among the project areas
     * included in \a projectsAndMembers.
     * @param user the URI of the user to check
     * @param projectsAndMembers the Map from project URI to member URIs defining
     * the project areas to consider and project memberships
     * @return the project areas which the user is a member of
     */
    public static Set<Uri> getProjectAreasForUser(Uri user, Map<Uri, Set<Uri>> projectsAndMembers) {

        if (user == null) {
            throw new NullPointerException("user is null");
        }
        // The result is empty when the user belongs to no listed project area.
        Set<Uri> projectUris = new HashSet<Uri>();
        for (Map.Entry<Uri, Set<Uri>> entry : projectsAndMembers.entrySet()) {
            if (entry.getValue().contains(user)) {
                projectUris.add(entry.getKey());
            }
        }
        return projectUris;
    }
}
