// Replaces FFmpegKit (served by no registry reachable here): hands the work on to Debian's ffmpeg and ffprobe.
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class FFprobeKit {

    /** Reads ffprobe's JSON of the file; the session holds no information when ffprobe can't read it. */
    public static MediaInformationSession getMediaInformation(String path) {
        MediaInformation information = null;
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-print_format", "json",
                    "-show_format", "-show_streams", path)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() == 0) {
                JSONObject properties = new JSONObject(output);
                if (properties.has("format")) {
                    information = new MediaInformation(properties);
                }
            }
        } catch (IOException | InterruptedException | JSONException e) {
            information = null;
        }
        return new MediaInformationSession(information);
    }
}
