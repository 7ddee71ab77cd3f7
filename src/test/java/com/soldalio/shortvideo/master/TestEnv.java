/*
 * Shared test helpers. server() starts the stub server on the port in HOST. call() runs an app
 * request and blocks until it answers. get() reads JSON from the server directly. waitFor() polls
 * a condition while running the main looper's queued work.
 */
package com.soldalio.shortvideo.master;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.StubServer;

/** Test glue: the backend stand-in on the host the build sets (shortvideo.api.host), synchronous requests, waiting. */
public final class TestEnv {
    /**
     * The port is the text after the last colon, so with the default the server listens on 18089;
     * a HOST with a path after the port would not parse.
     */
    public static final String HOST = System.getProperty("shortvideo.api.host", "http://127.0.0.1:18089");

    private TestEnv() {
    }

    /** Starts stubs/server once per JVM (a second sandbox finds the port taken and uses the running one). */
    public static synchronized void server() {
        try {
            // A BindException from start is taken to mean the server is already running.
            StubServer.start(Integer.parseInt(HOST.substring(HOST.lastIndexOf(':') + 1)));
        } catch (BindException alreadyRunning) {
            // started by an earlier test class
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs an app request and returns its response, or throws what onError got. */
    @SuppressWarnings("unchecked")
    public static <T extends BaseResponse> T call(BaseRequest<?> request) throws Exception {
        // Either callback leaves its value in the one-element array and counts the latch down
        // once.
        CountDownLatch done = new CountDownLatch(1);
        Object[] result = new Object[1];
        request.request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                result[0] = response;
                done.countDown();
            }

            @Override
            public void onError(Exception exception) {
                result[0] = exception;
                done.countDown();
            }
        });
        // The test fails if no answer comes within 20 seconds.
        if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("no answer");
        if (result[0] instanceof Exception) throw (Exception) result[0];
        // Unchecked cast: T must match the response class the request produces, or the caller gets
        // a ClassCastException.
        return (T) result[0];
    }

    /** GET on the stand-in server (its test-only /admin paths), parsed. */
    public static JSONObject get(String path) throws Exception {
        // There is no status check here; HttpURLConnection's getInputStream throws IOException for
        // an error status, which fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(HOST + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return JSON.parseObject(out.toString("UTF-8"));
        }
    }

    /** Idles the main looper until the condition holds (background threads post to it). */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that becomes true just
            // at the deadline still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to finish and post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
