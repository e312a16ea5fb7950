// Replaces FFmpegKit (served by no registry reachable here): hands the work on to Debian's ffmpeg and ffprobe.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** One run of ffmpeg: its progress output becomes statistics, its exit code the return code. */
public class FFmpegSession {
    static final Map<Long, FFmpegSession> RUNNING = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final int ERROR_LINES_KEPT = 10;

    private final long sessionId = NEXT_ID.getAndIncrement();
    private final List<String> arguments;
    private final LogCallback logCallback;
    private final StatisticsCallback statisticsCallback;
    private final Deque<String> lastErrorLines = new ArrayDeque<>();
    private volatile SessionState state = SessionState.CREATED;
    private volatile boolean cancelled;
    private volatile Process process;
    private ReturnCode returnCode;
    private String failStackTrace;

    FFmpegSession(List<String> arguments, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        this.arguments = arguments;
        this.logCallback = logCallback;
        this.statisticsCallback = statisticsCallback;
    }

    void run() {
        // The ffmpeg program found on the path runs as a child process, where FFmpegKit runs
        // ffmpeg inside the app through its native library; the added flags make it print progress
        // blocks to standard output.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-hide_banner", "-nostats", "-progress", "pipe:1"));
        command.addAll(arguments);
        RUNNING.put(sessionId, this);
        state = SessionState.RUNNING;
        try {
            process = new ProcessBuilder(command).start();
            process.getOutputStream().close();
            if (cancelled) {
                process.destroy();
            }
            Thread errors = new Thread(this::readErrors);
            errors.start();
            readProgress();
            int exitCode = process.waitFor();
            errors.join();
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exitCode);
            // On a nonzero exit, the last ten error-output lines become the fail stack trace; in
            // FFmpegKit that field holds only the trace of an exception thrown while running.
            if (!cancelled && exitCode != ReturnCode.SUCCESS) {
                synchronized (lastErrorLines) {
                    failStackTrace = "\n" + String.join("\n", lastErrorLines);
                }
            }
            state = SessionState.COMPLETED;
        } catch (IOException | InterruptedException e) {
            failStackTrace = "\n" + e;
            state = SessionState.FAILED;
        } finally {
            RUNNING.remove(sessionId);
        }
    }

    void cancel() {
        cancelled = true;
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }

    private void readProgress() {
        double time = 0;
        float fps = 0;
        double speed = 0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = readLine(reader)) != null; ) {
            int eq = line.indexOf('=');
            String key = eq < 0 ? line : line.substring(0, eq).trim();
            String value = eq < 0 ? "" : line.substring(eq + 1).trim();
            if (key.equals("out_time_us")) {
                time = number(value) / 1000;
            } else if (key.equals("fps")) {
                fps = (float) number(value);
            } else if (key.equals("speed")) {
                speed = number(value.replace("x", ""));
            } else if (key.equals("progress") && statisticsCallback != null) {
                statisticsCallback.apply(new Statistics(time, fps, speed));
            }
        }
    }

    private void readErrors() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8));
        for (String line; (line = readLine(reader)) != null; ) {
            synchronized (lastErrorLines) {
                lastErrorLines.addLast(line);
                if (lastErrorLines.size() > ERROR_LINES_KEPT) {
                    lastErrorLines.removeFirst();
                }
            }
            if (logCallback != null) {
                logCallback.apply(line);
            }
        }
    }

    /** The next line, or null at the end; a cancel closes the stream, which ends it too. */
    private static String readLine(BufferedReader reader) {
        try {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    private static double number(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public long getSessionId() {
        return sessionId;
    }

    public SessionState getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }
}
