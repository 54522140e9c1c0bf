package com.zalrato.common.services;

/**
 * Holder of the callback through which a DEServiceCaller reports to its owner.
 */
public class DEServiceFragment {

    /**
     * Called on the UI thread: onServiceStart when a call starts, onServiceFinish when a reply was
     * received (OK or not, see getServiceResponse), onServiceCancel when the call could not complete.
     */
    public interface ServiceCallback {
        void onServiceStart(DEServiceCaller caller);

        void onServiceFinish(DEServiceCaller caller);

        void onServiceCancel(DEServiceCaller caller);
    }
}
