package com.zalrato.common.services;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.preferences.DEUserPreferences;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * A call to one method of a backend service class.
 *
 * doExecute (or doCallService) starts the call on a worker thread: getInputServiceParameter builds
 * the parameters, then {"serviceClassName", "serviceMethodName", "parameters"} is POSTed as JSON to
 * getServiceAddress. The reply {"status": "OK"|"ERROR", "errorCode", "errorMessage", "data"} becomes
 * the service response and, whole, the result given to onServiceFinished, still on the worker
 * thread. The callback then hears onServiceFinish on the UI thread. When no reply arrives the
 * response carries the error "Internal.Error.NoInternet", onServiceFinished gets a null result and
 * the callback hears onServiceCancel; an exception thrown while building the parameters or by
 * onServiceFinished is reported through DEBug and also ends in onServiceCancel.
 *
 * Calls run one at a time, in order, unless multipleThreadsEnabled is set. The same object can be
 * executed again.
 */
public abstract class DEServiceCaller {

    private static final String SERVICES_ADDRESS = "https://backend.school-portal.example/services/";

    private static final ThreadFactory WORKER_THREADS = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DEServiceCaller");
            thread.setDaemon(true);
            return thread;
        }
    };
    private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(WORKER_THREADS);
    private static final ExecutorService PARALLEL_EXECUTOR = Executors.newCachedThreadPool(WORKER_THREADS);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    protected Activity activity;
    protected DEServiceFragment.ServiceCallback callback;
    protected String serviceClassName;
    protected String serviceMethodName;
    protected String serviceAddress;
    protected JSONObject serviceParameters;
    protected DEServiceResponse serviceResponse;
    protected boolean multipleThreadsEnabled = false;
    protected boolean useJackson = false;

    DEConnectionProgressObserver progressObserver;
    private Object tag;
    private final AtomicInteger pendingCalls = new AtomicInteger();

    /**
     * Reports to the activity when it implements ServiceCallback.
     */
    public DEServiceCaller(Activity activity, String serviceClassName, String serviceMethodName) {
        this(null, activity, serviceClassName, serviceMethodName);
    }

    /**
     * Reports to callback, or to the activity when callback is null and the activity implements
     * ServiceCallback.
     */
    public DEServiceCaller(DEServiceFragment.ServiceCallback callback, Activity activity, String serviceClassName,
            String serviceMethodName) {
        this.activity = activity;
        this.serviceClassName = serviceClassName;
        this.serviceMethodName = serviceMethodName;
        if (callback != null) {
            this.callback = callback;
        } else if (activity instanceof DEServiceFragment.ServiceCallback) {
            this.callback = (DEServiceFragment.ServiceCallback) activity;
        }
    }

    public void doExecute() {
        doCallService();
    }

    /**
     * Starts the call; may be called from any thread.
     */
    public void doCallService() {
        pendingCalls.incrementAndGet();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onServiceStart(DEServiceCaller.this);
                }
            }
        });
        ExecutorService executor = multipleThreadsEnabled ? PARALLEL_EXECUTOR : SERIAL_EXECUTOR;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runService();
            }
        });
    }

    /**
     * True from the start of a call until the callbacks of all calls started are delivered.
     */
    public boolean isExecuting() {
        return pendingCalls.get() > 0;
    }

    public void setProgressObserver(DEConnectionProgressObserver observer) {
        this.progressObserver = observer;
    }

    public abstract JSONObject getInputServiceParameter() throws Exception;

    public abstract void onServiceFinished(DEServiceResponse response, JSONObject result) throws Exception;

    /**
     * The hook of the Jackson path, used instead of the JSONObject one when useJackson is set.
     */
    public void onServiceFinished(DEServiceResponse response, JsonNode result) throws Exception {
    }

    /**
     * serviceAddress when set; otherwise the default address of the service class,
     * ".../services/<class>/<class>.php".
     */
    protected String getServiceAddress() {
        if (serviceAddress != null) {
            return serviceAddress;
        }
        return SERVICES_ADDRESS + serviceClassName + "/" + serviceClassName + ".php";
    }

    public String getRegisterCode() {
        return DEUserPreferences.getRegisterCode(activity);
    }

    /**
     * The outcome of the last call that received one; null while none has been received. A new run
     * keeps it until its own arrives, so an earlier run's callback never reads null.
     */
    public DEServiceResponse getServiceResponse() {
        return serviceResponse;
    }

    public void setServiceCallback(DEServiceFragment.ServiceCallback callback) {
        this.callback = callback;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    private void runService() {
        boolean replied;
        try {
            replied = callService();
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "doCallService", e).doReportBug();
            replied = false;
        }
        final boolean finished = replied;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pendingCalls.decrementAndGet();
                if (callback == null) {
                    return;
                }
                if (finished) {
                    callback.onServiceFinish(DEServiceCaller.this);
                } else {
                    callback.onServiceCancel(DEServiceCaller.this);
                }
            }
        });
    }

    /**
     * The exchange itself, on the worker thread. Returns true when a reply was received and handed
     * to onServiceFinished, false when the call could not complete.
     */
    boolean callService() throws Exception {
        JSONObject parameters = getServiceParameters();
        JSONObject request = new JSONObject();
        request.put("serviceClassName", serviceClassName);
        request.put("serviceMethodName", serviceMethodName);
        request.put("parameters", (parameters != null) ? parameters : new JSONObject());

        String reply;
        try {
            reply = DEConnectionManager.postJSON(getServiceAddress(), request.toString());
        } catch (IOException e) {
            setNoInternetResponse(e);
            if (useJackson) {
                onServiceFinished(serviceResponse, (JsonNode) null);
            } else {
                onServiceFinished(serviceResponse, (JSONObject) null);
            }
            return false;
        }

        if (useJackson) {
            JsonNode result = OBJECT_MAPPER.readTree(reply);
            serviceResponse = createResponse(jsonText(result, "status"), jsonText(result, "errorCode"),
                    jsonText(result, "errorMessage"));
            onServiceFinished(serviceResponse, result);
        } else {
            JSONObject result = new JSONObject(reply);
            serviceResponse = createResponse(jsonText(result, "status"), jsonText(result, "errorCode"),
                    jsonText(result, "errorMessage"));
            onReplyReceived(serviceResponse, result);
            onServiceFinished(serviceResponse, result);
        }
        return true;
    }

    /**
     * The parameters sent; the image uploader adds the image bytes to them.
     */
    JSONObject getServiceParameters() throws Exception {
        return getInputServiceParameter();
    }

    /**
     * Sees a reply before onServiceFinished; the image loader takes its image from it.
     */
    void onReplyReceived(DEServiceResponse response, JSONObject result) throws Exception {
    }

    void setNoInternetResponse(IOException e) {
        serviceResponse = new DEServiceResponse(false,
                new DEServiceError(DEConnectionManager.NO_INTERNET_ERROR, String.valueOf(e.getMessage()), activity));
    }

    private DEServiceResponse createResponse(String status, String errorCode, String errorMessage) {
        if (status.equals("OK")) {
            return new DEServiceResponse(true);
        }
        return new DEServiceResponse(false, new DEServiceError(errorCode, errorMessage, activity));
    }

    private static String jsonText(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key);
    }

    private static String jsonText(JsonNode json, String key) {
        JsonNode value = json.path(key);
        return (value.isNull() || value.isMissingNode()) ? "" : value.asText();
    }

    private static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
