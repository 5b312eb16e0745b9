package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.frontservice.RuntimeOAuthException;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.UpgradeInfo;
import com.ibm.relm.productdefapi.UpgradeStatus;
import com.ibm.relm.productdefapi.UpgradeStepInfo;
import com.ibm.team.jfs.app.ThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

/**
 * This thread is used to perform any necessary upgrade tasks to the ProductDefinition
 * component.
 * 
 * The PD upgrade tasks are divided into discrete "steps" - each step is
 * identified by a unique <em>step identifier</em>. Once a step successfully finished,
 * the status will be "completed-successfully" for that step in the built-in
 * {@link UpgradeResource}, and the step is not run again unless it always runs
 * or all steps are re-run.
 * 
 * Upgrade statuses are stored in a {@link UpgradeResource}
 */
public class UpgradeThread extends Thread {

	/**
	 * The list order is the execution order. Each step's identifier keys its stored status.
	 */
	private final static List<Class<? extends AbstractUpgradeStep>> UPGRADE_STEP_CLASSES;

	// Register any new upgrade steps here.
	static {
		// The indexer and VVC waits come first so that the steps after them query only once both
		// respond.
		UPGRADE_STEP_CLASSES = new ArrayList<Class<? extends AbstractUpgradeStep>>();
		UPGRADE_STEP_CLASSES.add(UpgradeStepWaitForJtsIndexer.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepWaitForVvcToBeAvailable.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepClearTrs.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepUpdatePartsFor404.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepNamedCollectionsFor405.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepUpdateOntologyFor405.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepDeleteViews.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepDeleteTrsChangesForViews.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepItemsAndItemVersions.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepDeleteSnapshots.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepTrsChangesForItemVersions.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepTrsChangesForParts.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepCreateConfigurationVersions.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepDeleteBindingInfoFromParts.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepAssignNamespaceToLocalDimensions.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepClearTrsBacklog.class);
		UPGRADE_STEP_CLASSES.add(UpgradeStepCreateTrsBase.class);
	}

	private final static Logger logger;
	/**
	 * Written only under the class lock in startUpgrade, but read without it in
	 * waitForUpgradeCompletion and getUpgradeInfo.
	 */
	private static volatile UpgradeThread _INSTANCE = null;

	private boolean rerunAllSteps = false;
	private final HttpContext httpContext;
	private UpgradeResource upgradeResource;

	/**
	 * If true is supplied, the upgrade steps will all be re-run with this
	 * upgrade.
	 * 
	 * @param rerunAllSteps
	 * @throws ProductDefinitionException 
	 */
	public static synchronized void startUpgrade(boolean rerunAllSteps) throws ProductDefinitionException {


		// A second call while the thread is alive logs and returns, and its rerunAllSteps value is
		// ignored.
		if (_INSTANCE != null && _INSTANCE.isAlive()) {
			
			new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "Upgrade thread is already running and only one upgrade can be running.").log(); //$NON-NLS-1$
			return;
		}
		
		// Drops a finished thread before a possible early return, so status checks no longer see
		// it.
		_INSTANCE = null;

		/**
		 * Don't run the upgrade if it successfully completed before.
		 */
		if(!rerunAllSteps)
		{
			// The overall status is COMPLETED_SUCCESSFULLY only when every registered step
			// succeeded. A newly registered step therefore triggers an upgrade.
			UpgradeInfo upgradeInfo = getUpgradeInfo();
			if(upgradeInfo.getStatus().equals(UpgradeStatus.COMPLETED_SUCCESSFULLY))
			{
				return;
			}
		}

