package com.obronex.diagnostics.impl;

import android.util.Log;

import com.obronex.diagnostics.Diagnostics;
import com.obronex.diagnostics.log.LogBuffer;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * This class collects and logs timing values in various user experience metrics.
 * <p>
 * This class also supports test mode in which it will output all raw measurements to the device
 * log.
 */
public class ResponseTimeMetrics {
    private final String label;
    private final String peerId;

    /**
     * Sizes the samples array. recordSample flushes and resets once it holds 100 values.
     */
    public final int capacity = 100; // buckets to cache before flushing
    private final int[] samples = new int[capacity];
    private int sampleCount = 0;

    private int errorCount;

    public ResponseTimeMetrics(String label, String peerId) {
        this.label = label;
        this.peerId = peerId;
    }

    /**
     * Collects a sample value in the current bucket.
     * If the bucket reaches it maximum capacity, it will be flushed.
     *
     * @param value time measurement to store
     */
    public synchronized void recordSample(int value) {
        // Only valid while sampleCount stays below capacity. The flush-and-reset below returns it
        // to 0 at 100.
        samples[sampleCount] = value;
        sampleCount++;
        if (sampleCount >= capacity) {
            flush();
            reset();
        }
    }

    /**
     * Counts a dropped connection as an error of the current bucket.
     */
    public synchronized void markError() {
        errorCount++;
    }

    /**
     * Flushes the measurements using the diagnostics logging mechanism.
     */
    protected synchronized void flush() {
        // An empty bucket with no errors logs nothing.
        if (sampleCount > 0 || errorCount > 0) {
            if (sampleCount > 0) {
                // Runs before the sort, so raw samples appear in recording order.
                if (Diagnostics.isTestMode()) {
                    logRawSamples();
                }
                // sort measurements
                Arrays.sort(samples, 0, sampleCount);
            }
            String log = Diagnostics.startTaggedLogEntry(peerId, label).append(" N=").append(sampleCount)
                    .append(" MIN=").append(percentile(0))
                    .append(" P50=").append(percentile(50))
                    .append(" P90=").append(percentile(90))
                    .append(" P95=").append(percentile(95))
                    .append(" MAX=").append(percentile(100))
                    .append(" ERR=").append(errorCount)
                    .append("\n").toString();
            // The first character is dropped for logcat and LogBuffer. UDP gets the full string,
            // including the trailing newline.
            String metricLog = log.substring(1);
            Log.d("ResponseTimeMetricsPeer", metricLog);
            LogBuffer.record(metricLog);
            try {
                byte[] bytes = log.getBytes("UTF-8");
                UdpLogSender.send(bytes, 0, bytes.length);
            } catch (UnsupportedEncodingException ignore) {
            }
        }
    }

    private void logRawSamples() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Raw.");
        stringBuilder.append(label);
        for (int i = 0; i < sampleCount; i++) {
            stringBuilder.append(";");
            stringBuilder.append(samples[i]);
        }
        Log.d("ResponseTimeMetricsPeer", stringBuilder.toString());
    }

    /**
     * Returns the sample at the given percentile of the sorted samples.
     *
     * @param percentile 0..100
     * @return the sample value representing the percentile value
     */
    public int percentile(int percentile) {
        if (sampleCount == 0) {
            return 0;
        }
        if (percentile <= 0) {
            return samples[0];
        }
        // Nearest-rank index, and it assumes sorted samples, which only flush guarantees. With 10
        // samples, P50 gives 50*10/100 = 5, the sixth smallest, and P90 gives 9, the largest. P100
        // gives 10, which is out of range and falls back to the last sample.
        int index = (percentile) * sampleCount / 100;
        if (index < sampleCount) {
            return samples[index];
        }
        return samples[sampleCount - 1];
    }


    /**
     * Resets the measurement state.
     */
    protected synchronized void reset() {
        sampleCount = 0;
        errorCount = 0;
        // Every reset also writes the peer ID through Diagnostics.writeLogLine.
        Diagnostics.writeLogLine(peerId);
    }

    /**
     * Flushes and resets the current bucket of measurements.
     */
    public synchronized void flushAndReset() {
        // Order matters: reset zeroes the counts that flush reads.
        flush();
        reset();
    }
}
