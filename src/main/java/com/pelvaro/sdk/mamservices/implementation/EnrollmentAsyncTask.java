package com.pelvaro.sdk.mamservices.implementation;

import android.os.AsyncTask;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.EnrollmentProgress;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.api.MAMServicesResponse;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;

/**
 Background Task verifying Enrollment

 Uses a Step Action model:
 * 1. Each step has a corresponding step action and step status
 * 2. Each step's action checks if this step is already done
 * 3. If it has, it returns true
 * 4. If it hasn't, it does the work. If it succeeds, it marks the status
 *    as success and returns true.
 * If it fails, it (throws an exception).
 * If it fails needing security, it throws an exception indicating
 * security challenge
 */
public class EnrollmentAsyncTask extends AsyncTask<EnrollmentArgs, EnrollmentProgress, Void> {

    /**
     * Holds one step's status, set both by runStep and by the step's action. Each task owns its
     * own steps array, so every status starts at NOT_STARTED.
     */
    private static class EnrollmentStep {
        EnrollmentProgress.Status status = EnrollmentProgress.Status.NOT_STARTED;
        String name = null;
        StepAction action = null;

        public EnrollmentStep(String name, StepAction action) {
            this.name = name;
            this.action = action;
        }
    }

    private interface StepAction {
        /**
         * Returning false makes runStep throw StatusDeliveryServicesUnexpectedResponse. A thrown
         * MAMServicesException fails the step, and no later step runs.
         */
        boolean execute(EnrollmentStep step, String token);
    }

    /**
     * Set by argument validation or by the first failed step. onPostExecute sends this error when
     * it is non-null and the config when it is null.
     */
    private MAMServicesException error;
    private MAMServices services;
    private Logger logger = Logger.getLogger("MAMEnrollment");
    private EnrollmentArgs args;

    // We break down enrollment into a set of steps
    // in order to ease tracking our progress, particularly in calling
    // progress callback.
    // Each step:
    // 1. Tests if it has already been completed
    // 2. If yes: it returns true
    // 3. If no: it tries to do the work.
    //    If false:
    //      it throws an exception (so it propagates outside of the step loop and the enrollment async task)
    //    If true:
    //     it marks SUCCESS and returns true
    // The enrollment loop:
    // 1. Attempts each step, from the beginning, in order
    //    to take advantage of already done steps
    // 2. At each step, if it fails, Enrollment is declared failed, and no further attempts
    // 3. If all attempts succeed, enrollment is declared successful

    private StepAction accountsStep = (step, token) -> {

        // If we already have the accounts doc, we're done
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            // If the configuration does not have all the accounts doc items we need,
            // retrieve it from the server.
            EnrollmentConfig config = services.getEnrollmentConfig();
            // The accounts doc is fetched only if a registration URL is missing or there are no
            // client properties.
            boolean bDoIt = (config.getDeviceRegistrationUrl() == null ||
                    config.getDeviceDeregistrationUrl() == null ||
                    config.getClientProperties().size() == 0);

            if(bDoIt) {
                MAMServicesResponse r = services.getAccountsDoc(token, null);
                // a missing accounts doc leaves the step unfinished without stopping enrollment
                if (r == null || r.getAccountsDoc() == null)
                    return true;
            }
            // Reached when nothing needed fetching or a doc came back.
            step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return true;
    };

    private StepAction serverInfoStep = (step, token) -> {

        // If we already have the server info doc, we're done
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            // If the configuration does not have all the doc items we need,
            // retrieve it from the server.
            EnrollmentConfig config = services.getEnrollmentConfig();
            boolean bDoIt = (config.getAthenaAuthDomain() == null ||
                    config.getCitrixStoreURL() == null ||
                    config.getClientProperties().size() == 0);

            // The response is ignored. Only an exception from the call stops the step from being
            // marked SUCCESS.
            if(bDoIt)
                services.getServerInfoDoc(token, null);
            step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return true;
    };