		_INSTANCE = new UpgradeThread(rerunAllSteps);
		_INSTANCE.start();
	}

	/**
	 * Calling this method halts the current thread until the upgrade thread
	 * is finished.
	 */
	public static void waitForUpgradeCompletion() {

		UpgradeThread instance = _INSTANCE;
		if (instance != null && instance.isAlive()) {

			try {
				// Waits once; an interrupt returns early while the upgrade may still run.
				instance.join();
			} catch (InterruptedException e) {
				// Interrupted - the upgrade thread might still be running.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * Marks all upgrade steps as having been completed successfully,
	 * for a new install that needs no upgrade.
	 */
	static synchronized void setUpgradeStatusCompleteForNewInstall() throws ProductDefinitionException {
		
		// Every step gets the same start and completion time, and the resource is written with one
		// update after the loop.
		UpgradeResource upgrade = UpgradeResource.getBuiltInUpgradeResource();
		Date now = new Date();
		for (Class<? extends AbstractUpgradeStep> upgradeStepClass : UPGRADE_STEP_CLASSES) {
			
			// Instantiated only to read its identifier.
			AbstractUpgradeStep upgradeStep = getUpgradeStep(upgradeStepClass);

			UpgradeStepInfo upgradeStepInfo = new UpgradeStepInfo(upgradeStep.getIdentifier(), 
					UpgradeStatus.COMPLETED_SUCCESSFULLY, now, now);
			upgrade.saveUpgradeStepInfo(upgradeStepInfo);
		}
		
		ResourceUtils.updateResource(upgrade);
	}

	/**
	 * Gets the overall upgrade status by analyzing each upgrade step, their status, and
	 * whether one instance of the thread is currently running or not.
	 * 
	 * @return the overall UpgradeStatus together with the list of
	 * UpgradeStepInfo instances.
	 */
	public static UpgradeInfo getUpgradeInfo() throws ProductDefinitionException {

		UpgradeResource upgrade = UpgradeResource.getBuiltInUpgradeResource();

		List<String> stepIdentifiers = new ArrayList<String>();
		for (Class<? extends AbstractUpgradeStep> upgradeStepClass : UPGRADE_STEP_CLASSES) {

			AbstractUpgradeStep upgradeStep = getUpgradeStep(upgradeStepClass);

			stepIdentifiers.add(upgradeStep.getIdentifier());
		}

		List<UpgradeStepInfo> stepInfos = upgrade.getUpgradeStepInfos(stepIdentifiers);

		if (_INSTANCE != null && _INSTANCE.isAlive()) {

			return new UpgradeInfo(UpgradeStatus.IN_PROGRESS, stepInfos);
		}

		/**
		 * Since the upgrade thread isn't running at this point in time, the status
		 * of any upgrade step that currently believes it is running can be considered
		 * to be complete-with-error.
		 * 
		 * Also, if all steps are complete-successfully, the overall state is 
		 * complete-successfully. If at least one step is completed-successfully
		 * but another step is not started, the overall step is completed-with-error.
		 * If all steps have not been started yet, then the status is not-started.
		 * If some steps are complete-successfully and some are complete-with-error,
		 * the overall status is complete-with-error.
		 */

		boolean atLeastOneStepStarted = false;
		boolean allStepsCompletedSuccessfully = true;

		for (UpgradeStepInfo stepInfo : stepInfos) {

			UpgradeStatus stepStatus = stepInfo.getStatus();
			// A step left IN_PROGRESS with no live thread was interrupted mid-run, since
			// performUpgrade saves IN_PROGRESS before running it. The change is not written back
			// here.
			if (stepInfo.getStatus().equals(UpgradeStatus.IN_PROGRESS)) {

				stepInfo.setStatus(UpgradeStatus.COMPLETED_WITH_ERROR);
				stepStatus = UpgradeStatus.COMPLETED_WITH_ERROR;
			}

			if (!stepStatus.equals(UpgradeStatus.NOT_STARTED)) {

				atLeastOneStepStarted = true;
			}

			if (!stepStatus.equals(UpgradeStatus.COMPLETED_SUCCESSFULLY)) {

				allStepsCompletedSuccessfully = false;
			}
		}

		// For example, [COMPLETED_SUCCESSFULLY, NOT_STARTED] gives COMPLETED_WITH_ERROR, and all
		// NOT_STARTED gives NOT_STARTED. An empty step list gives COMPLETED_SUCCESSFULLY.
		UpgradeStatus overallStatus = null;
		if (allStepsCompletedSuccessfully) {

			overallStatus = UpgradeStatus.COMPLETED_SUCCESSFULLY;
		} else if (atLeastOneStepStarted) {

			overallStatus = UpgradeStatus.COMPLETED_WITH_ERROR;
		} else {

			overallStatus = UpgradeStatus.NOT_STARTED;
		}

		return new UpgradeInfo(overallStatus, stepInfos);
	}

	private UpgradeThread(boolean rerunAllSteps) {

		// Attributes set here stay in this context, while lookups of unset ones fall back to the
		// admin context.
		super("PD Upgrade"); //$NON-NLS-1$
		this.rerunAllSteps = rerunAllSteps;
		// Wrap the admin context so this thread gets its own child context.
		httpContext = new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext());
	}

	@Override
	public void run() {

		// Set before any API operation on this thread.
		ThreadContext.set(httpContext);

		new PdError(ErrorDefinition.UPGRADE_THREAD_STARTED).log();

		UriLock lockResource = null;
		try {

			lockResource = initialize();

			if (performUpgrade(this.upgradeResource)) {

				// The upgrade was entirely complete.
				new PdError(ErrorDefinition.UPGRADE_THREAD_COMPLETED_SUCCESSFULLY).log();
			} else {

				// There was at least one upgrade step with an error.
				new PdError(ErrorDefinition.UPGRADE_THREAD_FINISHED_WITH_ERROR).log();
			}
		} catch (ProductDefinitionException exception) {

			exception.log();

			// There must have been an error at least with one step.
			new PdError(ErrorDefinition.UPGRADE_THREAD_FINISHED_WITH_ERROR).log();
		} catch (Throwable throwable) {

			// Unchecked exceptions, including a RuntimeOAuthException re-thrown from a step's last
			// attempt, end up here.
			final String message = new StringBuilder("PD UpgradeThread caught an unhandled runtime exception:\n") //$NON-NLS-1$
					.append(ProductDefinitionUtils.getStackTrace(throwable))
					.toString();
			new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, message).log();

			// There must have been an error at least with one step.
			new PdError(ErrorDefinition.UPGRADE_THREAD_FINISHED_WITH_ERROR).log();
		} finally {
			
			// Runs on every outcome. The lock is released only if it was granted, and the TRS
			// updater is restarted if a step stopped it, so it is always running when the thread
			// ends.
			if (lockResource != null)
				LockUtils.releaseLock(lockResource);
			ProductDefinitionUtils.getApiMonitor().clear();
			if (!TrackedResourceSetUpdater.isRunning()) {
				TrackedResourceSetUpdater.start();
			}
		}
	}

	private UriLock initialize() throws ProductDefinitionException {

		ProductDefinitionUtils.startApiOperationWithoutVvc(
				ProductDefinitionUtils.getAdminHttpClient(), "UpgradeThread.initialize", //$NON-NLS-1$
				null);
		UriLock lockResource = null;
		boolean initialized = false;
		try {

			// The lock on the upgrade resource is taken before the resource is read, so only one
			// holder reads and writes the statuses.
			lockResource = LockUtils.grantLock(UpgradeResource.getBuiltInUpgradeResourceUri());

			// Fetch the repository GUID up front; the value itself is not used here.
			CounterResource.getRepositoryGuid();

			this.upgradeResource = UpgradeResource.getBuiltInUpgradeResource();
			
			if (rerunAllSteps) {

				// Reset and saved before steps are chosen, so getUpgradeStepsToExecute selects
				// every step.
				upgradeResource.resetAllStepInfosToNotStarted();
				ResourceUtils.updateResource(upgradeResource);
			}

			initialized = true;
			return lockResource;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
			if (!initialized && lockResource != null)
				LockUtils.releaseLock(lockResource);
		}
	}

	/**
	 * Wait for some time.
	 * 
	 * @param seconds  the number of seconds to sleep for
	 */
	static void sleep(int seconds) {

		// Log before sleeping - it is useful/interesting to see in the log
		// exactly when the sleep is actually going to occur.
		new PdError(ErrorDefinition.UPGRADE_RETRY, Arrays.asList(new Integer[] {
			Integer.valueOf(seconds)
		})).log();
		
		// Zero or negative still logs, but does not sleep.
		if (seconds > 0) {

			try {

				// The long factor avoids int overflow. In int, anything above 2147483 seconds
				// (about 24.8 days) would overflow.
				Thread.sleep(1000L * seconds);
			} catch (InterruptedException e) {

				Thread.currentThread().interrupt();
			}
		}
	}

	public static Logger getLogger() {

		return logger;
	}

	/**
	 * Runs each upgrade step that has not completed successfully yet,
	 * retrying a failing step, and records each step's status in the
	 * {@link UpgradeResource}.
	 * 
	 * @return true if the upgrade was entirely complete (all required
	 * upgrade steps ended in the 'completed-successfully' state).
	 * @throws ProductDefinitionException if a step failed on its last attempt
	 */
	private boolean performUpgrade(UpgradeResource upgradeResource)
			throws ProductDefinitionException {

		boolean succeeded = true; 
		// Tracked locally, so the updater is started or stopped only when a step's requirement
		// differs from the current state.
		boolean trsUpdaterRunning = TrackedResourceSetUpdater.isRunning();
		
		final List<AbstractUpgradeStep> upgradeSteps = getUpgradeStepsToExecute(upgradeResource);
		final int numberOfSteps = upgradeSteps.size();

		int stepNumber = 0;
		for (AbstractUpgradeStep upgradeStep : upgradeSteps) {

			++stepNumber;
			
			final UpgradeStepInfo upgradeStepInfo = upgradeResource.getUpgradeStepInfo(upgradeStep.getIdentifier());
			final String name = upgradeStep.getName();
			if (!upgradeStep.alwaysRun()
					&& upgradeStepInfo.getStatus().equals(UpgradeStatus.COMPLETED_SUCCESSFULLY)) {

				// Already done - no reason to redo.
				continue;
			}
			
			// Determine whether the TRS should be running or not, and if that
			// state changes for the current upgrade step, start/stop it now.
			boolean shouldTrsUpdaterBeRunning = upgradeStep.requiresTrsUpdaterBeRunning();
			if (shouldTrsUpdaterBeRunning != trsUpdaterRunning) {
				if (shouldTrsUpdaterBeRunning) {
					TrackedResourceSetUpdater.start();
				}
				else {
					TrackedResourceSetUpdater.forceStop();
				}
				trsUpdaterRunning = shouldTrsUpdaterBeRunning;
			}
			
			// Read per step, so property changes apply from the next step on.
			final int maximumNumberOfAttempts = ProductDefinitionProperties.getUpgradeMaximumNumberOfAttempts();
			final int retrySleep = ProductDefinitionProperties.getUpgradeRetrySleepSeconds();
			int numberOfAttempts = 0;
			
			boolean stepSucceeded = false;
			attempt_step_loop:
			while (true) {
			
				try {

					// Worked example: a maximum of 3 with 60 s sleep means at most 3 attempts and
					// 2 sleeps (120 s) before giving up. A maximum of 1 or less gives up on the
					// first failure.
					numberOfAttempts++;
					
					// Log before doing anything such that it is very clear from the
					// logs exactly what's happening: there might be times when a step 
					// repeatedly gets an error and we don't want to leave the impression 
					// that the repeated activity is due to another upgrade step activity and
					// not an error getting constantly hit with the current upgrade step.
					new PdError(ErrorDefinition.UPGRADE_STEP_STARTED, Arrays.asList(new Object[] {
						Integer.valueOf(stepNumber),
						Integer.valueOf(numberOfSteps),
						name
					})).log();
					
					// Record the upgrade step activity before calling
					// step.performUpgrade(), so that a step that was started but
					// never completed is later reported as in progress. After the
					// step completes, we update the status appropriately.
					upgradeStepInfo.setStartedDate(new Date());
					// getUpgradeInfo relies on this saved IN_PROGRESS status to detect a step that
					// was cut off.
					upgradeStepInfo.setStatus(UpgradeStatus.IN_PROGRESS);
					upgradeResource.saveUpgradeStepInfo(upgradeStepInfo);
	
					// Save the current PD upgrade status resource.
					updateResource(upgradeResource);
								
					upgradeStep.performUpgrade();
	
					recordCompletedStep(upgradeStepInfo, true);
					
					stepSucceeded = true;
	
					new PdError(ErrorDefinition.UPGRADE_STEP_COMPLETED, name).log();
					
					break attempt_step_loop;
				} catch (ProductDefinitionException exception) {
					
					exception.log();
					
					if (numberOfAttempts >= maximumNumberOfAttempts) {

						// Give up - store the error information in the registry.
						new PdError(ErrorDefinition.UPGRADE_STEP_FAILED, name).log();
						
						recordCompletedStep(upgradeStepInfo, false);
						
						// Re-throw so that the remaining steps are not run.
						throw exception;
					}
					else {
						
						sleep(retrySleep);
					}
				} catch (RuntimeOAuthException exception) {

					// Handled like a ProductDefinitionException, but the re-throw is unchecked and
					// reaches the Throwable handler in run().
					new ProductDefinitionInternalException(exception).log();

					if (numberOfAttempts >= maximumNumberOfAttempts) {

						// Give up - store the error information in the registry.
						new PdError(ErrorDefinition.UPGRADE_STEP_FAILED, name).log();
						
						recordCompletedStep(upgradeStepInfo, false);
						
						// Re-throw so that the remaining steps are not run.
						throw exception;
					}
					else {

						sleep(retrySleep);
					}
				}
			}
			
			if (!stepSucceeded) {
				
				succeeded = false;
			}
		}
		
		return succeeded;
	}
	
	/**
	 * Populate a list of <code>AbstractUpgradeStep</code> instances, one
	 * for each registered upgrade step class that either always runs or
	 * has not yet been completed successfully according to the
	 * {@link UpgradeStepInfo} stored in the upgrade resource.
	 * @param upgradeResource 
	 * @throws ProductDefinitionException 
	 */
	private List<AbstractUpgradeStep> getUpgradeStepsToExecute(UpgradeResource upgradeResource) throws ProductDefinitionException {
		
		List<AbstractUpgradeStep> upgradeSteps = new ArrayList<AbstractUpgradeStep>(UPGRADE_STEP_CLASSES.size());
		
		for (Class<? extends AbstractUpgradeStep> clazz : UPGRADE_STEP_CLASSES) {
			AbstractUpgradeStep upgradeStep = getUpgradeStep(clazz);
			
			UpgradeStepInfo upgradeStepInfo = upgradeResource.getUpgradeStepInfo(upgradeStep.getIdentifier());
			// Skip this step if it doesn't always need to be run and was already
			// successfully run.
			if (!upgradeStep.alwaysRun()
					&& upgradeStepInfo.getStatus().equals(UpgradeStatus.COMPLETED_SUCCESSFULLY)) {

				continue;
			}

			upgradeSteps.add(upgradeStep);
		}
		
		return upgradeSteps;
	}
		
	
	/**
	 * Each save runs in its own API operation, finalized even on failure.
	 */
	private void updateResource(UpgradeResource resource) throws ProductDefinitionException {
			
		ProductDefinitionUtils.startApiOperationWithoutVvc(
				ProductDefinitionUtils.getAdminHttpClient(), "UpgradeThread.updateUpgrade", //$NON-NLS-1$
				null);
		try {
			ResourceUtils.updateResource(upgradeResource);
			
		} finally {

			ProductDefinitionUtils.finalizeApiOperation();
		}
	}
	
	/**
	 * Saved at once, so a failure in a later step leaves this step's result stored.
	 */
	private void recordCompletedStep(UpgradeStepInfo upgradeStepInfo, boolean succeeded) throws ProductDefinitionException {
		
		upgradeStepInfo.setCompletedDate(new Date());
		upgradeStepInfo.setStatus(succeeded ? UpgradeStatus.COMPLETED_SUCCESSFULLY : UpgradeStatus.COMPLETED_WITH_ERROR);
		upgradeResource.saveUpgradeStepInfo(upgradeStepInfo);
		
		// Save the current PD upgrade status resource.
		updateResource(upgradeResource);
	}
	
	/**
	 * Needs a no-argument constructor accessible from this class. The step constructors are
	 * package-private or public in this package.
	 */
	private static AbstractUpgradeStep getUpgradeStep(Class<? extends AbstractUpgradeStep> upgradeStepClass)
			throws ProductDefinitionException {
		
		try {
			return upgradeStepClass.newInstance();
		}
		catch (IllegalAccessException exception) {
			throw new ProductDefinitionInternalException(exception);
		}
		catch (InstantiationException exception) {
			throw new ProductDefinitionInternalException(exception);
		}
	}

	static {
		// Static initializers run in textual order, so this runs after the step list is built.
		// Nothing before it uses the logger.
		logger = Logger.getLogger(UpgradeThread.class.getName());
	}
}
