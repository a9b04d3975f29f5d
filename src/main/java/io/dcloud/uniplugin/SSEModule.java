/*
 * Bridges a JavaScript caller to a server-sent event stream over OkHttp. startEventStream builds a
 * request from the options object, cancels any earlier call held in sseCall and enqueues the new
 * one. OkHttp's worker thread then reads the body line by line, groups lines into events and hands
 * each one to the JS callback as a JSON object with data, complete, error and status fields.
 * stopEventStream sets the shared volatile isStopped flag and cancels the call, which ends the
 * read loop. Every result goes through safeInvoke, which posts it to the main thread and keeps the
 * callback registered so it can fire many times.
 */
package io.dcloud.uniplugin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SSEModule extends UniModule {
    private static final String TAG = "SSEModule";
    /**
     * The call currently tracked; start replaces it and stop clears it, so at most one stream is
     * held at a time.
     */
    private Call sseCall;
    /**
     * Volatile because start and stop write it on the JS thread while OkHttp's worker thread reads
     * it in the callbacks and on every pass of the read loop.
     */
    private volatile boolean isStopped = false;

    @UniJSMethod
    public void startEventStream(JSONObject options, UniJSCallback callback) {
        try {
            // Options is dereferenced here before any check, so a null options object throws, and
            // the outer catch reports that with only an error key.
            Log.i(TAG, "startEventStream called with options: " + options.toJSONString());
            String url = options.getString("url");
            // A missing url sends an object holding only an error key, with no complete flag, and
            // no request is made.
            if (url == null) {
                if (callback != null) {
                    JSONObject error = new JSONObject();
                    error.put("error", "Missing url");
                    safeInvoke(callback, error);
                }
                return;
            }
            String method = options.getString("method");
            if (method == null) method = "POST";
            JSONObject headers = options.getJSONObject("headers");
            Object body = options.get("body");

            // A new client is built for each stream. retryOnConnectionFailure lets OkHttp retry a
            // failed connect before onFailure fires; with no read timeout, a quiet stream stays open.
            OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true).readTimeout(0, TimeUnit.SECONDS).build();
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .addHeader("Accept", "text/event-stream");
            if (headers != null) {
                for (Map.Entry<String, Object> entry : headers.entrySet()) {
                    // Header values of any JSON type are stringified, so a number 5 becomes "5";
                    // addHeader appends, so a caller-supplied Accept gives a second Accept line
                    // rather than replacing the first.
                    builder.addHeader(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            if (body != null) {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                // A String body is sent unchanged; any other value, such as a nested fastjson
                // JSONObject, goes through toString, which yields its JSON text.
                String bodyStr = (body instanceof String) ? (String) body : body.toString();
                builder.method(method, RequestBody.create(bodyStr, mediaType));
                builder.addHeader("Content-Type", "application/json");
            } else {
                builder.method(method, null);
            }
            Request request = builder.build();
            // Reset before each start so that an earlier stop does not silence this stream. A
            // stream still open is cancelled first, so that only the newest one streams.
            isStopped = false;
            if (sseCall != null) sseCall.cancel();
            sseCall = client.newCall(request);
            sseCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    try {
                        // The isCanceled check also drops failures from a call that a newer start
                        // cancelled, even though that start has reset isStopped.
                        if (callback != null && !isStopped && !call.isCanceled()) {
                            JSONObject error = new JSONObject();
                            error.put("data", null);
                            error.put("complete", true);
                            error.put("error", e.getMessage() != null ? e.getMessage() : "Unknown error");
                            error.put("code", -1);
                            error.put("message", e.getMessage() != null ? e.getMessage() : "Unknown error");
                            safeInvoke(callback, error);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "onFailure callback error: ", ex);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // The status code is never checked, so an error status with a body is
                        // streamed like a success, and only statusCode in each message tells them
                        // apart.
                        if (response.body() == null) {
                            if (callback != null && !isStopped) {
                                JSONObject result = new JSONObject();
                                result.put("data", null);
                                result.put("complete", true);
                                result.put("error", "Response body is null");
                                result.put("statusCode", response.code());
                                result.put("message", response.message());
                                safeInvoke(callback, result);
                            }
                            return;
                        }
                        // Closing the reader through try-with-resources also closes the response
                        // body and releases the connection when the loop ends or throws.
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()))) {
                            String line;
                            StringBuilder eventBuilder = new StringBuilder();
                            boolean hasEvent = false;
                            // An empty line ends one event; non-empty lines are collected into it
                            while (!isStopped && (line = reader.readLine()) != null) {
                                if (line.isEmpty()) {
                                    // Consecutive blank lines with nothing collected send nothing.
                                    // For the lines "event: a", "data: x" and then "", one message
                                    // is sent whose data is "event: a\ndata: x\n"; field prefixes
                                    // are passed through unparsed.
                                    if (eventBuilder.length() > 0) {
                                        String eventData = eventBuilder.toString();
                                        JSONObject result = new JSONObject();
                                        result.put("data", eventData);
                                        result.put("complete", false);
                                        result.put("error", null);
                                        result.put("statusCode", response.code());
                                        result.put("message", response.message());
                                        safeInvoke(callback, result);
                                        eventBuilder.setLength(0);
                                        hasEvent = true;
                                    }
                                } else {
                                    // Every kept line gets a trailing newline, so emitted data
                                    // always ends with "\n".
                                    eventBuilder.append(line).append("\n");
                                }
                            }
                            // Sends a last event when the stream ends without a closing blank
                            // line.
                            if (!isStopped && eventBuilder.length() > 0) {
                                String eventData = eventBuilder.toString();
                                JSONObject result = new JSONObject();
                                result.put("data", eventData);
                                result.put("complete", false);
                                result.put("error", null);
                                result.put("statusCode", response.code());
                                result.put("message", response.message());
                                safeInvoke(callback, result);
                                hasEvent = true;
                            }
                            // 只有真正有事件流时才emit完成
                            if (!isStopped && hasEvent) {
                                JSONObject result = new JSONObject();
                                result.put("data", null);
                                result.put("complete", true);
                                result.put("error", null);
                                safeInvoke(callback, result);
                                Log.i(TAG, "SSE流已完成");
                            }
                        } catch (Exception e) {
                            // If callback is null, the event messages above are still posted, and
                            // the exception they raise is caught and logged inside safeInvoke's
                            // lambda.
                            if (callback != null && !isStopped && !call.isCanceled()) {
                                JSONObject error = new JSONObject();
                                error.put("data", null);
                                error.put("complete", true);
                                error.put("error", e.getMessage() != null ? e.getMessage() : "Unknown error");
                                error.put("statusCode", response.code());
                                error.put("message", response.message());
                                safeInvoke(callback, error);
                            }
                            Log.e(TAG, "SSE read error: ", e);
                        }
                    } catch (Exception e) {
                        // Catches failures outside the read block, such as from the body check;
                        // unlike the read error path it does not test isCanceled.
                        if (callback != null && !isStopped) {
                            JSONObject error = new JSONObject();
                            error.put("data", null);
                            error.put("complete", true);
                            error.put("error", e.getMessage() != null ? e.getMessage() : "Unknown error");
                            error.put("statusCode", response.code());
                            error.put("message", response.message());
                            safeInvoke(callback, error);
                        }
                        Log.e(TAG, "onResponse error: ", e);
                    }
                }
            });
        } catch (Exception e) {
            // Reached when building the request throws, for example when Request.Builder.url
            // rejects a malformed url; this happens before isStopped and sseCall are touched, so a
            // stream already running keeps going.
            Log.e(TAG, "startEventStream error: ", e);
            if (callback != null) {
                JSONObject error = new JSONObject();
                error.put("error", e.getMessage() != null ? e.getMessage() : "Unknown error");
                safeInvoke(callback, error);
            }
        }
    }

    @UniJSMethod
    public void stopEventStream() {
        try {
            // The flag is set before cancel, so the IOException that cancelling raises in
            // onFailure or in the read loop is swallowed by their isStopped and isCanceled checks
            // and never reaches JS as an error, even after a new start has reset the flag.
            isStopped = true;
            if (sseCall != null) {
                sseCall.cancel();
                // Clearing the field makes a second stop only set the flag again.
                sseCall = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "stopEventStream error: ", e);
        }
    }

    private void runOnUiThread(Runnable r) {
        try {
            // Runnables posted to the main looper from one worker thread run in the order they
            // were posted, so events reach JS in the order they were read.
            new Handler(Looper.getMainLooper()).post(r);
        } catch (Exception e) {
            Log.e(TAG, "runOnUiThread error: ", e);
        }
    }

    private void safeInvoke(UniJSCallback callback, JSONObject data) {
        try {
            runOnUiThread(() -> {
                try {
                    // Every payload, normal events included, is logged at error level.
                    Log.e(TAG, "callback.invoke result: " + data.toJSONString());
                    // invokeAndKeepAlive keeps the JS callback registered, so the one callback
                    // passed to startEventStream receives each event and then the final complete
                    // message.
                    callback.invokeAndKeepAlive(data);
                } catch (Exception ex) {
                    Log.e(TAG, "callback.invoke error: ", ex);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "safeInvoke error: ", e);
        }
    }
}