    private StepAction discoveryStep = (step, token) -> {

        // If we already have the discovery doc, we're done
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            EnrollmentConfig config = services.getEnrollmentConfig();
            // The discovery doc is fetched only while the endpoint services URL is unknown.
            if (config.getEndPointServicesUrl() == null)
                services.getDiscoveryDoc(token, null);
            step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return true;
    };

    private StepAction endpointsStep = (step, token) -> {
        // If we already have the endpoints doc, we're done
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            EnrollmentConfig config = services.getEnrollmentConfig();
            // The endpoints doc is fetched only while the config holds no endpoints.
            if(config.getEndpoints().size()==0)
                services.getEndpointsDoc(token, null);
            step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return true;
    };

    /**
    -step action for Registering the app as a Device with the server
     this step will throw an exception on authentication failure
     */
    private StepAction registerDeviceStep = (step, token) -> {
        // Runs on every attempt with no status check, and never sets its own status. Only an
        // exception stops enrollment here.
        services.registerDevice(token, null, null);
        step.status = EnrollmentProgress.Status.SUCCESS;
        return true;
    };

    private StepAction resourcesStep = (step, token) -> {
        // If we already have the resources doc, we're done
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            MAMServicesResponse r = services.getResourcesDoc(token, null, null);
            // call must succeed and must return a non-null resources doc
            if(r == null || r.getResourcesDoc() == null  || r.getResourcesDoc().resources.size() <= 0)
                step.status = EnrollmentProgress.Status.FAILED;
            else
                step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return step.status == EnrollmentProgress.Status.SUCCESS;
    };

