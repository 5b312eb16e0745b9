package com.ibm.relm.ple.service.imports;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.RecentImportedBaselinesHelper;
import com.ibm.relm.ple.service.helper.SavedContext;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ImportResultResource;
import com.ibm.relm.productdefapi.ImportStatistics;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProgressEvent;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.UserResource;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.app.resource.format.JsonRdfParser;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/**
 * Keeps an in-memory record of every import, first under a temporary "import_N" key and, once the
 * result is persisted, under the URI of the persisted result. All reads and writes of allImports
 * happen while holding lock.
 */
public class ImportManager {

	/**
	 * toString gives the fixed value written to the "status" JSON field. toUserReadableString
	 * gives the localized text for display.
	 */
	public enum Status {
		NEW("New", Messages.getClientString("ImportManager.StatusNew")), //$NON-NLS-N$
		IN_PROGRESS("In Progress", Messages.getClientString("ImportManager.StatusInProgress")), //$NON-NLS-N$
		COMPLETE("Complete", Messages.getClientString("ImportManager.StatusComplete")), //$NON-NLS-N$
		ERROR("Error", Messages.getClientString("ImportManager.StatusError")); //$NON-NLS-N$

		private String string;
		private String userReadableString;

		Status(String string, String userReadableString) {
			this.string = string;
			this.userReadableString = userReadableString;
		}

		@Override
		public String toString() {
			return string;
		}

		public String toUserReadableString() {
			return userReadableString;
		}
	}

	private final Logger logger = Logger.getLogger(ImportManager.class);

	private final ProductDefinitionApi api;
	private final JsonItemVersions jsonItemVersions;
	private final RecentImportedBaselinesHelper recentImportedBaselinesHelper;
	private final Map<String, ImportInstance> allImports;

	/**
	 * The basis of an import object is the temporary ID. This is of the form
	 * "import_" + $(importCount), where the importCount variable is incremented
	 * each time an import is added. This must be a value that doesn't conflict
	 * with any other ID on the system.
	 */
	private static AtomicInteger importCount = new AtomicInteger();

	// Indicates that the cached collection has been initialized.
	private boolean initialized = false;

	/**
	 * The allImports variable is associated with the instance of ImportManager
	 * and is accessed by many threads simultaneously, so all access to
	 * allImports collection must be done in a synchronized block, guarded by
	 * this lock object.
	 */
	private final Object lock = new Object();

	/**
	 * Thread pool used for executing each import.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	public ImportManager(ProductDefinitionApi productDefinitionApi, JsonItemVersions jsonItemVersions,
			RecentImportedBaselinesHelper recentImportedBaselinesHelper) {
		this.api = productDefinitionApi;
		this.jsonItemVersions = jsonItemVersions;
		this.recentImportedBaselinesHelper = recentImportedBaselinesHelper;
		this.allImports = New.hashMap();
	}

	/**
	 * Retrieves collection of import results from the server, deserializing a
	 * collection of ImportInstance objects from the collection of
	 * ImportResultResources. Re-initializes the allImports collection. This is
	 * meant to be called only once while the method depends on the assumption
	 * that all running imports are managed on this server instance and
	 * therefore have a corresponding ImportInstance object.
	 */
	private void retrieveImportResults() {
		// Callers must already hold lock. The assertion only runs when assertions are enabled.
		assert Thread.holdsLock(this.lock);

		// Only the first call loads from the server. If no RELMConfig instance exists, the flag is
		// still set, so no later call loads results either.
		if (!this.initialized) {
			try {
				RELMConfig config = RELMConfig.getInstance();
				if (config != null) {
					List<ImportResultResource> importResults = this.api.getImportResults(config.getJazzHttpClient());

					// One cache serves every result, so creator lookups for the same user can be
					// answered from earlier fetches.
					ResourceCache cache = new ResourceCache();

					for (ImportResultResource res : importResults) {
						ImportInstance imp = new ImportInstance(res, cache);

						// Use the URI in string format as the unique key in
						// this collection, so persisted imports stay reachable
						// if the import UI is reloaded. Imports started through
						// startImport before this first load keep their entries.
						this.allImports.putIfAbsent(res.getFrontsideUri().toString(), imp);
					}
				}
				this.initialized = true;
			} catch (ProductDefinitionException e) {
				// initialized stays false on this path, so the next call tries the load again.
				throw ExceptionMap.asMessageBoxException(e);
			}
		}
	}

