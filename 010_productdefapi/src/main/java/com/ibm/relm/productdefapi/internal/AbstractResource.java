package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Uri;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Base class for all resource classes.
 */
public abstract class AbstractResource {

	/** HTTP response header that contains the etag of the created 'resource'. */
	public static final String JAZZ_COMMIT_ETAG = "X-Jazz-Commit-ETag";

	private IResourceService<? extends AbstractResource> resourceService;

	/**
	 * All per-resource state lives here so that snapshots and clones can copy it as one unit.
	 */
	private InternalState state = new InternalState();
	private final Map<Object, InternalState> stateSnapshotMap = new HashMap<Object, InternalState>();

	private static class InternalState {
		private Uri serversideUri;
		private Uri frontsideUri;
		private boolean resourceExists;
		private String etag;
		private String resourceNameForCreate;
		private Date lastModified = null;
		private Uri securityContext = null;

		/**
		 * The Date is duplicated because it is mutable, while the Uri values are shared.
		 */
		InternalState copy() {
			InternalState copy = new InternalState();
			copy.serversideUri = this.serversideUri;
			copy.frontsideUri = this.frontsideUri;
			copy.resourceExists = this.resourceExists;
			copy.etag = this.etag;
			copy.resourceNameForCreate = this.resourceNameForCreate;
			copy.lastModified = this.lastModified == null ? null : new Date(this.lastModified.getTime());
			copy.securityContext = this.securityContext;
			return copy;
		}
	}

	/**
	 *
	 * @param resourceService service that will be used for actual operations
	 */
	AbstractResource(IResourceService<? extends AbstractResource> resourceService) {
		if (resourceService == null)
			throw new NullPointerException("null resourceService");
		this.resourceService = resourceService;
	}

	/**
	 * The resource service, which is responsible for basic operations on the resource.
	 *
	 * @return resource service, never {@code null}
	 */
	IResourceService<? extends AbstractResource> getResourceService() {
		return resourceService;
	}

	/**
	 * @see #setServersideUri(Uri)
	 */
	public Uri getServersideUri() {
		return state.serversideUri;
	}

	/**
	 * Set the server-side identifier of this resource.
	 *
	 * @param serversideUri server-side URI of this resource
	 */
	void setServersideUri(Uri serversideUri) {
		state.serversideUri = serversideUri;
	}

	/**
	 * @see #setFrontsideUri(Uri)
	 */
	public Uri getFrontsideUri() {
		return state.frontsideUri;
	}

	/**
	 * Set the front-side identifier of this resource.
	 *
	 * @param frontsideUri Uri of this resource for consumers outside of the product definition layer
	 */
	void setFrontsideUri(Uri frontsideUri) {
		state.frontsideUri = frontsideUri;
	}

	/**
	 * see getFrontsideUri
	 * 
	 * @param uri
	 *            The frontside URI
	 */
	public void setFrontsideUriForTestingOnly(Uri uri) {
		state.frontsideUri = uri;
		// Also marks the resource as existing, which switches equals and hashCode to the frontside
		// URI.
		state.resourceExists = true;
	}

	/**
	 * Determine if this resource exists in the repository.
	 *
	 * @return true if the resource exists, false otherwise.
	 */
	public boolean resourceExists() {
		return state.resourceExists;
	}

	/**
	 * Sets whether this resource exists in the repository. This can be overridden to take further action
	 * when the resource state changes.
	 *
	 * @param resourceExists whether the resource exists in the repository
	 */
	void setResourceExists(boolean resourceExists) {
		state.resourceExists = resourceExists;
	}

	/**
	 * Process the resource after a successful create request.
	 *
	 * Default implementation is a noop.
	 */
	protected void processSuccessfulCreate() {
		// nothing to do
	}

	/**
	 * Process the resource after a successful update.
	 *
	 * Default implementation is a noop.
	 */
	void processSuccessfulUpdate() {
		// nothing to do
	}

	/**
	 * @see #setEtag(String)
	 */
	public String getEtag() {
		return state.etag;
	}

	/**
	 * Set the etag of this resource.
	 *
	 * @param etag optimistic locking etag, may be {@code null}
	 */
	void setEtag(String etag) {
		state.etag = etag;
	}

	/**
	 * @see #setLastModified(Date)
	 */
	public Date getLastModified() {
		if (state.lastModified == null)
			return null;
		// A copy is returned so callers cannot change the stored time.
		return new Date(state.lastModified.getTime());
	}

	/**
	 * Set the Last-modified time for this resource. This may be null if it is not known.
	 *
	 * @param lastModified the lastModified Date or null
	 */
	void setLastModified(Date lastModified) {
		if (lastModified == null)
			state.lastModified = null;
		else
			state.lastModified = new Date(lastModified.getTime());
	}

	/**
	 * The resource name that was specified in the <code>setResourceNameForCreate()</code> method, which is null if not set
	 *
	 * @return resource name
	 *
	 */
	public String getResourceNameForCreate() {
		return state.resourceNameForCreate;
	}