    private StepAction saveStateStep = (step, token) -> {
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            // The config is saved even if pushState fails. In that case the action returns false,
            // and this is the only step that can fail without throwing.
            if (services.pushState(args.context))
                step.status = EnrollmentProgress.Status.SUCCESS;

            EnrollmentConfig config = services.getEnrollmentConfig();
            config.save(args.context);
        }
        return step.status == EnrollmentProgress.Status.SUCCESS;
    };

    private StepAction workspaceAccountsStep = (step, token) -> {
        // Get the Workspace accounts doc
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            boolean bDoIt;
            EnrollmentConfig config = services.getEnrollmentConfig();
            // With a null config nothing is fetched, and the step is marked SUCCESS.
            bDoIt = (config != null &&
                    (config.getOidcAthenaClientId() == null ||
                    config.getOidcDiscoveryEndpoint() == null));
            if(bDoIt) {
                MAMServicesResponse r = services.getWorkspaceAccountsDoc(token, null);
                // a missing accounts doc leaves the step unfinished without stopping enrollment
                if (r == null || r.getAccountsDoc() == null)
                    return true;
            }
            step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return true;
    };

    /**
     * Steps run in array order, and Save State comes last so it persists whatever the earlier
     * steps fetched. totalSteps in progress reports is this array's length, 8.
     */
    private final EnrollmentStep[] steps  = {
            new EnrollmentStep("Server Info", serverInfoStep),
            new EnrollmentStep("Discovery", discoveryStep),
            new EnrollmentStep("Endpoints", endpointsStep),
            new EnrollmentStep("Accounts", accountsStep),
            new EnrollmentStep("WorkspaceAccounts", workspaceAccountsStep),
            new EnrollmentStep("Register Device", registerDeviceStep),
            new EnrollmentStep("Resources", resourcesStep),
            new EnrollmentStep("Save State", saveStateStep),
    };

    /**
     Constructor

     @param services the MAMServices implementation
     */
    public EnrollmentAsyncTask(MAMServices services) {
        logger.debug7("EnrollmentAsyncTask created");
        this.services = services;
    }

    /**
     * On failure, error is set and doInBackground skips every step, so onPostExecute reports the
     * error.
     */
    private boolean validateArgs() {
        // Verifies that we've completed preflight
        if (args.callback == null) {
            error = new MAMServicesException(
                    new IllegalArgumentException("NULL Enrollment Callbacks not allowed"));
            return false;
        }

        if (args.context == null) {
            error = new MAMServicesException(
                    new IllegalArgumentException("NULL context passed to Enrollment"));
            return false;
        }

        return true;
    }

    /**
     Runs a enrollment step.
     -Sets the step status to STARTED
     -executes the step action
     -if the action throws an exception, marks the enrollment as failed)
     - marks the enrollment as success otherwise

     a step may have already done work in which case it can mark itself
     succeeded immediately.

     @param s the enrollment step to run
     @return true if the step completed success. False otherwise.
     */
    private boolean runStep(EnrollmentStep s) {

        boolean returnVal = true;
        logger.enter("Enrollment Step", s.name);

        // Progress is published before and after the action, so listeners see the STARTED state.
        s.status = EnrollmentProgress.Status.STARTED;
        reportProgress();
        try {
            if (!s.action.execute(s, args.token)) {
                // Thrown inside the try, so it is recorded in error like any other step failure.
                throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse);
            }
        } catch (MAMServicesException e) {
            error = e;
            // if we needed a token, update the status, otherwise failed.
            s.status = (e.getAuthChallengeHeaderString() != null) ? EnrollmentProgress.Status.TOKEN_REQUIRED : EnrollmentProgress.Status.FAILED;
            returnVal = false;
        }
        logger.exit("Enrollment Step", returnVal);
        reportProgress();
        return returnVal;
    }

    /**
     calls publishProgress on the AsyncTask passing
     an enrollment progress object reflecting the current progress
     */
    private void reportProgress() {
        // Built fresh each time from the status of every step. Example: 3 SUCCESS steps and one
        // FAILED give stepsCompleted 3 of 8 with status FAILED.
        EnrollmentProgress progress = new EnrollmentProgress();
        progress.totalSteps = steps.length;
        for (EnrollmentStep s : steps) {
            switch (s.status) {
                case SUCCESS:
                    progress.stepsCompleted++;
                    break;
                // If several steps failed, the last one in array order decides the reported
                // status.
                case TOKEN_REQUIRED:
                    progress.status = EnrollmentProgress.Status.TOKEN_REQUIRED;
                    break;
                case FAILED:
                    progress.status = EnrollmentProgress.Status.FAILED;
                    break;
                default:
                    break;
            }
        }

        // if total completed steps == total steps, status = SUCCESS
        if (progress.stepsCompleted == progress.totalSteps) {
            progress.status = EnrollmentProgress.Status.SUCCESS;
        }

        // report progress
        publishProgress(progress);
    }

    /**
     the asynchronous task -- performs the steps as necessary

     @param args the enrollment arguments
     @return always NULL
     */
    @Override
    protected Void doInBackground(EnrollmentArgs... args) {
        // Only the first argument is used, and any others are ignored.
        if (args != null && args.length > 0) {
            this.args = args[0];
            boolean success = false;

            if (validateArgs()) {
                logger.enter("Enrollment", this.args.toString());
                success = true;
                for (EnrollmentStep s : steps) {
                    // Stops at the first step that returns false, leaving later steps at
                    // NOT_STARTED.
                    success = runStep(s);
                    if (!success) {
                        break;
                    }
                }
                logger.exit("Enrollment", success);
            }
        }
        return null; // we don't use the return
    }

    @Override
    protected void onPostExecute(Void unused) {
        logger.enter("onPostExecute", error);
        MAMServicesResponse response = null;
        if (error == null) {
            // The config is saved a second time here, after Save State, before the callback gets
            // it.
            EnrollmentConfig config = services.getEnrollmentConfig();
            config.save(args.context);
            response = new MAMServicesResponse(config);
            args.callback.onComplete(response);
        } else if (args.callback != null) {
            args.callback.onComplete(new MAMServicesResponse(error));
        }
        logger.exit("onPostExecute");
    }

    @Override
    public void onProgressUpdate(EnrollmentProgress... values) {
        for (EnrollmentProgress value : values) {
            // Runs on the thread AsyncTask uses for progress, and forwards each report in order.
            args.callback.onProgressUpdate(value);
        }
    }
}