	/**
	 * @param fileName
	 *            The name of the file, which will be registered as part of the
	 *            import record
	 * @param creatorName
	 *            The name of user who created this import instance, which will
	 *            be registered as part of the import record
	 * @param fileStream
	 *            The input stream in which the import data is provided
	 * @param language
	 *            "JSON" or one of the languages supported by Jena's RDF
	 *            processing library.
	 * @param importOptions
	 *            Options to use for customizing import choices
	 * @return the temporary ID of the started import
	 */
	public String startImport(final String fileName, final String creatorName, final InputStream fileStream,
			final String language, final PleImportOptions importOptions) throws MessageBoxException {
		return doStartImport(fileName, creatorName, fileStream, language, importOptions);
	}

	/**
	 * Returns the temporary key as soon as the work is submitted. The import itself runs on the
	 * thread pool.
	 */
	String doStartImport(final String fileName, final String creatorName, final InputStream fileStream,
			final String language, final PleImportOptions importOptions) throws MessageBoxException {

		// An empty key means "not re-keyed". If no result record is ever persisted, the finally
		// block leaves the entry under its temporary key.
		final String newId = "";

		// This is a temporary key used throughout the import process. Once the
		// import result is persisted, the import is re-keyed by the URI of the
		// persisted result.
		final String tempKey = new StringBuilder("import_").append(importCount.getAndIncrement()).toString();

		// Create an instance of the import that will represent the old and
		// new identifiers so the ImportInstance object can be associated with
		// both.
		final ImportInstance importInstance;
		// The entry must be in the map before the work is submitted. updateProgress looks it up by
		// tempKey from the worker thread and does not check for null.
		synchronized (this.lock) {
			importInstance = new ImportInstance(fileName, tempKey);
			importInstance.setCreator(creatorName);
			this.allImports.put(tempKey, importInstance);
		}
		this.logger.debug(String.format("Starting new import with ID: %s", tempKey));

		// Need a progress listener for the import call
		final ImportProgress progressListener = new ImportProgress(tempKey, this);

		// Created on the submitting thread and applied with use() in the worker before any other
		// work.
		final SavedContext savedContext = new SavedContext();
		Future<ImportStatistics> result = this.threadPool.submit(new Callable<ImportStatistics>() {

			@Override
			public ImportStatistics call() throws MessageBoxException {
				try {
					savedContext.use();

					String newProgressKey = newId;
					JazzHttpClient httpClient = RELMConfig.sharedHttpClient();
					ImportStatistics importStatistics;

					try {
						Model model;
						// The comparison is case-sensitive: only the exact string "JSON" selects
						// the JSON parser. Every other value goes to Jena's reader as its language
						// name.
						if (language.equals("JSON")) { //$NON-NLS-N$
							JsonRdfParser jsonParser = new JsonRdfParser();
							Reader reader = new InputStreamReader(fileStream, "UTF-8"); //$NON-NLS-N$
							JSONObject json = (JSONObject) JSONObject.parseAny(reader);
							model = jsonParser.parse(json);
						} else {
							model = ModelFactory.createDefaultModel();
							// The fixed base URI is used to resolve relative URIs in the RDF
							// input.
							model.read(fileStream, "https://localhost:9443/relm", language); //$NON-NLS-N$
						}

						// Progress of the import call is scaled to 90%; the
						// rest is reported by addImportedProductsToTree.
						importStatistics = api.importConfigurationVersionFromModel(httpClient, model, importOptions,
								progressListener);

						// This must run before the result is persisted, so that progress reaches
						// 100 before the success record is written.
						addImportedProductsToTree(httpClient, tempKey, importOptions, importStatistics);

						ImportResultResource successImportResource = new ImportResultResource(importStatistics);
						String fileName = importInstance.getFileName();
						successImportResource.setImportFilename(fileName);
						successImportResource.setTitleString(getTitleForFileName(fileName));
						// 100 is how the ImportInstance constructor recognizes a completed
						// persisted result. Any other stored value is read back as ERROR.
						successImportResource.setPercentageProgress(100);
						api.createImportResult(httpClient, successImportResource);
						importInstance.setCreated(successImportResource.getCreated());

						newProgressKey = successImportResource.getFrontsideUri().toString();

					} catch (Exception e) {

						// Any error that gets thrown is ultimately wrapped as
						// an MBE so the UI can comprehend the nature of
						// failure.
						MessageBoxException mbe;
						if (e instanceof ProductDefinitionException) {
							mbe = ExceptionMap
									.asMessageBoxException((ProductDefinitionException) e);
						} else {
							mbe = new MessageBoxException(MessageBoxException.Type.ERROR, e.getLocalizedMessage());
						}

						// Persist the failure so it can be reported later.
						ImportResultResource errorImportResource = new ImportResultResource();
						String fileName = importInstance.getFileName();
						errorImportResource.setImportFilename(fileName);
						// Stored as MessageBoxException JSON. getExceptionFromErrorString reads
						// back its "summary", "explanation" and "userAction" keys.
						errorImportResource.setErrorMessage(mbe.toJson().toString());
						errorImportResource.setTitleString(getTitleForFileName(fileName));

						// Preserve the progress reached before the failure, kept below 100 so the
						// record is read back as an error.
						errorImportResource.setPercentageProgress(Math.min(importInstance.getPercentComplete(), 99));
						api.createImportResult(httpClient, errorImportResource);
						importInstance.setCreated(errorImportResource.getCreated());

						newProgressKey = errorImportResource.getFrontsideUri().toString();

						// Rethrowing makes Future.get fail with an ExecutionException whose cause
						// is this MessageBoxException. fetchStatistics reads that cause.
						throw mbe;
					} finally {
						// Runs on both success and failure. Re-keying under the lock means readers
						// see the entry under either the old key or the new one, never under both
						// or neither.
						synchronized (ImportManager.this.lock) {
							if (!"".equals(newProgressKey)) { //$NON-NLS-N$

								// Reassociate the ImportInstance object with the new ID.
								ImportInstance importProgress = ImportManager.this.allImports.remove(tempKey);
								allImports.put(newProgressKey, importProgress);
								importProgress.setNewProgressId(newProgressKey);
							}
						}
					}

					return importStatistics;
				} catch (ProductDefinitionException e) {
					throw ExceptionMap.asMessageBoxException(e);
				}
			}

			// For example, "data.rdf" becomes "data.rdf_" followed by the current time in ISO 8601
			// form.
			private String getTitleForFileName(String fileName2) {
				return fileName2.concat("_".concat(DateFormatterUtil.formatTimeISO8601(new Date()))); //$NON-NLS-N$
			}

			private void addImportedProductsToTree(HttpClient httpClient, String importId,
					PleImportOptions importOptions, ImportStatistics importStatistics)
					throws ProductDefinitionException {
				// Without a project context, progress jumps straight from the scaled API value to
				// 100.
				if (importOptions.hasProjectContext()) {
					Set<Uri> rootConfigVersionUris = importStatistics.getImportedConfigurationVersionUris();

					// 95% => completed creating ImportStatistics but not
					// added any children yet
					updateProgress(importId, new ProgressEvent(95));

					// Add new configVersion URIs to the contents of the
					// context site, if there is one.
					Site contextSite = importOptions.getContextSite();

					// Add imported product/configVersions to recently opened
					// items
					for (Uri baselineUri : rootConfigVersionUris) {
						// Every root configuration version goes into the recent list. It is added
						// as a child only when a context site exists.
						recentImportedBaselinesHelper.addRecentConfigVersion(httpClient, baselineUri);
						if (contextSite != null) {
							api.addChildren(httpClient, null, Collections.singletonList(baselineUri),
									contextSite.configVersionUriOrContextConfigVersionUri(),
									contextSite.itemVersionUri());
						}
					}
				}
				// Reported on both branches, so a successful import always ends at 100.
				updateProgress(importId, new ProgressEvent(100));
			}

		});

		// The future is stored under the lock, because getStatisticsIfReady reads it from other
		// threads.
		synchronized (this.lock) {
			importInstance.setInProgress();
			importInstance.setFuture(result);
		}
		return tempKey;

	}

