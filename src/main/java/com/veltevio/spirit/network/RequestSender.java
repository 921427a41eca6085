/*
 * Sends protobuf request envelopes over HTTP POST. post checks the URL, the network and the
 * envelope on the calling thread, then runs exchange on the thread pool. exchange turns every
 * outcome into a NetResult, and deliver runs on the main thread and calls exactly one of onSuccess
 * or onFailure. exchange reads the request type from the body, checks that the answer has the same
 * type, and uses RequestHandler to parse its payload.
 */
package com.veltevio.spirit.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.protobuf.InvalidProtocolBufferException;
import com.veltevio.spirit.agreement.ServerUrls;
import com.veltevio.spirit.exception.ProtoException;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetCallbackAdapter;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.net.RequestHandler;
import com.veltevio.spirit.proto.PlatformTypes;
import com.veltevio.spirit.proto.UpdateProto;
import com.veltevio.spirit.protocol.BaseApi;
import com.veltevio.spirit.taskutil.ThreadPool;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.FileUtils;
import com.veltevio.spirit.util.NetworkUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Posts a request envelope to the server on a worker thread and hands the answer, parsed by its
 * request type, to the callback on the main thread. A send that returns false was not sent (no
 * network, bad URL, unreadable request) and no callback will come.
 */
public class RequestSender {

    private static final String TAG = "RequestSender";
    /**
     * Timeouts in milliseconds: 15 seconds to connect and 20 seconds to read.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 20000;

    private static volatile RequestSender instance;

    /**
     * Bound to the main looper, so every callback runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RequestSender() {
    }

    public static RequestSender getInstance() {
        if (instance == null) {
            synchronized (RequestSender.class) {
                if (instance == null) {
                    instance = new RequestSender();
                }
            }
        }
        return instance;
    }

    /**
     * Asks the server whether a newer app version exists; the answer is an UpdateProto.UpdateInfo.
     */
    public static boolean sendUpdateCheck(FeedbackCallback callback) {
        // If the version cannot be read, versionCode() sends 0.
        UpdateProto.UpdateCheckRequest body = UpdateProto.UpdateCheckRequest.newBuilder()
                .setVersionCode(versionCode())
                .build();
        PlatformTypes.ProtoRequest req = BaseApi.buildRequest(
                PlatformTypes.RequestType.RT_UPDATE_CHECK_VALUE, body.toByteArray());
        return getInstance().send(ServerUrls.url(ServerUrls.PATH_UPDATE), req.toByteArray(), callback);
    }

    public boolean send(String url, byte[] body, FeedbackCallback callback) {
        return post(url, body, callback);
    }

    /**
     * As send; the adapter also gets onResultCode before onSuccess/onFailure.
     */
    public boolean sendWithAdapter(String url, byte[] body, NetCallbackAdapter callback) {
        // Uses the same path as send; deliver recognises the adapter by its type.
        return post(url, body, callback);
    }

    private boolean post(String url, final byte[] body, final FeedbackCallback callback) {
        // A null URL or body returns false before any thread is used.
        if (body == null || url == null) {
            return false;
        }
        final URL target;
        try {
            target = new URL(url);
        } catch (MalformedURLException e) {
            Logger.log(TAG, "not sent, bad url " + url);
            return false;
        }
        Context context = AppContext.getContext();
        if (context == null || !NetworkUtils.isAvailable(context)) {
            Logger.log(TAG, "not sent, no network: " + url);
            return false;
        }
        final int type;
        try {
            // The body is parsed here only to learn its request type. Both the answer check and
            // the choice of parser depend on that type, and an unreadable body is rejected before
            // it is queued.
            type = PlatformTypes.ProtoRequest.parseFrom(body).getType();
        } catch (InvalidProtocolBufferException e) {
            Logger.log(TAG, "not sent, unreadable request for " + url);
            return false;
        }
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final NetResult result = exchange(target, type, body);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result, callback);
                    }
                });
            }
        });
        // true only means the work was queued; the callback follows later on the main thread.
        return true;
    }

    private NetResult exchange(URL target, int type, byte[] body) {
        // The result starts as CODE_NETWORK, so any exit before a readable answer is reported as a
        // network failure.
        NetResult result = new NetResult(type, NetResult.CODE_NETWORK, "");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) target.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Content-Type", "application/x-protobuf");
            // A fixed length lets the body be streamed with a Content-Length header instead of
            // being buffered.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            int status = conn.getResponseCode();
            result.httpStatus = status;
            // A status other than 200 keeps CODE_NETWORK and records the status. For example, a
            // 500 produces httpStatus 500, message "HTTP 500" and onFailure.
            if (status != HttpURLConnection.HTTP_OK) {
                result.message = "HTTP " + status;
                return result;
            }
            PlatformTypes.ProtoRequest answer = PlatformTypes.ProtoRequest.parseFrom(FileUtils.readAll(conn.getInputStream()));
            // An answer envelope of a different type is rejected before any payload is parsed.
            if (answer.getType() != type) {
                result.code = NetResult.CODE_BAD_ANSWER;
                result.message = "answer of type " + answer.getType() + " to request type " + type;
                return result;
            }
            result.message = answer.getMessage();
            if (answer.getResult() != 0) {
                // A server error: its code, and whatever answer came with it.
                result.code = answer.getResult();
                // When a server error comes with a payload, that payload is parsed if possible. A
                // parse error is only logged and leaves data null, while the server's code still
                // stands.
                if (!answer.getPayload().isEmpty()) {
                    try {
                        result.data = RequestHandler.getInstance().handle(type, answer);
                    } catch (ProtoException e) {
                        Logger.log(TAG, e.getMessage());
                    }
                }
                return result;
            }
            result.data = RequestHandler.getInstance().handle(type, answer);
            // code is set only after handle has returned, so a ProtoException thrown by handle
            // ends in the CODE_BAD_ANSWER branch.
            result.code = 0;
        } catch (InvalidProtocolBufferException e) {
            result.code = NetResult.CODE_BAD_ANSWER;
            result.message = "unreadable answer: " + e.getMessage();
        } catch (ProtoException e) {
            result.code = NetResult.CODE_BAD_ANSWER;
            result.message = e.getMessage();
        } catch (IOException e) {
            result.code = NetResult.CODE_NETWORK;
            result.message = String.valueOf(e);
        } finally {
            if (conn != null) {
                // The connection is disconnected on every path, including the early returns.
                conn.disconnect();
            }
        }
        return result;
    }

    private void deliver(NetResult result, FeedbackCallback callback) {
        Logger.log(TAG, "answer " + result);
        if (callback == null) {
            return;
        }
        // The adapter gets the raw HTTP status and result code before the success or failure
        // callback runs.
        if (callback instanceof NetCallbackAdapter) {
            ((NetCallbackAdapter) callback).onResultCode(result.httpStatus, result.code);
        }
        // Only code 0 counts as success; server codes, CODE_NETWORK and CODE_BAD_ANSWER all go to
        // onFailure.
        if (result.code == 0) {
            callback.onSuccess(result);
        } else {
            callback.onFailure(result);
        }
    }

    /**
     * The deprecated int versionCode field is read directly. Any error, or a missing context,
     * gives 0.
     */
    @SuppressWarnings("deprecation")
    private static int versionCode() {
        Context context = AppContext.getContext();
        if (context == null) {
            return 0;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