	/**
	 * Set the resource name for create, and set the frontside and server-side URIs derived from it.
	 *
	 * @param resourceName resource name
	 */
	protected void setResourceNameForCreate(String resourceName) throws ProductDefinitionException {
		state.resourceNameForCreate = resourceName;
		state.frontsideUri = resourceService.getFrontsideResourceUri(resourceName);
		// The server-side URI is the service URI plus "/" plus the name. For example, service "S"
		// and name "r1" give "S/r1".
		state.serversideUri = new Uri(resourceService.getServersideServiceUri().asUriString() + "/" + resourceName);
	}

	/**
	 * Return the URI that will be assigned to the resource when it is eventually created in the repository.
	 * This uses the resource's name for create. If no name has been set for create, this will throw an
	 * {@link IllegalStateException}.
	 *
	 * @return URI of the resource when it is created
	 * @throws IllegalStateException if no resource name has been set yet
	 */
	public Uri getFrontsideUriForNewResource() throws IllegalStateException {
		// Computed each time from the name, so the stored frontside URI is not consulted.
		if (state.resourceNameForCreate == null)
			throw new IllegalStateException("Cannot determine the frontside URI because no resource name has been set");
		return resourceService.getFrontsideResourceUri(state.resourceNameForCreate);
	}

	/**
	 * Return the URI for this resource. If the frontside URI has been set, return it. Otherwise use the resource
	 * name that was set and return the URI that will be assigned to the resource when it is eventually created.
	 *
	 * @return URI of an existing resource, or the anticipated URI of the resource when it is created
	 * @throws IllegalStateException if no resource name has been set yet
	 */
	public Uri getFrontsideUriForExistingOrNewResource() throws IllegalStateException {
		return state.frontsideUri == null ? getFrontsideUriForNewResource() : state.frontsideUri;
	}

	/**
	 * Return a string that can be used in an error message to identify this resource. If the frontside URI has been
	 * set, this will be its URI as a string. If not, then the resource name that was set for create will be used
	 * to construct the URI and this URI will be returned. If no resource name for create has been set, then the string
	 * "new" will be returned.
	 *
	 * @return can be used to identify this resource in an error message
	 */
	public String getFrontsideUriForErrorReporting() {
		if (state.frontsideUri != null)
			return state.frontsideUri.asUriString();
		// The name check above keeps this from throwing, so error reporting never fails here.
		if (state.resourceNameForCreate != null)
			return getFrontsideUriForNewResource().asUriString();
		return "new";
	}

	/**
	 * Get the Apache HTTP client entity for the creation/update content.
	 * @return Apache HTTP client entity for the creation/update content
	 * @throws ProductDefinitionException
	 */
	abstract HttpEntity getHttpEntity() throws ProductDefinitionException;

	/**
	 * Save this model's current state so it can be restored later.
	 *
	 * @param key the key used for saving and restoring state
	 */
	protected void snapshotState(Object key) {
		stateSnapshotMap.put(key, state.copy());
	}

	/**
	 * Restore the model's saved state using the state specified by the supplied key.
	 *
	 * @param key the key used for saving and restoring state
	 * @throws IllegalStateException if there is no saved state for the key
	 */
	protected void restoreStateFromSnapshot(Object key) {
		if (stateSnapshotMap.containsKey(key))
			state = stateSnapshotMap.get(key).copy();
		else
			throw new IllegalStateException("There is no state snapshot for key " + key);
	}

	/**
	 * Remove the state snapshot for the given key.
	 *
	 * @param key the key used for saving and restoring state
	 */
	protected void removeSnapshotState(Object key) {
		stateSnapshotMap.remove(key);
	}

	Uri getSecurityContext() {
		return state.securityContext;
	}

	void setSecurityContext(Uri securityContext) {
		// The public context is stored as null, so getSecurityContext returns null for both it and
		// an unset context.
		if (securityContext == null || securityContext.asUriString().equals("_PUBLIC_CONTEXT"))
			state.securityContext = null;
		else
			state.securityContext = securityContext;
	}

	/**
	 * Create a clone of this resource. The current state is copied, and the
	 * new resource's resource service is set as well.
	 */
	public AbstractResource cloneResource() throws ProductDefinitionException {
		AbstractResource clone;
		try {
			// Needs an accessible no-arg constructor on the concrete class. Snapshots are not
			// copied to the clone, while the resource service is shared.
			clone = getClass().newInstance();
		} catch (IllegalAccessException e) {
			throw new ProductDefinitionInternalException(e);
		} catch (InstantiationException e) {
			throw new ProductDefinitionInternalException(e);
		}
		clone.state = state.copy();
		clone.resourceService = this.resourceService;
		return clone;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null)
			return false;
		if (!other.getClass().equals(this.getClass()))
			return false;
		AbstractResource otherR = (AbstractResource) other;
		// Existing resources compare by frontside URI, and new ones only by identity. A resource
		// whose existence changes also changes its hash, so it must not sit in a hash collection
		// across that change.
		if (state.resourceExists) {
			if (otherR.state.resourceExists) {
				return state.frontsideUri.equals(otherR.state.frontsideUri);
			} else {
				return false;
			}
		}
		if (otherR.state.resourceExists) {
			return false;
		}
		// neither exists, so they can either be the same instance or not equal
		if (this == otherR)
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		if (state.resourceExists) {
			return this.state.frontsideUri.hashCode();
		}
		return super.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(this.getClass().getSimpleName()).append("(\"").append(this.getFrontsideUriForErrorReporting()).append("\",\n");
		return b.toString();
	}
}