	public JSONArray getAllProgressAsJson() {
		synchronized (this.lock) {
			retrieveImportResults();
			JSONArray jsonProgress = new JSONArray();

			// retrieve JsonObject representation of any ImportInstance retrieved from the server
			Set<Map.Entry<String, ImportInstance>> entrySet = this.allImports.entrySet();
			for (Map.Entry<String, ImportInstance> entry : entrySet) {
				ImportInstance importInstance = entry.getValue();
				// Called for its side effect: it may change the status to COMPLETE or ERROR and
				// cache the statistics before the entry is serialized.
				importInstance.getStatisticsIfReady();
				jsonProgress.add(importInstance.toJson());
			}
			return jsonProgress;
		}
	}

	/**
	 * @param importId
	 *            The Id of the import for which progress is requested.
	 * @return JSON object that represents the import progress state
	 * @throws RmpsRuntimeException
	 *             If the import cannot be found in the in-memory collection.
	 */
	public JSONObject getJsonProgress(String importId) {
		synchronized (this.lock) {
			// The current key is the temporary key while the import runs and the result URI after
			// it has been persisted.
			ImportInstance importInstance = this.allImports.get(importId);

			// If the importInstance was not retrieved by the given ID, the ID
			// could be the old temporary ID.
			if (importInstance == null) {

				// Look for an instance whose old progress id matches.
				Collection<ImportInstance> allInstances = this.allImports.values();
				String updatedId = "";
				for (ImportInstance instance : allInstances) {
					if (importId.equals(instance.getOldProgressId())) {

						// ImportInstance object found with the given importId,
						// which is actually the old progress id, now we can
						// get the key to the entry containing the real
						// importInstance
						updatedId = instance.getProgressId();
						break;
					}
				}
				// An id matching neither a current key nor an old temporary key is reported as an
				// unknown import.
				if (updatedId.equals("")) { //$NON-NLS-N$
					throw new RmpsRuntimeException("Could not locate import progress.");
				}
				importInstance = this.allImports.get(updatedId);
			}
			importInstance.getStatisticsIfReady();
			return importInstance.toJson();

		}
	}

