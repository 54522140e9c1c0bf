package com.zalrato.common.services;

import com.zalrato.common.error.DEServiceError;

/**
 * Outcome of a service call: whether the reply was OK and, when it was not, its error.
 */
public class DEServiceResponse {

    private final boolean responseOk;
    private final DEServiceError serviceError;

    public DEServiceResponse(boolean responseOk) {
        this(responseOk, null);
    }

    public DEServiceResponse(boolean responseOk, DEServiceError serviceError) {
        this.responseOk = responseOk;
        this.serviceError = serviceError;
    }

    public boolean isResponseOk() {
        return responseOk;
    }

    public DEServiceError getServiceError() {
        return serviceError;
    }
}
