/*
 * Maps each membership kind, exact or tip, to the cached property name that lists a resource's
 * collections.
 */
package com.ibm.relm.ple.service.helper.collection;

public enum NamedMemberType {
    EXACT("namedCollectionsMember"),
    TIP("namedCollectionsTipMember");
    
    private final String propertyName;
    
    NamedMemberType(String propertyName) {
        this.propertyName = propertyName;
    }
    
    public String getCollectionPropertyName() {
        return propertyName;
    }

}