	/**
	 * Deletes every persisted result on the server and its local entry. A failure on one result is
	 * logged and the loop moves on to the next. NEW and IN_PROGRESS entries stay in the map.
	 */
	void clearHistory() {
		synchronized (this.lock) {
			HttpClient httpClient = RELMConfig.sharedHttpClient();
			Collection<Map.Entry<String, ImportInstance>> entrySet = this.allImports.entrySet();
			try {
				List<ImportResultResource> completedResults = this.api.getImportResults(httpClient);
				for (ImportResultResource result : completedResults) {
					try {
						String key = result.getFrontsideUri().toString();
						this.allImports.remove(key);
						this.api.deleteImportResults(httpClient, Collections.singleton(result));
					} catch (Exception e) {
						logger.error(e.getMessage());
						logger.error(e.getStackTrace());
					}
				}

				// Remove any complete or error state imports remaining in the
				// local cache.
				Iterator<Map.Entry<String, ImportInstance>> iterator = entrySet.iterator();
				while (iterator.hasNext()) {
					ImportInstance importInstance = iterator.next().getValue();
					// Uses the cached status. Futures are not polled here, so an import finished
					// since the last poll still counts as IN_PROGRESS and is kept.
					if (importInstance.getStatus() == Status.COMPLETE || importInstance.getStatus() == Status.ERROR) {
						iterator.remove();
					}
				}

			} catch (ProductDefinitionException e) {
				logger.error(e.getStackTrace());
				throw ExceptionMap.asMessageBoxException(e);
			}
		}
	}

	/**
	 * Called from the worker thread with the temporary key. The entry is re-keyed only in the
	 * worker's finally block, after the last progress update.
	 */
	public void updateProgress(String importID, ProgressEvent event) {

		// Update the in-memory mirror of the import progress.
		synchronized (this.lock) {
			ImportInstance importInstance = this.allImports.get(importID);
			importInstance.setPercentComplete(event.getPercentComplete());
		}
		logger.trace(String.format("Updating progress on %s: %d%% complete", importID, event.getPercentComplete()));
	}

