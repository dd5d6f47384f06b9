// Stand-in for the crash-report library's sender: queues log messages and posts them, and reports, to the server AppConfig names.
package io.tpa.tpalib.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import io.tpa.tpalib.AppConfig;
import io.tpa.tpalib.crash.Constants;
import io.tpa.tpalib.crash.Logger;
import io.tpa.tpalib.protocol.model.messages.Envelope;

public class ReportSender {
    private static final List<Envelope> queue = new ArrayList<>();

    /** Posts one batch at a time, in order */
    private static final ExecutorService poster = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "ReportSender");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static Envelope createEnvelope() {
        Envelope envelope = new Envelope();
        envelope.sessionId = Logger.getSessionId();
        envelope.time = System.currentTimeMillis();
        return envelope;
    }

    /**
     * Queues the message; now also posts the queue
     */
    public static synchronized void send(Envelope envelope, boolean now) {
        queue.add(envelope);
        if (now) {
            flush();
        }
    }

    /**
     * Posts the queued messages to the server's "log" as one JSON array
     */
    public static synchronized void flush() {
        if (queue.isEmpty()) {
            return;
        }
        final JSONArray batch = new JSONArray();
        try {
            for (Envelope envelope : queue) {
                batch.put(toJson(envelope));
            }
        } catch (JSONException e) {
            Log.w(Constants.LOG_TAG, "Could not write the log messages", e);
        }
        queue.clear();
        poster.execute(new Runnable() {
            @Override
            public void run() {
                post("log", batch.toString().getBytes(), "application/json");
            }
        });
    }

    /**
     * Posts a report to the server under path
     * @return True if the server took it
     */
    public static boolean post(String path, byte[] body, String type) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.getServer() + path).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            connection.disconnect();
            return status / 100 == 2;
        } catch (IOException e) {
            Log.w(Constants.LOG_TAG, "Could not reach the report server: " + e);
            return false;
        }
    }

    private static JSONObject toJson(Envelope envelope) throws JSONException {
        JSONObject json = new JSONObject().put("sessionId", envelope.sessionId).put("time", envelope.time);
        if (envelope.session != null) {
            json.put("session", new JSONObject().put("sessionId", envelope.session.sessionId)
                    .put("appId", envelope.session.appId).put("device", envelope.session.device));
        }
        if (envelope.logRecord != null) {
            json.put("log", new JSONObject().put("level", envelope.logRecord.level)
                    .put("tag", envelope.logRecord.tag).put("message", envelope.logRecord.message));
        }
        if (envelope.sessionEnd != null) {
            json.put("sessionEnd", new JSONObject());
        }
        return json;
    }
}
