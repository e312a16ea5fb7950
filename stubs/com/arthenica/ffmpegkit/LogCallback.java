// Replaces FFmpegKit (served by no registry reachable here): hands the work on to Debian's ffmpeg and ffprobe.
package com.arthenica.ffmpegkit;

/** Takes each line that ffmpeg writes to its error output. */
public interface LogCallback {
    void apply(String line);
}
