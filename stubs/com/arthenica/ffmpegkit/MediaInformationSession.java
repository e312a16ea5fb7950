// Replaces FFmpegKit (served by no registry reachable here): hands the work on to Debian's ffmpeg and ffprobe.
package com.arthenica.ffmpegkit;

public class MediaInformationSession {
    private final MediaInformation mediaInformation;

    MediaInformationSession(MediaInformation mediaInformation) {
        this.mediaInformation = mediaInformation;
    }

    public MediaInformation getMediaInformation() {
        return mediaInformation;
    }
}
