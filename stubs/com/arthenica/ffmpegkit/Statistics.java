// Replaces FFmpegKit (served by no registry reachable here): hands the work on to Debian's ffmpeg and ffprobe.
package com.arthenica.ffmpegkit;

/** One block of ffmpeg's progress output: the time reached in milliseconds, the video fps and the speed. */
public class Statistics {
    private final double time;
    private final float videoFps;
    private final double speed;

    Statistics(double time, float videoFps, double speed) {
        this.time = time;
        this.videoFps = videoFps;
        this.speed = speed;
    }

    public double getTime() {
        return time;
    }

    public float getVideoFps() {
        return videoFps;
    }

    public double getSpeed() {
        return speed;
    }
}
