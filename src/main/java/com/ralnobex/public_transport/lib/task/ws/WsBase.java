/*
 * Performs an HTTP request for a task and turns the response into a task result, using a
 * template-method base class, three abstract specializations and a concrete file downloader.
 * WsParam.createResultUncached drives the flow: createRequest builds the request, a process-wide
 * shared HttpClient executes it with retries, the body is streamed into the stream from
 * createOutputStream while progress and cancellation are checked, and processResponse builds the
 * result. WsTextParam buffers the body in memory and decodes it to text for parseText.
 * WsUriJsonParam parses that text as JSON from a GET, and WsJsonJsonParam sends a JSON body by
 * POST. WsFileParam writes the body to a file. Most failures come back as results carrying a base
 * error, made by createWsResult, rather than as exceptions.
 */
package com.ralnobex.public_transport.lib.task.ws;

import android.os.SystemClock;
import android.util.Log;

import com.ralnobex.public_transport.crws.CrwsBase;
import com.ralnobex.public_transport.lib.task.TaskCommon;
import com.ralnobex.public_transport.lib.task.TaskErrors;
import com.ralnobex.public_transport.lib.task.TaskErrors.ITaskError;
import com.ralnobex.public_transport.lib.task.TaskErrors.TaskException;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITask;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskContext;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskParam;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResult;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.lib.utils.LogUtils;
import com.ralnobex.public_transport.lib.utils.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WsBase {

    /**
     * Lets the request flow build an error-only result for its own param type whenever it stops
     * early.
     */
    public static interface IWsParam extends ITaskParam {
        IWsResult createWsResult(ITaskContext context, ITask task, ITaskError error);
    }

    public static interface IWsResult extends ITaskResult {
    }

    public static class WsResult<TWsParam extends IWsParam> extends TaskCommon.TaskResult<TWsParam> implements IWsResult {
        public WsResult(TWsParam param, ITaskError error) {
            super(param, error);
        }
    }

    public static abstract class WsParam extends TaskCommon.TaskParam implements IWsParam {

        /**
         * One client for every WsParam subclass, built lazily by getHttpClient and kept for the
         * life of the process.
         */
        private static HttpClient sharedHttpClient;

        @Override
        public ITaskResult handleError(ITaskContext context, ITask task, ITaskError taskError) {
            // Error handling is delegated to WsTaskErrorHandlers; WsFileParam overrides this to
            // wrap the error directly.
            return WsTaskErrorHandlers.handleTaskError(this, context, task, taskError);
        }

        @Override
        public IWsResult createResultUncached(ITaskContext context, ITask task) throws TaskException {

            final String LOG_TAG = getLogTag();
            Long requestStart = SystemClock.elapsedRealtime();
            // Collects elapsed milliseconds for the final log line; the method returns right after
            // adding to it, so at most one entry is logged.
            final ArrayList<Long> times = new ArrayList<Long>();

            HttpResponse response = null;
            InputStream responseStream = null;
            if( task.isCanceled() ) {
                Log.d(LOG_TAG, "task canceled (1)");
                return null;
            }
            // Built once, outside the retry loop, so every attempt re-executes the same request
            // object.
            HttpUriRequest request = createRequest(context, task);
            if( acceptsGzip(context, task) ) {
                // request gzip content encoding
                request.setHeader("Accept-encoding", "gzip");
            }

            try {

                // Clamped so at least one attempt is made; with WsFileParam's value of 2 the
                // request is tried at most twice.
                final int requestRetryCount = Math.max(1, getRetryCount(context, task));

                for(int requestRetryNo = 0; requestRetryNo < requestRetryCount; requestRetryNo++) {

                    HttpClient client;
                    boolean isSuccess = false;

                    LogUtils.debug(LOG_TAG, "retry " + requestRetryNo);

                    // This check and the first one ignore isCancellable, so even a non-cancellable
                    // param stops before any bytes are read.
                    if( task.isCanceled() ) {
                        Log.d(LOG_TAG, "task canceled (1)");
                        abortRequest(context, task, LOG_TAG, request, null);
                        return null;
                    }

                    try {
                        // Always the shared client; the retry number does not change which client
                        // is used.
                        client = getHttpClient(context, task, requestRetryNo);
                        response = client.execute(request);
                        final int responseCode = response.getStatusLine().getStatusCode();
                        LogUtils.debug(LOG_TAG, "status code: " + responseCode);
                        // Only status 200 passes by default, so 204 or 206 also end in
                        // INVALID_RESPONSE without a retry.
                        if( isSuccessStatus(responseCode) ) {
                            responseStream = response.getEntity().getContent();
                            isSuccess = true;
                        }
                        else {
                            // unexpected status code => no retry
                            abortRequest(context, task, LOG_TAG, request, null);
                            return createWsResult(context, task, TaskErrors.BaseError.INVALID_RESPONSE);
                        }
                    }
                    catch (SocketTimeoutException ex) {
                        LogUtils.warn(LOG_TAG, "createResultUncached - timeout (1) - retry: " + requestRetryNo);
                    }
                    catch (Exception ex) {
                        LogUtils.error(LOG_TAG, "createResultUncached (1) - retry: " + requestRetryNo, ex);
                    }

                    if( ! isSuccess) {
                        // With requestRetryCount 2, a failure at attempt 0 continues, and a
                        // failure at attempt 1 returns CONNECTION_ERROR.
                        if( requestRetryNo + 1 < requestRetryCount) {
                            // go for next retry
                            continue;
                        }
                        else {
                            // give up
                            LogUtils.debug(LOG_TAG, "too many retries (" + requestRetryNo + "), giving up");
                            abortRequest(context, task, LOG_TAG, request, null);
                            return createWsResult(context, task, TaskErrors.BaseError.CONNECTION_ERROR);
                        }
                    }

                    // From here on, cancellation is honoured only if the subclass says it is
                    // cancellable; otherwise the download finishes.
                    if( task.isCanceled() && isCancellable() ) {
                        Log.d(LOG_TAG, "task canceled (3)");
                        abortRequest(context, task, LOG_TAG, request, null);
                        return null;
                    }

                    if( response.getEntity() == null ) {
                        abortRequest(context, task, LOG_TAG, request, null);
                        return createWsResult(context, task, TaskErrors.BaseError.INVALID_RESPONSE);
                    }

                    OutputStream responseOutput = null;

                    try {

                        // Opened per successful attempt; it is flushed and closed in the finally
                        // below before processResponse sees it.
                        responseOutput = createOutputStream(context, task);

                        // An unknown length (-1) or zero becomes 1, so the progress check that
                        // processed bytes must not exceed the total suppresses intermediate
                        // updates for such responses.
                        long totalSize = Math.max(1, response.getEntity().getContentLength());
                        long downloadProgress = 0;
                        // Passing 0 as the last update time usually makes this first call report
                        // 0% at once, since elapsed time since boot normally exceeds the 500 ms
                        // interval.
                        long lastProgressChangeTime = reportProgress(context, task, 0, totalSize, 0);
                        // The size is published only when the server sent a real length above one
                        // byte.
                        if( totalSize > 1 ) {
                            if( reportsProgress(context, task) ) {
                                task.getExtras().putLong("PROCESS_BUNDLE_FILE_SIZE", totalSize);
                            }
                        }

                        byte[] buffer = new byte[1024 * 1];

                        for(;;) {
                            // 1 KB reads; each chunk is written through unchanged, so a gzipped
                            // body stays compressed in the output.
                            int len = responseStream.read(buffer);
                            if (len == -1) {
                                reportProgress(context, task, downloadProgress, totalSize, lastProgressChangeTime);
                                break;
                            }
                            downloadProgress += len;
                            responseOutput.write(buffer, 0, len);
                            // The returned time is carried forward so updates are throttled to one
                            // every 500 ms.
                            lastProgressChangeTime = reportProgress(context, task, downloadProgress, totalSize, lastProgressChangeTime);
                            if( task.isCanceled() && isCancellable() ) {
                                LogUtils.debug(LOG_TAG, "task canceled (4)");
                                // Lets the subclass discard partial output (WsFileParam deletes
                                // the file) before the request is aborted.
                                cancelOutputStream(context, task, responseOutput);
                                abortRequest(context, task, LOG_TAG, request, null);
                                return null;
                            }
                        }
                    }
                    catch (Exception ex) {

                        // exception while reading result => no retry...

                        LogUtils.error(LOG_TAG, "error while reading response", ex);
                        cancelOutputStream(context, task, responseOutput);
                        abortRequest(context, task, LOG_TAG, request, null);
                        return createWsResult(context, task, TaskErrors.BaseError.CONNECTION_ERROR);
                    }
                    finally {
                        // Runs on success, cancel and error alike; flush and close failures are
                        // swallowed, including a second close after cancelOutputStream has closed
                        // it.
                        if( responseOutput != null ) {
                            try { responseOutput.flush(); } catch (Exception e) { /* */ }
                        }
                        if( responseOutput != null ) {
                            try { responseOutput.close(); } catch (Exception e) { /* */ }
                        }
                    }

                    // Measured from before the first attempt, so it includes time spent on failed
                    // retries.
                    times.add(SystemClock.elapsedRealtime() - requestStart);
                    StringBuilder strb = new StringBuilder("finished, times: ");
                    for( int i = 0; i < times.size(); i++ ) {
                        if( strb.length() > 0 ) {
                            strb.append(", ");
                        }
                        strb.append(i + ": " + times.get(i));
                    }

                    LogUtils.debug(LOG_TAG, strb.toString());

                    // success, return result
                    return processResponse(context, task, response, responseOutput);
                }

            } finally {
                // The content stream is closed here even on early returns, after the output has
                // been closed by the inner finally.
                if( responseStream != null ) {
                    try { responseStream.close(); } catch (Exception e) {
                        Log.e(LOG_TAG, "inputStream.close() thrown exception");
                    }
                }
            }

            // should not get here
            throw new RuntimeException("Logic error");
        }

        protected HttpClient getHttpClient(ITaskContext context, ITask task, int retryNo) {
            // Locks on the CrwsParam class object, so concurrent first calls build only one
            // client; the timeout is read from whichever param builds it first.
            synchronized (CrwsBase.CrwsParam.class) {
                if( sharedHttpClient == null ) {
                    SchemeRegistry schemeRegistry = new SchemeRegistry();
                    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                    HttpParams params = new BasicHttpParams();
                    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

                    HttpConnectionParams.setConnectionTimeout(params, getTimeout());
                    HttpConnectionParams.setSoTimeout(params, getTimeout());

                    // A single-connection manager, so requests through this shared client use one
                    // connection at a time.
                    ClientConnectionManager cm = new SingleClientConnManager(params, schemeRegistry);
                    sharedHttpClient = new DefaultHttpClient(cm, params);
                }

                return sharedHttpClient;
            }
        }

        /**
         * Controls only the cancellation checks made after a successful response, not the checks
         * before sending.
         */
        protected abstract boolean isCancellable();

        protected abstract boolean acceptsGzip(ITaskContext context, ITask task);

        protected abstract OutputStream createOutputStream(ITaskContext context, ITask task) throws TaskException;

        protected abstract HttpUriRequest createRequest(ITaskContext context, ITask task);

        /**
         * Called only after the whole body has been written and the output stream has been flushed
         * and closed.
         */
        protected abstract IWsResult processResponse(ITaskContext context, ITask task, HttpResponse response, OutputStream responseOutput) throws TaskException;

        protected abstract boolean reportsProgress(ITaskContext context, ITask task);

        /**
         * Number of attempts, not extra retries; values below one are treated as one.
         */
        protected abstract int getRetryCount(ITaskContext context, ITask task);

        protected String getLogTag() {
            return "WsParam-" + this.getClass().getSimpleName();
        }

        /**
         * Every call in this file passes a null output, so only request.abort runs; its failure is
         * logged, never thrown.
         */
        private void abortRequest(ITaskContext context, ITask task, final String LOG_TAG, HttpUriRequest request, OutputStream responseOutput) {
            if( responseOutput != null ) {
                try { cancelOutputStream(context, task, responseOutput); } catch (Exception e) { Log.e(LOG_TAG, "abort failed (1)", e); }
            }
            try { request.abort(); } catch (Exception e) { Log.e(LOG_TAG, "abort failed (2)", e); }
        }

        /**
         * Returns the time of the last report made, so the caller can pass it back in for
         * throttling.
         */
        private long reportProgress(ITaskContext context, ITask task, long sizeProcessed, long sizeTotal, long lastUpdateTime) {

            final long PROGRESS_UPDATE_INTERVAL = 500;

            long currentTime = SystemClock.elapsedRealtime();
            // Subclasses that do not report progress never touch the task; a total of zero or less
            // is also ignored.
            if( reportsProgress(context, task) && sizeTotal > 0 ) {

                if( sizeProcessed > sizeTotal ) {
                    // processed size exceeds total size, skip the update
                    return lastUpdateTime;
                }

                if( sizeProcessed == sizeTotal ||                                       // always report last progress
                    Math.abs(currentTime - lastUpdateTime) >= PROGRESS_UPDATE_INTERVAL  // or only if the last progress is "PROGRESS_UPDATE_INTERVAL" old
                    ) {
                    // Progress is scaled to 0 to 10000; for example 1024 of 2048 bytes gives (1024
                    // * 10000) / 2048 = 5000.
                    task.reportProgress((int)((sizeProcessed * 10000) / sizeTotal), "WsParam.downloading");
                    return currentTime;
                }
            }
            return lastUpdateTime;
        }

        public int getTimeout() {
            // Milliseconds, used for both connect and socket read timeouts of the shared client.
            return 60000;
        }

        protected boolean isSuccessStatus(final int responseCode) {
            return responseCode == 200;
        }

        protected abstract void cancelOutputStream(ITaskContext context, ITask task, OutputStream responseOutput);

    }

    public static abstract class WsTextParam extends WsParam {

        private final static String LOG_TAG = "WsTextParam";

        /**
         * Buffers the entire body in memory; processResponse depends on this exact stream type.
         */
        @Override
        protected OutputStream createOutputStream(ITaskContext context, ITask task) {
            return new ByteArrayOutputStream();
        }

        @Override
        protected IWsResult processResponse(ITaskContext context, ITask task, HttpResponse response, OutputStream responseOutput) {

            try {
                StatusLine status = response.getStatusLine();
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity == null) {
                    Log.e(LOG_TAG, "Invalid response from server: responseEntity == null, " + status.toString());
                    throw new IOException("Invalid response from server: responseEntity == null, " + status.toString());
                }

                // The client in this file does not decompress, so the body held in the buffer is
                // still gzipped when the server used gzip.
                Header contentEncoding = responseEntity.getContentEncoding();
                String charSet = EntityUtils.getContentCharSet(responseEntity);
                // Falls back to UTF-8 when the Content-Type header names no charset.
                if( charSet == null ) {
                    charSet = HTTP.UTF_8;
                }

                String content;
                if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
                    LogUtils.debug(LOG_TAG, "HttpResult gzipped");
                    content = WebUtils.gunzipToString(((ByteArrayOutputStream) responseOutput).toByteArray(), charSet);
                } else {
                    content = ((ByteArrayOutputStream) responseOutput).toString(charSet);
                }

                return parseText(context, task, content);
            } catch (Exception ex) {
                return createWsResult(context, task, TaskErrors.BaseError.INVALID_RESPONSE);
            }
        }

        protected abstract IWsResult parseText(ITaskContext context, ITask task, final String content);

        @Override
        protected void cancelOutputStream(ITaskContext context, ITask task, OutputStream responseOutput) {
            // nothing to do
        }

        @Override
        protected boolean reportsProgress(ITaskContext context, ITask task) {
            return false;
        }

    }

    public static abstract class WsUriJsonParam extends WsTextParam {

        protected abstract String getUri(ITaskContext context, ITask task);

        @Override
        public HttpUriRequest createRequest(ITaskContext context, ITask task) {
            String uri = getUri(context, task);
            HttpGet request = new HttpGet(uri);
            request.setHeader("Accept", "application/json");
            return request;
        }

        @Override
        protected IWsResult parseText(ITaskContext context, ITask task, final String content) {

            JSONObject jObj;
            try {
                // Whitespace is trimmed so a leading newline does not hide an array.
                String trimmedContent = content.trim();
                if( trimmedContent.startsWith("[") ) {
                    // JSON array, convert it to JSONObject with 'd' member
                    JSONArray jArray = new JSONArray(trimmedContent);
                    jObj = new JSONObject();
                    jObj.put("d", jArray);
                }
                else {
                    jObj = new JSONObject(trimmedContent);
                }

                return parseJson(context, task, jObj);
            } catch (JSONException ex) {
                return createWsResult(context, task, TaskErrors.BaseError.INVALID_RESPONSE);
            }
        }

        /**
         * May throw JSONException, which parseText turns into an INVALID_RESPONSE result.
         */
        protected abstract IWsResult parseJson(ITaskContext context, ITask task, JSONObject jObj) throws JSONException;

    }

    public static abstract class WsJsonJsonParam extends WsUriJsonParam {

        private final static String LOG_TAG = WsJsonJsonParam.class.getSimpleName();

        protected abstract JSONObject getJsonBody(ITaskContext context, ITask task) throws JSONException;

        @Override
        public HttpUriRequest createRequest(ITaskContext context, ITask task) {
            String uri = getUri(context, task);
            HttpPost request = new HttpPost(uri);
            request.setHeader("Accept", "application/json");

            JSONObject jObj;
            try {
                jObj = getJsonBody(context, task);
            } catch (JSONException ex) {
                Log.wtf(LOG_TAG, ex);
                throw new RuntimeException(ex);
            }

            StringEntity entity;
            try {
                entity = new StringEntity(jObj.toString(), HTTP.UTF_8);
            } catch (UnsupportedCharsetException ex) {
                Log.wtf(LOG_TAG, ex);
                throw new RuntimeException(ex);
            }

            // Sets the content type on the entity itself so the request carries application/json
            // for the body.
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            request.setEntity(entity);

            return request;
        }

    }

    public static class WsFileParam extends WsParam {

        private String filePath;
        private String cacheKey;
        private String url;

        public String getFilePath() { return filePath; }

        public String getUrl() { return url; }

        @Override
        public ITaskResult handleError(ITaskContext context, ITask task, ITaskError taskError) {
            return createWsResult(context, task, taskError);
        }

        @Override
        public String getKey(ITaskContext context) {
            return cacheKey;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if( ! (obj instanceof WsFileParam))
                return false;
            WsFileParam other = (WsFileParam) obj;
            // Compares the same three fields that hashCode combines, keeping equal params on equal
            // hashes.
            return other != null
                    && EqualsUtils.objectsEqual(this.url, other.url)
                    && EqualsUtils.objectsEqual(this.filePath, other.filePath)
                    && EqualsUtils.objectsEqual(this.cacheKey, other.cacheKey)
                    ;
        }

        @Override
        public int hashCode() {
            // Folds each field in with multiplier 29 from seed 17, null-tolerant through
            // EqualsUtils.hashOf.
            int hash = 17;
            hash = 29 * hash + EqualsUtils.hashOf(url);
            hash = 29 * hash + EqualsUtils.hashOf(filePath);
            hash = 29 * hash + EqualsUtils.hashOf(cacheKey);
            return hash;
        }

        @Override
        protected OutputStream createOutputStream(ITaskContext context, ITask task) throws TaskException {
            try {
                return new FileOutputStream(getFilePath());
            }
            catch (IOException ex) {
                throw TaskErrors.BaseError.FILE_ERROR.createTaskException(context);
            }
        }

        @Override
        protected HttpUriRequest createRequest(ITaskContext context, ITask task) {
            String destUrl = getUrl();
            // No Accept or gzip headers, so the raw body is saved as the server sends it.
            return new HttpGet(destUrl);
        }

        @Override
        protected IWsResult processResponse(ITaskContext context, ITask task, HttpResponse response, OutputStream responseOutput) {
            // The body has already been written to the file, so success needs only the OK marker.
            return new WsResult<>(this, TaskErrors.BaseError.OK);
        }

        @Override
        protected void cancelOutputStream(ITaskContext context, ITask task, OutputStream responseOutput) {
            try {
                if( responseOutput != null ) {
                    responseOutput.close();
                }
                new File(filePath).delete();
            }
            catch (Exception ex) {
                Log.e(getClass().getSimpleName(), "onCancelOutputStream failed", ex);
            }
        }

        @Override
        public IWsResult createWsResult(ITaskContext context, ITask task, ITaskError error) {
            return new WsResult<>(this, error);
        }

        @Override
        public boolean isCancellable() {
            return true;
        }

        @Override
        protected boolean acceptsGzip(ITaskContext context, ITask task) {
            return false;
        }

        @Override
        protected boolean reportsProgress(ITaskContext context, ITask task) {
            return true;
        }

        @Override
        protected int getRetryCount(ITaskContext context, ITask task) {
            return 2;
        }

    }

}
