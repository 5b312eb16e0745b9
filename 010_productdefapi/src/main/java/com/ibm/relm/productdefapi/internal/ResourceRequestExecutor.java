package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.ThreadContext;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Executes ProductDefinition resource requests in a supplied list of requests one-by-one on its own thread. All
 * instances of this class use the same list of requests from which they take a single request to execute.
 * <p>
 * If it generates an exception, it sets the {@link #exception} field and logs a message.
 */
class ResourceRequestExecutor extends Thread
{
	/**
	 * <tt>null</tt> if this thread did not get an exception.
	 */
	private ProductDefinitionException exception = null;

	/**
	 * List shared by all executors of the same call.
	 */
	private List<? extends AbstractResourceRequest> requests;
	
	private HttpContext httpContext;
	private HttpClient httpClient;

	/**
	 * @param name a unique name for this thread
	 * @param requests list from which this instance takes the requests to execute
	 */
	ResourceRequestExecutor(String name, List<? extends AbstractResourceRequest> requests)
	{
		super(name);
		this.requests = requests;

		// The context is captured from the creating thread here and installed on the executor
		// thread in run.
		this.httpContext = new BasicHttpContext(ThreadContext.get());
		this.httpClient = ProductDefinitionUtils.getHttpClient();
	}

	/**
	 * Takes the first request from the shared list and executes it, and repeats this until the list is empty.
	 * <p>
	 * If there is an error while executing a request, the exception is saved in {@link #exception} and no more
	 * requests are taken. Any other throwable is wrapped into a {@link ProductDefinitionInternalException}.
	 */
	@Override
	public void run()
	{
		try
		{
			ThreadContext.set(httpContext);
			ProductDefinitionUtils.startApiOperation(httpClient, "ResourceRequestExecutor", null);

			AbstractResourceRequest request;
			while (true)
			{
				request = null;
				// Synchronizing on the shared list keeps two executors from removing the same
				// request.
				synchronized (requests)
				{
				  if (!requests.isEmpty()) request = requests.remove(0);
				}
				
				// An empty list ends the loop. An exception also ends it, leaving the remaining
				// requests to other executors.
				if (request == null) break;
				ProductDefinitionUtils.executeResourceRequest(request);
			}
		}
		catch (ProductDefinitionException exception)
		{
			exception.log();
			this.exception = exception;
		}
		catch (Throwable throwable)
		{
		  // Any other failure is wrapped so the caller always sees a ProductDefinitionException.
		  exception = new ProductDefinitionInternalException(throwable);
		  exception.log();
		}
		finally
		{
		  // Runs whether or not a request failed.
		  ProductDefinitionUtils.finalizeApiOperation();
		}
	}

	/**
	 * Only call this after the thread has finished.
	 * @return <tt>null</tt> if this thread did not get an exception
	 */
	ProductDefinitionException getException()
	{
		return exception;
	}

	/**
	 * Executes each request in the collection using the specified number of threads.
	 * @param numberOfThreads number of threads to use. Must be greater than zero.
	 */
	static void executeResourceRequests(Collection<? extends AbstractResourceRequest> requests, int numberOfThreads)
		throws ProductDefinitionException
	{
		// Checked before the empty test, so zero threads throws even for an empty collection.
		if (numberOfThreads < 1) throw new IllegalArgumentException("numberOfThreads must be greater than zero.");
		if (requests.isEmpty()) return;
		
		ProductDefinitionUtils.getLogger().trace(MessageFormat.format(
		  "ResourceRequestExecutor is using {0,choice,1#one thread|2#{0} threads} to execute " +
		  "{1,choice,1#one storage request|2#{1} storage requests}.",
      numberOfThreads, requests.size()));

		// With one thread, everything runs on the calling thread and no executor is started.
		if (numberOfThreads == 1)
		{
			ProductDefinitionUtils.executeResourceRequests(requests);
			return;
		}

		// Shared copy that the executor threads take their requests from; access to it is synchronized on the list.
		@SuppressWarnings("unchecked")
		List<? extends AbstractResourceRequest> copyOfRequests = new ArrayList<AbstractResourceRequest>(requests);
		
		List<ResourceRequestExecutor> threads = new ArrayList<ResourceRequestExecutor>();
		// Indices start at 1; for example, numberOfThreads 4 creates executors named
		// "ResourceRequestExecutor 1" to "ResourceRequestExecutor 4".
		for (int index = 1; index <= numberOfThreads; ++index)
			threads.add(new ResourceRequestExecutor(new StringBuilder("ResourceRequestExecutor ").append(Integer.toString(index)).toString(), copyOfRequests));

		long startTime = System.currentTimeMillis();
		
		// Start the threads to execute the requests. After the threads start, they run in parallel while this code
		// continues to run
		for (ResourceRequestExecutor thread : threads)
			thread.start();
		
		// Wait for all of the threads to finish and collect their exceptions into the first one.
		ProductDefinitionException exception = null;
		ProductDefinitionException threadException;
		for (ResourceRequestExecutor thread : threads)
		{
			try
			{
				// join comes first because getException is only valid after the thread has
				// finished.
				thread.join();
				
				threadException = thread.getException();
				if (threadException != null)
				{
					// The first exception collects the errors of all later ones.
					if (exception == null)
						exception = threadException;
					else
						exception.addErrors(threadException);
				}
			}
			catch (InterruptedException exception2)
			{
				Thread.currentThread().interrupt();
				throw new ProductDefinitionInternalException(exception2);
			}
		}
		
		long durationMillis = System.currentTimeMillis() - startTime;
		ProductDefinitionUtils.getApiMonitor().addResourceRequestExecutorTimeMillis(durationMillis);

		// Thrown only after every thread has been joined and the duration has been recorded.
		if (exception != null) throw exception;
	}

	/**
	 * Gets the resource object at each specified URI and stores that object in <code>resourceCache</code>.
	 * @throws ProductDefinitionException if it does not load one of the objects
	 */
	static void getResources(Collection<Uri> uris, ResourceCache resourceCache,
	  int numberOfThreads) throws ProductDefinitionException
	{
		List<GetResourceRequest> requests = new ArrayList<GetResourceRequest>(uris.size());
		for (Uri uri : uris)
			requests.add(new GetResourceRequest(uri));
		
		ResourceRequestExecutor.executeResourceRequests(requests, numberOfThreads);
		// Reached only when no request failed, so each request holds its loaded resource.
		for (GetResourceRequest request : requests)
		  resourceCache.addResource(request.getResource());
	}
}
