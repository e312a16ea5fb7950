// Replaces FFmpegKit (served by no registry reachable here): hands the work on to Debian's ffmpeg and ffprobe.
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

/** ffprobe's view of a file: its format section, and all that ffprobe printed. */
public class MediaInformation {
    private final JSONObject allProperties;
    private final JSONObject format;

    MediaInformation(JSONObject allProperties) {
        this.allProperties = allProperties;
        this.format = allProperties.optJSONObject("format");
    }

    private String formatValue(String key) {
        return format.has(key) ? format.optString(key) : null;
    }

    public JSONObject getTags() {
        return format.optJSONObject("tags");
    }

    public JSONObject getAllProperties() {
        return allProperties;
    }

    public String getBitrate() {
        return formatValue("bit_rate");
    }

    public String getDuration() {
        return formatValue("duration");
    }

    public String getFilename() {
        return formatValue("filename");
    }

    public String getFormat() {
        return formatValue("format_name");
    }

    public String getLongFormat() {
        return formatValue("format_long_name");
    }

    public String getSize() {
        return formatValue("size");
    }
}
