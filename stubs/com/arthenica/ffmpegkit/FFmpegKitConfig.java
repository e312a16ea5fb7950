// Replaces FFmpegKit (served by no registry reachable here): hands the work on to Debian's ffmpeg and ffprobe.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

public class FFmpegKitConfig {

    public static String sessionStateToString(SessionState state) {
        return String.valueOf(state);
    }

    /** Splits a command into arguments as a shell splits words: quoted parts stay together, quotes go. */
    static List<String> parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = null;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                current = current == null ? new StringBuilder() : current;
            } else if (Character.isWhitespace(c)) {
                if (current != null) {
                    arguments.add(current.toString());
                    current = null;
                }
            } else {
                current = current == null ? new StringBuilder() : current;
                current.append(c);
            }
        }
        if (current != null) {
            arguments.add(current.toString());
        }
        return arguments;
    }
}
