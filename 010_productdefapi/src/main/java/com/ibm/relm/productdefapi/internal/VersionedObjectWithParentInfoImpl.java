/*
 * Holds one versioned resource together with its parent versioned resource, a part URI and whether
 * that parent was checked out, and hands them back unchanged through the interface getters. The
 * two other constructors both delegate to the four-argument one: the copy constructor reads
 * another instance's getters and casts its versioned object to the requested class, and the helper
 * constructor takes the parent and the checked-out flag from an ItemVersionCheckOutHelper. No
 * shown code changes the fields after construction.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VersionedObjectWithParentInfo;

/**
 * Implementation of {@link VersionedObjectWithParentInfo}.
  */
public class VersionedObjectWithParentInfoImpl<T extends AbstractVersionedResource> implements VersionedObjectWithParentInfo<T> 
{
    private T versionedObject;
    private AbstractVersionedResource parentVersionedObject;
    private Uri partUri;
    /**
     * The false initializer never survives, because every constructor ends in the four-argument
     * one, which assigns this field.
     */
    private boolean parentWasCheckedOut = false;
    
    /**
     * Constructor.
     * 
     * @param versionedResource
     * @param parentVersionedResource
     * @param partUri
     * @param parentWasCheckedOut
     */
    VersionedObjectWithParentInfoImpl(T versionedResource, AbstractVersionedResource parentVersionedResource, Uri partUri, boolean parentWasCheckedOut)
    {
        this.versionedObject = versionedResource;
        this.parentVersionedObject = parentVersionedResource;
        this.partUri = partUri;
        this.parentWasCheckedOut = parentWasCheckedOut;
    }
    
    /**
     * Constructor that copies another instance, casting its versioned object to the given class.
     * 
     * @param delegate
     * @param clazz
     */
    VersionedObjectWithParentInfoImpl(VersionedObjectWithParentInfo<? extends AbstractVersionedResource> delegate, Class<T> clazz)
    {
        // Class.cast throws ClassCastException if the delegate's versioned object is not a T; a
        // null versioned object passes through as null.
        this(clazz.cast(delegate.getVersionedObject()), delegate.getParentVersionedObject(),  
             delegate.getPartUri(),delegate.wasParentCheckedOut());
    }
    
    /**
     * Constructor 
     * 
     * @param versionedResource
     * @param helper
     * @param partUri
     */
    VersionedObjectWithParentInfoImpl(T versionedResource, ItemVersionCheckOutHelper helper, Uri partUri)
    {
        // A null helper gives a null parent and false for the checked-out flag, so callers without
        // a check-out can still build an instance.
        this(versionedResource, helper == null ? null : helper.getVersionedResource(), partUri, helper == null ? false : helper.wasCheckedOut());
    }
    
    /* (non-Javadoc)
     * @see com.ibm.relm.productdefapi.VersionedObjectWithParentInfo#getVersionedObject()
     */
    @Override
    public T getVersionedObject() {
        return versionedObject;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.relm.productdefapi.VersionedObjectWithParentInfo#getParentVersionedObject()
     */
    @Override
    public AbstractVersionedResource getParentVersionedObject() {
        return parentVersionedObject;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.relm.productdefapi.VersionedObjectWithParentInfo#getPartUri()
     */
    @Override
    public Uri getPartUri() {
        return partUri;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.relm.productdefapi.VersionedObjectWithParentInfo#wasParentCheckedOut()
     */
    @Override
    public boolean wasParentCheckedOut() {
        return parentWasCheckedOut;
    }
}
