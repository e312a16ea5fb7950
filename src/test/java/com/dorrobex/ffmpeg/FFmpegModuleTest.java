/*
 * Drives FFmpegModule through ModuleHost with the same text lines the host reads from input,
 * making test audio and video with ffmpeg's lavfi sources so no media files are needed. Each test
 * gets a fresh host with module.json's modules built, and reads answers either from call itself or
 * through Loopback's last and await.
 */
package com.dorrobex.ffmpeg;

import static host.Loopback.await;
import static host.Loopback.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.ModuleHost;
import host.ModuleHost.Answer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FFmpegModuleTest {
    private ModuleHost host;

    @Before
    public void start() throws Exception {
        host = new ModuleHost();
        // call then returns on the final answer or after 20 s with no answer at all, so slow
        // encodes are not cut off.
        host.quietMillis = 20000;
        host.start();
    }

    /**
     * Duration comes back as a string in seconds and is parsed here for numeric comparison.
     */
    private double duration(String path) throws Exception {
        return Double.parseDouble(last(host, "FFmpegModule getFileInfoSync {\"path\":\"" + path + "\"}").getString("duration"));
    }

    @Test
    public void executeCommandReportsProgressThenCompletes() throws Exception {
        // The single-quoted 'title=Two words' checks that a quoted value with a space stays one
        // argument, as the later tag read confirms.
        List<Answer> answers = host.call("FFmpegModule executeCommand {\"cmd\":\"-f lavfi -i sine=d=2 -metadata 'title=Two words' fs://tone.mp3\"}");
        // The answer before the final one must be progress with time in milliseconds, within 50 of
        // the tone's 2000.
        JSONObject progress = answers.get(answers.size() - 2).ret;
        assertEquals("onProgress", progress.getString("evenType"));
        assertEquals(2000, progress.getDouble("time"), 50);
        Answer done = answers.get(answers.size() - 1);
        assertTrue(done.last);
        assertEquals("onCompleted", done.ret.getString("evenType"));
        JSONObject info = last(host, "FFmpegModule getFileInfoSync {\"path\":\"fs://tone.mp3\"}");
        assertEquals("Two words", info.getJSONObject("tags").getString("title"));
        assertEquals("mp3", info.getString("format"));
    }

    @Test
    public void executeCommandSyncAnswersCompletedOrError() throws Exception {
        assertEquals("onCompleted", last(host, "FFmpegModule executeCommandSync {\"cmd\":\"-f lavfi -i sine=d=1 cache://a.wav\"}").getString("evenType"));
        assertEquals(1.0, duration("cache://a.wav"), 0.05);
        JSONObject failed = last(host, "FFmpegModule executeCommandSync {\"cmd\":\"-i box://missing.wav box://out.mp3\"}");
        assertEquals("onError", failed.getString("evenType"));
        // A missing input still completes with return code 1, and ffmpeg's own error text is part
        // of errMsg.
        assertTrue(failed.getString("errMsg"), failed.getString("errMsg").contains("state COMPLETED and rc 1."));
        assertTrue(failed.getString("errMsg").contains("No such file or directory"));
    }

    @Test
    public void stopCommandCancelsTheRunningCommand() throws Exception {
        // A short quiet time lets executeCommand return while the 30-second tone, throttled to
        // real time by -re, is still encoding.
        host.quietMillis = 200;
        host.call("FFmpegModule executeCommand {\"cmd\":\"-re -f lavfi -i sine=d=30 fs://long.mp3\"}");
        assertEquals(true, last(host, "FFmpegModule stopCommand {}").getBoolean("status"));
        // The running command's final answer, not stopCommand's, must carry onCancel.
        Answer cancel = await(host, a -> a.method.equals("executeCommand") && a.last);
        assertEquals("onCancel", cancel.ret.getString("evenType"));
    }

    @Test
    public void audioMergeJoinsBothFiles() throws Exception {
        host.call("FFmpegModule executeCommandSync {\"cmd\":\"-f lavfi -i sine=d=1 fs://one.mp3\"}");
        // Paths with spaces are single-quoted inside cmd, while the JSON fields of the merge and
        // info calls take them unquoted.
        host.call("FFmpegModule executeCommandSync {\"cmd\":\"-f lavfi -i sine=d=2 'fs://two tones.mp3'\"}");
        JSONObject done = last(host, "FFmpegModule audioMerge {\"onePath\":\"fs://one.mp3\",\"twoPath\":\"fs://two tones.mp3\",\"targetPath\":\"fs://both tones.mp3\"}");
        assertEquals("onCompleted", done.getString("evenType"));
        // The merged length must equal the sum of the parts, 1 s + 2 s = 3 s, within 0.1 s.
        assertEquals(duration("fs://one.mp3") + duration("fs://two tones.mp3"), duration("fs://both tones.mp3"), 0.1);
    }

    @Test
    public void videoMergeMuxesVideoAndAudio() throws Exception {
        host.call("FFmpegModule executeCommandSync {\"cmd\":\"-f lavfi -i testsrc=d=2:s=64x48 -c:v mpeg4 'fs://my v.mp4'\"}");
        host.call("FFmpegModule executeCommandSync {\"cmd\":\"-f lavfi -i sine=d=2 fs://a.mp3\"}");
        JSONObject done = last(host, "FFmpegModule videoMerge {\"videoPath\":\"fs://my v.mp4\",\"audioPath\":\"fs://a.mp3\",\"targetPath\":\"fs://my va.mp4\"}");
        assertEquals("onCompleted", done.getString("evenType"));
        JSONObject info = last(host, "FFmpegModule getFileInfo {\"path\":\"fs://my va.mp4\"}");
        // Two streams: video from the mpeg4 clip and audio from the mp3.
        assertEquals(2, info.getJSONObject("allProperties").getJSONArray("streams").length());
        assertEquals(2.0, Double.parseDouble(info.getString("duration")), 0.1);
    }

    @Test
    public void refusesWhatItCannotRun() throws Exception {
        assertEquals("cmd is null", last(host, "FFmpegModule executeCommand {}").getString("msg"));
        assertEquals("不支持widget://路径", last(host, "FFmpegModule executeCommandSync {\"cmd\":\"-i widget://a.mp3 fs://b.mp3\"}").getString("msg"));
        assertEquals("twoPath is not find", last(host, "FFmpegModule audioMerge {\"onePath\":\"fs://\",\"twoPath\":\"fs://no.mp3\",\"targetPath\":\"fs://c.mp3\"}").getString("msg"));
        assertEquals("videoPath、audioPath or targetPath is null", last(host, "FFmpegModule videoMerge {\"videoPath\":\"fs://v.mp4\"}").getString("msg"));
        assertEquals("path is null", last(host, "FFmpegModule getFileInfo {}").getString("msg"));
        assertEquals("path file not exists", last(host, "FFmpegModule getFileInfoSync {\"path\":\"fs://no.mp4\"}").getString("msg"));
        assertEquals("get info is error", last(host, "FFmpegModule getFileInfo {\"path\":\"fs://\"}").getString("msg"));
    }
}
