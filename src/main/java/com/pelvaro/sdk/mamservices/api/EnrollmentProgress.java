package com.pelvaro.sdk.mamservices.api;

/**
 * How far an enrollment is: steps completed of the total, and its status.
 */
public class EnrollmentProgress {

    public enum Status { NOT_STARTED, STARTED, SUCCESS, FAILED, TOKEN_REQUIRED }

    public int totalSteps;
    public int stepsCompleted;
    public Status status = Status.NOT_STARTED;

    @Override
    public String toString() {
        return "EnrollmentProgress: " + stepsCompleted + "/" + totalSteps + " " + status;
    }
}