	/**
	 * Falls back to the old temporary id, as getJsonProgress does. The import must be in ERROR
	 * state, as asserted in ImportInstance.getException.
	 */
	public MessageBoxException getException(String importId) {
		synchronized (this.lock) {
			ImportInstance importInstance = this.allImports.get(importId);
			if (importInstance != null) {
				return importInstance.getException();
			}

			// The ID could be the old temporary ID
			Collection<ImportInstance> allInstances = this.allImports.values();
			String updatedId = "";
			for (ImportInstance instance : allInstances) {
				if (importId.equals(instance.getOldProgressId())) {
					updatedId = instance.getProgressId();
					break;
				}
			}
			if (!updatedId.equals("")) { //$NON-NLS-N$
				importInstance = this.allImports.get(updatedId);
				if (importInstance != null) {
					return importInstance.getException();
				}
			}
			throw new RmpsRuntimeException("Could not locate import progress.");
		}
	}

	public JSONArray getTopLevelProducts(String importId) {
		throw new UnsupportedOperationException("Not yet implemented in 5.0");
	}

	/**
	 * The key names are written exactly as spelled here. A ProductDefinitionException from the
	 * statistics getters becomes a MessageBoxException, which is unchecked because no throws
	 * clause is declared.
	 */
	static JSONObject importStatisticsToJson(ImportStatistics stats) {
		try {
			JSONObject json = new JSONObject();
			json.put("numberOfProductsCreated", stats.getNumberOfProductsCreated()); //$NON-NLS-N$
			json.put("numberOfProductsSkppped", stats.getNumberOfProductsSkipped()); //$NON-NLS-N$
			json.put("numberOfResourcesCreated", stats.getNumberOfPdResourcesCreated()); //$NON-NLS-N$

			Set<Uri> importedItemVersionUris = stats.getImportedItemVersionUris();
			json.put("importedProductUris", setToJsonArray(importedItemVersionUris)); //$NON-NLS-N$

			json.put("importedConfigurationVersionUris", setToJsonArray(stats.getImportedConfigurationVersionUris())); //$NON-NLS-N$
			return json;
		} catch (ProductDefinitionException exception) {
			throw ExceptionMap.asMessageBoxException(exception);
		}
	}

	/**
	 * Element order follows the set's iteration order. An empty set gives an empty array.
	 */
	private static JSONArray setToJsonArray(Set<Uri> uris) {
		JSONArray json = new JSONArray(uris.size());
		for (Uri uri : uris) {
			json.add(uri.toString());
		}
		return json;
	}

	/**
	 * In-memory record of a single import. Most accessors must be called
	 * while holding the manager's lock.
	 */
	private class ImportInstance {

		/**
		 * These fields are accessed by the manager under its lock. percentComplete is also written
		 * from the worker through updateProgress.
		 */
		private final String fileName;
		private String creator;
		private Date created;
		private String importId;
		/**
		 * Stays empty until setNewProgressId runs.
		 */
		private String oldImportId = ""; //$NON-NLS-N$
		private int percentComplete;
		private Status status;
		private MessageBoxException exception;
		private Future<ImportStatistics> future;
		private ImportStatistics statistics;

		private static final String prefix = "import_"; //$NON-NLS-N$

		/**
		 * Constructs an ImportInstance object based on the
		 * ImportResultResource model object. Attempts to resolve references to
		 * UserResource for the creator information.
		 * 
		 * @param res
		 *            Query result object from the ProductDefinitionApi
		 * @throws ProductDefinitionException
		 */
		public ImportInstance(ImportResultResource res, ResourceCache cache) throws ProductDefinitionException {
			// The result record also serves as its statistics. Loaded imports therefore have
			// statistics set and no future, so getStatisticsIfReady returns early for them.
			this(res, res, cache);
		}

		/**
		 * Constructs an ImportInstance from a persisted import result and its
		 * statistics.
		 * 
		 * @param res
		 *            ImportResultResource
		 * @param stats
		 *            ImportStatistics
		 * @param cache
		 *            Cache of pre-fetch objects, may be <code>null</code>
		 * @throws ProductDefinitionException
		 */
		public ImportInstance(ImportResultResource res, ImportStatistics stats, ResourceCache cache)
				throws ProductDefinitionException {
			this.fileName = res.getImportFilename();

			this.creator = getCreatorName(res.getCreator(), cache);
			this.created = res.getCreated();
			this.importId = res.getFrontsideUri().toString();

			this.percentComplete = res.getPercentageProgress();
			// Only exactly 100 counts as complete. For example, a stored value of 95 yields ERROR
			// with the exception parsed from the stored message.
			if (percentComplete == 100) {
				this.status = Status.COMPLETE;

			} else {

				// A persisted result below 100% means the import failed.
				this.status = Status.ERROR;

				this.exception = getExceptionFromErrorString(res.getErrorMessage());
			}
			this.statistics = stats;
		}

