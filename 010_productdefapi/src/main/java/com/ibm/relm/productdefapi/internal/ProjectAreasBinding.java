package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

import java.util.List;
import java.util.Map;

/**
 * Interface for obtaining names and URIs of project areas.
 */
@Namespaces(
        @Namespace(
                uri = "http://jazz.net/xmlns/prod/jazz/process/0.6/",
                prefix = "jp"
                )
)
public interface ProjectAreasBinding {

    /**
     * Returns a list of project areas.
     * @return a list of project areas
     */
    @XPathLocation(path="/jp:project-areas/jp:project-area")
    public List<ProjectArea> projectAreas();
    
    /**
     * Interface to expose information about a project area.
     */
    @Namespaces(
            @Namespace(
                    uri = "http://jazz.net/xmlns/prod/jazz/process/0.6/",
                    prefix = "jp"
                    )
    )
    public interface ProjectArea {
        
        /**
         * Gets the name of the project area.
         * @return the name of the project area
         */
        @XPathLocation(path="@jp:name")
        public String getName();
        
        /**
         * Gets the URL of the project area.
         * @return the URL of the project area
         */
        @XPathLocation(path="jp:url")
        public String getUrl();
        
        /**
         * Gets the URL of the project area's members.
         * @return the URL of the project area's members
         */
        @XPathLocation(path="jp:members-url")
        public String getMembersUrl();
        
        /**
         * Gets whether the project is archived.
         * @return \c true if the project area is archived; \c false otherwise
         */
        @XPathLocation(path="jp:archived")
        public String getArchived();
    }
    
    /**
     * Interface to expose information about a project area that already
     * has its project area members bound, so that ProjectAreaUtils.getProjectMembers()
     * does not access JFS to get the members.
     */
    public interface ProjectAreaWithMembers extends ProjectArea {
        
        /**
         * Returns a map from project member URIs to members.  
         * @param includeArchived whether archived entries should be included
         * @return a map from project member URIs to members
         */
        public Map<Uri, ProjectMembersBinding.ProjectMember> getProjectMembers(boolean includeArchived);
    }
}
