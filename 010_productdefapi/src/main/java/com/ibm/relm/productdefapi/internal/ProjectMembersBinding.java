package com.ibm.relm.productdefapi.internal;

import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

import java.util.List;

/**
 * XML binding for the members of a project area.
 */
@Namespaces({
    @Namespace(prefix="jp", uri="http://jazz.net/xmlns/prod/jazz/process/0.6/")
})
public interface ProjectMembersBinding {

    // The nested interface declares the jp prefix again, for its own XPath user-url below.
    @Namespaces({
        @Namespace(prefix="jp", uri="http://jazz.net/xmlns/prod/jazz/process/0.6/")
    })
    interface ProjectMember {
        // Relative path, read from each jp:member element that projectMembers() selects.
        @XPathLocation(path="jp:user-url")
        String getUserUrl();
    }

    /**
     * A project member which also tells whether it is archived.
     */
    interface ProjectMemberWithArchived extends ProjectMember {
        boolean isArchived();
    }

    @XPathLocation(path="/jp:members/jp:member")
    List<ProjectMember> projectMembers();
}