		/**
		 * Used for new imports. creator is set separately, and created is later replaced by the
		 * persisted record's time.
		 */
		public ImportInstance(String fileName, String id) {
			this.fileName = fileName;
			this.importId = id;
			this.percentComplete = 0;
			this.status = Status.NEW;
			this.statistics = null;
			this.created = new Date();
		}

		private String getCreatorName(Uri creatorUri, ResourceCache cache) {
			// Tries the cache first, then the server. A missing user or a failed lookup gives an
			// empty name.
			UserResource creatorInfo = cache == null ? null : cache.getUserResource(creatorUri);
			try {
				if (creatorInfo == null) {
					creatorInfo = api
							.getResource(RELMConfig.sharedHttpClient(), creatorUri, UserResource.class);
				}
				return creatorInfo == null ? "" : creatorInfo.getUserName(); //$NON-NLS-N$
			} catch (ProductDefinitionException e) {
				return ""; //$NON-NLS-N$
			}
		}

		/**
		 * Constructs MessageBoxException object from an error string.
		 * 
		 * @param errorString
		 *            JSONObject representing MessageBoxException as a string
		 * @return MessageBoxException instance, or <code>null</code> if the
		 *         string cannot be parsed
		 */
		private MessageBoxException getExceptionFromErrorString(String errorString) {
			try {
				// An unparsable, null or non-object message makes this return null. toJson then
				// writes a null exception.
				JSONObject errorJson = (JSONObject) JSONObject.parse(new StringReader(errorString));
				MessageBoxException errorException = new MessageBoxException(MessageBoxException.Type.ERROR,
						(String) errorJson.get("summary")); //$NON-NLS-N$
				errorException.setExplanation((String) errorJson.get("explanation")); //$NON-NLS-N$
				errorException.setUserAction((String) errorJson.get("userAction")); //$NON-NLS-N$
				return errorException;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * isDone is also true for failed or cancelled futures. fetchStatistics then changes
		 * COMPLETE to ERROR.
		 */
		private boolean isCompleted() {
			assert Thread.holdsLock(lock) : "isCompleted is not synchronized"; //$NON-NLS-N$
			if (this.future == null) {
				return false;
			}
			boolean isDone = this.future.isDone();
			if (isDone) {
				this.status = Status.COMPLETE;
				return true;
			}
			return false;
		}

		/**
		 * Only successful statistics are cached. A failed import is re-polled on each call, and
		 * get() on a finished future returns without blocking.
		 */
		public ImportStatistics getStatisticsIfReady() {
			assert Thread.holdsLock(lock) : "getStatisticsIfReady is not synchronized"; //$NON-NLS-N$
			if (this.statistics != null) {
				return this.statistics;
			}

			boolean completed = isCompleted();
			if (completed) {
				return fetchStatistics();
			}
			return null;
		}

		private ImportStatistics fetchStatistics() {
			assert Thread.holdsLock(lock) : "fetchStatistics is not synchronized"; //$NON-NLS-N$
			try {
				this.statistics = this.future.get();
				return this.statistics;
			} catch (InterruptedException e) {
				// Restores the interrupt flag that get() cleared.
				Thread.currentThread().interrupt();
				this.status = Status.ERROR;
				this.exception = new MessageBoxException(MessageBoxException.Type.ERROR,
						Messages.getClientString("ImportInstance.ImportInterrupted")) //$NON-NLS-N$
						.setExplanation(Messages.getClientString("ImportInstance.ImportInterrupted$explanation")) //$NON-NLS-N$
						.setUserAction(Messages.getClientString("ImportInstance.ImportInterrupted$useraction")); //$NON-NLS-N$
				return null;
			} catch (ExecutionException e) {
				this.status = Status.ERROR;
				Throwable cause = e.getCause();
				if (cause instanceof MessageBoxException) {
					this.exception = (MessageBoxException) cause;
				} else {
					this.exception = new MessageBoxException(MessageBoxException.Type.ERROR,
							cause == null ? e.getLocalizedMessage() : cause.getLocalizedMessage());
				}
				return null;
			}
		}

		public MessageBoxException getException() {
			assert Thread.holdsLock(lock) : "getException is not synchronized"; //$NON-NLS-N$
			// With assertions disabled, this returns the field as it is, which may be null.
			assert this.getStatus() == Status.ERROR : "Calling getException when not in an error state, should check error state before making this call"; //$NON-NLS-N$
			return this.exception;
		}

		/**
		 * The current id has to be copied before it is overwritten. A second call would replace
		 * the temporary id with the URI.
		 */
		public void setNewProgressId(String newProgressId) {
			this.oldImportId = this.importId;
			this.importId = newProgressId;
		}

		public String getOldProgressId() {
			return this.oldImportId;
		}

		public String getProgressId() {
			return this.importId;
		}

		public String getCreator() {
			return creator;
		}

		public void setCreator(String creator) {
			this.creator = creator;
		}

		public long getCreated() {
			return created.getTime();
		}

		public void setCreated(Date created) {
			this.created = created;
		}

		public String getFileName() {
			return fileName;
		}

		public void setInProgress() {
			assert Thread.holdsLock(lock) : "setInProgress is not synchronized"; //$NON-NLS-N$
			this.status = Status.IN_PROGRESS;
		}

		public int getPercentComplete() {
			return percentComplete;
		}

		private void setPercentComplete(int percentComplete) {
			this.percentComplete = percentComplete;
		}

		public Status getStatus() {
			assert Thread.holdsLock(lock) : "ImportInstance.getStatus is not synchronized"; //$NON-NLS-N$
			return status;
		}

		/**
		 * getAllProgressAsJson and getJsonProgress call getStatisticsIfReady first, so a COMPLETE
		 * instance reaches this method with its statistics loaded.
		 */
		public JSONObject toJson() {
			assert Thread.holdsLock(lock) : "ImportInstance.toJson is not synchronized"; //$NON-NLS-N$

			JSONObject json = new JSONObject();
			json.put("id", importId); //$NON-NLS-N$
			json.put("creator", getCreator()); //$NON-NLS-N$
			json.put("created", getCreated()); //$NON-NLS-N$
			json.put("fileName", getFileName()); //$NON-NLS-N$
			json.put("percentComplete", getPercentComplete()); //$NON-NLS-N$

			Status status = getStatus();
			json.put("status", status.toString()); //$NON-NLS-N$

			if (status == Status.COMPLETE) {
				Uri baselineUri = getFirstImportedBaselineUri();

				// The baseline URI may be unavailable if the statistics
				// cannot be read.
				if (baselineUri != null) {
					String pathSegment = jsonItemVersions.pathSegmentForTopLevelConfigVersionUri(baselineUri);
					json.put("importedBaselinePathSegment", pathSegment); //$NON-NLS-N$
				}
			}

			// Localized status for display in the client.
			json.put("userReadableStatus", status.toUserReadableString()); //$NON-NLS-N$

			if (status == Status.ERROR) {

				json.put("error", getException().toJson()); //$NON-NLS-N$
			}
			if (this.statistics != null) {
				json.put("statistics", importStatisticsToJson(this.statistics)); //$NON-NLS-N$
			}
			return json;
		}

		private Uri getFirstImportedBaselineUri() {
			try {

				// Only the first imported configuration version is used.
				Iterator<Uri> iterator = statistics.getImportedConfigurationVersionUris().iterator();
				// If no configuration version was imported, there is no URI, and no path segment
				// is written.
				if (!iterator.hasNext())
					return null;
				return iterator.next();
			} catch (ProductDefinitionException e) {

				// Recover from statistics information not being available; the
				// baseline is then not shown in the product tree.
				logger.debug("Found not URI for imported baseline. Will not show in the product tree.", e); //$NON-NLS-N$
				return null;
			}
		}

		@Override
		public String toString() {
			// Needs the lock because it serializes the status. Calling it without the lock fails
			// the assertion when assertions are enabled.
			assert Thread.holdsLock(lock) : "ImportInstance.toString is not synchronized"; //$NON-NLS-N$
			return toJson().toString();
		}

		public void setFuture(Future<ImportStatistics> future) {
			assert Thread.holdsLock(lock) : "ImportInstance.setFuture is not synchronized"; //$NON-NLS-N$
			this.future = future;
		}
	}
}
