/* Stand-in for the Play in-app billing result: success when the response code is 0 (BILLING_RESPONSE_RESULT_OK). */
package com.selsatec.app.billing;

public class IabResult {
    private final int response;

    IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
