/*
 * Exposes FFmpegKit and FFprobeKit operations to a web-view module host. Each jsmethod_ entry
 * reads its arguments from a UZModuleContext and maps platform path schemes to real paths with
 * makeRealPath. It then deletes any file at the output path and runs ffmpeg in one of two ways:
 * asynchronously, streaming progress and a final event through the context, or synchronously,
 * returning a ModuleResult. Argument failures go out with status false, while every finished run,
 * including a failed or cancelled one, carries status true and an evenType of onCompleted,
 * onCancel or onError. The module keeps no state between calls, and cancellation is left to
 * FFmpegKit's own session tracking.
 */
package com.dorrobex.ffmpeg;

import android.text.TextUtils;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FFmpegModule extends UZModule {
    public FFmpegModule(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_executeCommand(final UZModuleContext moduleContext) {
        String cmd = moduleContext.optString("cmd");
        if (TextUtils.isEmpty(cmd)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "cmd is null");
            moduleContext.error(ret, err, true);
            return;
        }
        if (cmd.indexOf("widget://") > -1) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "不支持widget://路径");
            moduleContext.error(ret, err, true);
            return;
        }
        if (cmd.indexOf("fs://") > -1) {
            String fs_path = makeRealPath("fs://");
            cmd = cmd.replaceAll("fs://", fs_path);
        }
        if (cmd.indexOf("cache://") > -1) {
            String cache_path = makeRealPath("cache://");
            cmd = cmd.replaceAll("cache://", cache_path);
        }
        if (cmd.indexOf("box://") > -1) {
            String box_path = makeRealPath("box://");
            cmd = cmd.replaceAll("box://", box_path);
        }
        // The output is taken to be the last space-separated token. For "-i /x/in.mp4 -vn
        // /x/out.aac" that is /x/out.aac, which is resolved and deleted if present. The command
        // must therefore end with its output path as a single unquoted token without spaces.
        String[] cmdArr = cmd.split(" ");
        String outTarget = makeRealPath(cmdArr[cmdArr.length - 1]);
        cleanFile(outTarget);
        // executeAsync returns at once, and both callbacks run later off the calling thread while
        // holding moduleContext. The null third argument means no log callback, so ffmpeg log
        // lines are not forwarded.
        FFmpegKit.executeAsync(cmd, new FFmpegSessionCompleteCallback() {
            public void apply(FFmpegSession session) {
                // The return code is checked for success first and then for cancel. Anything else,
                // including a session that ended with an exception, falls to the onError branch.
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "onCompleted");
                    moduleContext.success(ret, true);
                } else if (ReturnCode.isCancel(session.getReturnCode())) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "onCancel");
                    moduleContext.success(ret, true);
                } else {
                    // errMsg joins the session state, the return code and any captured fail stack
                    // trace. status stays true here, so callers must read evenType to tell failure
                    // from success.
                    String errMsg = String.format("Command failed with state %s and rc %s.%s", FFmpegKitConfig.sessionStateToString(session.getState()), session.getReturnCode(), session.getFailStackTrace());
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "onError");
                    setJSONObject(ret, "errMsg", errMsg);
                    moduleContext.success(ret, true);
                }
            }
        }, null, new StatisticsCallback() {
            // Fires repeatedly while ffmpeg runs. time is the processed media time, fps the video
            // frame rate and speed the processing speed relative to real time. The false flag
            // marks these replies as non-final; the completion callback sends its reply with true.
            public void apply(Statistics s) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "onProgress");
                setJSONObject(ret, "time", s.getTime());
                setJSONObject(ret, "fps", s.getVideoFps());
                setJSONObject(ret, "speed", s.getSpeed());
                moduleContext.success(ret, false);
            }
        });
    }

    /**
     * Performs the same preparation as executeCommand, but FFmpegKit.execute blocks the calling
     * thread until ffmpeg finishes, and no progress replies are sent. Argument errors are returned
     * as a result with status false and msg in the same object, not through an error channel.
     */
    public ModuleResult jsmethod_executeCommandSync_sync(UZModuleContext moduleContext) {
        String cmd = moduleContext.optString("cmd");
        if (TextUtils.isEmpty(cmd)) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "cmd is null");
            return new ModuleResult(ret);
        }
        if (cmd.indexOf("widget://") > -1) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "不支持widget://路径");
            return new ModuleResult(ret);
        }
        if (cmd.indexOf("fs://") > -1) {
            String fs_path = makeRealPath("fs://");
            cmd = cmd.replaceAll("fs://", fs_path);
        }
        if (cmd.indexOf("cache://") > -1) {
            String cache_path = makeRealPath("cache://");
            cmd = cmd.replaceAll("cache://", cache_path);
        }
        if (cmd.indexOf("box://") > -1) {
            String box_path = makeRealPath("box://");
            cmd = cmd.replaceAll("box://", box_path);
        }
        String[] cmdArr = cmd.split(" ");
        String outTarget = makeRealPath(cmdArr[cmdArr.length - 1]);
        cleanFile(outTarget);
        // Blocks until the session ends. A stopCommand call without a sessionId cancels every
        // session, and that ends this one with the onCancel result.
        FFmpegSession session = FFmpegKit.execute(cmd);

        if (ReturnCode.isSuccess(session.getReturnCode())) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            setJSONObject(ret, "evenType", "onCompleted");
            return new ModuleResult(ret);
        } else if (ReturnCode.isCancel(session.getReturnCode())) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            setJSONObject(ret, "evenType", "onCancel");
            return new ModuleResult(ret);
        } else {
            String errMsg = String.format("Command failed with state %s and rc %s.%s", FFmpegKitConfig.sessionStateToString(session.getState()), session.getReturnCode(), session.getFailStackTrace());
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            setJSONObject(ret, "evenType", "onError");
            setJSONObject(ret, "errMsg", errMsg);
            return new ModuleResult(ret);
        }

    }

    /**
     * optLong defaults to -1 when sessionId is absent, so a missing or negative id cancels every
     * running FFmpegKit session, while a non-negative id cancels only that session. The reply is
     * always status true, whether or not anything was running or matched.
     */
    public void jsmethod_stopCommand(UZModuleContext moduleContext) {
        long sessionId = moduleContext.optLong("sessionId", -1);
        if (sessionId < 0) {
            FFmpegKit.cancel();
        } else {
            FFmpegKit.cancel(sessionId);
        }
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret);
    }

    /**
     * Joins two audio files end to end into targetPath. Both inputs must exist after path
     * resolution, and the target is deleted before the run.
     */
    public void jsmethod_audioMerge(final UZModuleContext moduleContext) {
        String onePath = moduleContext.optString("onePath");
        String twoPath = moduleContext.optString("twoPath");
        String targetPath = moduleContext.optString("targetPath");
        if (TextUtils.isEmpty(onePath) || TextUtils.isEmpty(twoPath) || TextUtils.isEmpty(targetPath)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "onePath、twoPath or targetPath is null");
            moduleContext.error(ret, err, true);
            return;
        }
        if (!checkFile(makeRealPath(onePath))) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "onePath is not find");
            moduleContext.error(ret, err, true);
            return;
        }
        if (!checkFile(makeRealPath(twoPath))) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "twoPath is not find");
            moduleContext.error(ret, err, true);
            return;
        }
        cleanFile(makeRealPath(targetPath));
        // Builds a command using ffmpeg's concat protocol with stream copy, for example -i
        // "concat:/a/1.mp3|/a/2.mp3" -acodec copy "/a/out.mp3". The inputs are appended without
        // re-encoding, so they should share a format and codec parameters. The quotes keep each
        // path a single argument even if it contains spaces.
        StringBuilder onecmd = new StringBuilder();
        onecmd.append("-i \"concat:");
        onecmd.append(makeRealPath(onePath));
        onecmd.append("|");
        onecmd.append(makeRealPath(twoPath));
        onecmd.append("\" ");
        onecmd.append("-acodec copy");
        onecmd.append(" \"");
        onecmd.append(makeRealPath(targetPath));
        onecmd.append("\"");
        FFmpegKit.executeAsync(onecmd.toString(), new FFmpegSessionCompleteCallback() {
            public void apply(FFmpegSession session) {
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "onCompleted");
                    moduleContext.success(ret, true);
                } else if (ReturnCode.isCancel(session.getReturnCode())) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "onCancel");
                    moduleContext.success(ret, true);
                } else {
                    String errMsg = String.format("Command failed with state %s and rc %s.%s", FFmpegKitConfig.sessionStateToString(session.getState()), session.getReturnCode(), session.getFailStackTrace());
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "onError");
                    setJSONObject(ret, "errMsg", errMsg);
                    moduleContext.success(ret, true);
                }
            }
        }, null, new StatisticsCallback() {
            public void apply(Statistics s) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "onProgress");
                setJSONObject(ret, "time", s.getTime());
                setJSONObject(ret, "fps", s.getVideoFps());
                setJSONObject(ret, "speed", s.getSpeed());
                moduleContext.success(ret, false);
            }
        });
    }

    /**
     * Combines videoPath and audioPath into targetPath. The video stream is copied unchanged and
     * the audio is encoded to AAC. -strict experimental lets ffmpeg use its AAC encoder in builds
     * that flag it as experimental. Validation and replies follow the same pattern as audioMerge.
     */
    public void jsmethod_videoMerge(final UZModuleContext moduleContext) {
        String videoPath = moduleContext.optString("videoPath");
        String audioPath = moduleContext.optString("audioPath");
        String targetPath = moduleContext.optString("targetPath");
        if (TextUtils.isEmpty(videoPath) || TextUtils.isEmpty(audioPath) || TextUtils.isEmpty(targetPath)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "videoPath、audioPath or targetPath is null");
            moduleContext.error(ret, err, true);
            return;
        }
        if (!checkFile(makeRealPath(videoPath))) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "videoPath is not find");
            moduleContext.error(ret, err, true);
            return;
        }
        if (!checkFile(makeRealPath(audioPath))) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "audioPath is not find");
            moduleContext.error(ret, err, true);
            return;
        }
        cleanFile(makeRealPath(targetPath));
        // The resulting command looks like -i "/v.mp4" -i "/a.mp3" -c:v copy -c:a aac -strict
        // experimental "/out.mp4".
        StringBuilder onecmd = new StringBuilder();
        onecmd.append("-i \"");
        onecmd.append(makeRealPath(videoPath));
        onecmd.append("\" ");
        onecmd.append("-i \"");
        onecmd.append(makeRealPath(audioPath));
        onecmd.append("\" ");
        onecmd.append("-c:v copy -c:a aac -strict experimental");
        onecmd.append(" \"");
        onecmd.append(makeRealPath(targetPath));
        onecmd.append("\"");

        FFmpegKit.executeAsync(onecmd.toString(), new FFmpegSessionCompleteCallback() {
            public void apply(FFmpegSession session) {
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "onCompleted");
                    moduleContext.success(ret, true);
                } else if (ReturnCode.isCancel(session.getReturnCode())) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "onCancel");
                    moduleContext.success(ret, true);
                } else {
                    String errMsg = String.format("Command failed with state %s and rc %s.%s", FFmpegKitConfig.sessionStateToString(session.getState()), session.getReturnCode(), session.getFailStackTrace());
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "onError");
                    setJSONObject(ret, "errMsg", errMsg);
                    moduleContext.success(ret, true);
                }
            }
        }, null, new StatisticsCallback() {
            public void apply(Statistics s) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                setJSONObject(ret, "evenType", "onProgress");
                setJSONObject(ret, "time", s.getTime());
                setJSONObject(ret, "fps", s.getVideoFps());
                setJSONObject(ret, "speed", s.getSpeed());
                moduleContext.success(ret, false);
            }
        });
    }

    /**
     * Probes the file with FFprobeKit on the calling thread, blocking until probing ends, and
     * replies once. tags and allProperties are JSON objects from the probe output, while bitrate,
     * duration, size and the other fields come back as the strings FFprobeKit reports.
     */
    public void jsmethod_getFileInfo(UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        if (TextUtils.isEmpty(path)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "path is null");
            moduleContext.error(ret, err, true);
            return;
        }
        if (!checkFile(makeRealPath(path))) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "path file not exists");
            moduleContext.error(ret, err, true);
            return;
        }
        MediaInformationSession session = FFprobeKit.getMediaInformation(makeRealPath(path));
        // A null MediaInformation means ffprobe could not read the file as media, even though the
        // file exists.
        if (session == null || session.getMediaInformation() == null) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "get info is error");
            moduleContext.error(ret, err, true);
            return;
        }
        MediaInformation information = session.getMediaInformation();
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        // A getter that returns null leaves its key out of the reply, because setJSONObject passes
        // null to JSONObject.put, which removes the mapping.
        setJSONObject(ret, "tags", information.getTags());
        setJSONObject(ret, "allProperties", information.getAllProperties());
        setJSONObject(ret, "bitrate", information.getBitrate());
        setJSONObject(ret, "duration", information.getDuration());
        setJSONObject(ret, "filename", information.getFilename());
        setJSONObject(ret, "format", information.getFormat());
        setJSONObject(ret, "longFormat", information.getLongFormat());
        setJSONObject(ret, "size", information.getSize());
        moduleContext.success(ret, true);
    }

    /**
     * Synchronous counterpart of getFileInfo that returns the same fields as a ModuleResult. On
     * failure, status false and msg share that single object.
     */
    public ModuleResult jsmethod_getFileInfoSync_sync(UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        if (TextUtils.isEmpty(path)) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "path is null");
            return new ModuleResult(ret);
        }
        if (!checkFile(makeRealPath(path))) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "path file not exists");
            return new ModuleResult(ret);
        }
        MediaInformationSession session = FFprobeKit.getMediaInformation(makeRealPath(path));
        if (session == null || session.getMediaInformation() == null) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(ret, "msg", "get info is error");
            return new ModuleResult(ret);
        }
        MediaInformation information = session.getMediaInformation();
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        setJSONObject(ret, "tags", information.getTags());
        setJSONObject(ret, "allProperties", information.getAllProperties());
        setJSONObject(ret, "bitrate", information.getBitrate());
        setJSONObject(ret, "duration", information.getDuration());
        setJSONObject(ret, "filename", information.getFilename());
        setJSONObject(ret, "format", information.getFormat());
        setJSONObject(ret, "longFormat", information.getLongFormat());
        setJSONObject(ret, "size", information.getSize());
        return new ModuleResult(ret);
    }


    /**
     * Returns true for any existing path, directories included. It confirms only that the path
     * exists, not that it is a media file.
     */
    private boolean checkFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Deletion is best effort: the result of delete is ignored, so a file that cannot be removed
     * stays and the caller proceeds anyway. A missing file is a no-op.
     */
    private void cleanFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Wraps JSONObject.put so call sites need no try/catch. An empty or null key is skipped
     * silently. A JSONException, which put throws for a non-finite number such as a NaN statistics
     * value, is printed and that key is left out.
     */
    private static void setJSONObject(JSONObject obj, String key, Object value) {
        if (!TextUtils.isEmpty(key)) {
            try {
                obj.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases nothing: sessions started by this module are not cancelled here and keep running.
     */
    protected void onClean() {

    }
}
