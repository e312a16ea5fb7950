// Replaces FFmpegKit (served by no registry reachable here): hands the work on to Debian's ffmpeg and ffprobe.
package com.arthenica.ffmpegkit;

public class FFmpegKit {

    /** Runs the command on a thread of its own; statistics arrive while it runs, then complete. */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(FFmpegKitConfig.parseArguments(command), logCallback, statisticsCallback);
        new Thread(() -> {
            session.run();
            if (completeCallback != null) {
                completeCallback.apply(session);
            }
        }, "ffmpeg-" + session.getSessionId()).start();
        return session;
    }

    public static FFmpegSession execute(String command) {
        FFmpegSession session = new FFmpegSession(FFmpegKitConfig.parseArguments(command), null, null);
        session.run();
        return session;
    }

    /** Cancels every running session. */
    public static void cancel() {
        for (FFmpegSession session : FFmpegSession.RUNNING.values()) {
            session.cancel();
        }
    }

    public static void cancel(long sessionId) {
        FFmpegSession session = FFmpegSession.RUNNING.get(sessionId);
        if (session != null) {
            session.cancel();
        }
    }
}
