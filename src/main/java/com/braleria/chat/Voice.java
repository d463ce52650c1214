/*
 * Records voice notes from the microphone into a temporary .m4a file in the cache directory, then
 * hands the whole file to the web page as base64. `start` requests the permission when missing,
 * and `onPermissionResult` resumes recording once it is granted. `stop` finishes the recording,
 * reads and deletes the file, and calls `window.__rec` with the result. Only one recorder and file
 * are held at a time, and every failure path releases and deletes them.
 */
package com.braleria.chat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;

/**
 * Native microphone → 16 kHz mono AAC (.m4a) voice notes, base64'd back to
 * the web layer. The recording happens here and only the final file is
 * handed to JS.
 *
 * State is delivered via window.__rec(kind, b64, mime, ms, err).
 *   kind = "denied"|"started"|"error"|"ok"|"fail"
 */
public class Voice {
  /**
   * The activity supplies the permission calls, the cache directory and the UI thread.
   */
  private final MainActivity act;
  private final WebView web;
  private MediaRecorder rec;
  private File file;
  private long startedAt;

  static final int REQ = 9;

  Voice(MainActivity a, WebView w) { act = a; web = w; }

  boolean hasMic() {
    // Any exception counts as no permission.
    try { return act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED; } catch (Throwable e) { return false; }
  }

  void ask() {
    try { act.requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQ); }
    catch (Throwable e) {}
  }

  /** Returns "started" | "asking" | "error:<message>". */
  String start() {
    // With no permission, the method asks and returns "asking"; recording then begins in
    // `onPermissionResult` if the user grants it.
    if (!hasMic()) { ask(); return "asking"; }
    try {
      // Releases any previous recorder first so two recordings never overlap.
      stopQuiet();
      file = File.createTempFile("wasl-note", ".m4a", act.getCacheDir());
      rec = new MediaRecorder();
      // `MediaRecorder` needs this order: source, format, encoder, then output file, `prepare`,
      // `start`.
      rec.setAudioSource(MediaRecorder.AudioSource.MIC);
      rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      rec.setAudioChannels(1);
      rec.setAudioSamplingRate(16000);
      // 32 kbit/s is about 4,000 bytes per second, so a 10 s note comes to roughly 40 KB.
      rec.setAudioEncodingBitRate(32000);
      rec.setOutputFile(file.getAbsolutePath());
      rec.prepare();
      rec.start();
      startedAt = System.currentTimeMillis();
      return "started";
    } catch (Throwable e) {
      cleanup();
      return "error:" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
    }
  }

  void stop() {
    if (rec == null) { fail("ما كانش تسجيل خدام"); return; }
    // Duration is taken before stopping.
    long ms = System.currentTimeMillis() - startedAt;
    // `MediaRecorder.stop` throws when no valid data was captured, for example on a very short
    // press.
    try { rec.stop(); } catch (Throwable e) { cleanup(); fail("التسجيل ما تسجلش، جرب مرة أخرى"); return; }
    try { rec.release(); } catch (Throwable ig) {}
    rec = null;
    byte[] b = readAll();
    // under 400 bytes is treated as an empty recording
    if (b == null || b.length < 400) { fail("التسجيل خاوي، ما تصيفطش"); return; }
    // `NO_WRAP` keeps the base64 on one line so it fits inside the single-quoted JS string below.
    String b64 = Base64.encodeToString(b, Base64.NO_WRAP);
    try { if (file != null) file.delete(); } catch (Throwable ig) {}
    file = null;
    js("window.__rec&&window.__rec('ok','" + b64 + "','audio/mp4'," + ms + ",'')");
  }

  void cancel() {
    // Discards the recording without notifying the page.
    stopQuiet();
    try { if (file != null) file.delete(); } catch (Throwable ig) {}
    file = null;
  }

  void onPermissionResult(boolean granted) {
    if (!granted) { js("window.__rec&&window.__rec('denied','','',0,'الميكرو مسدود')"); return; }
    // Any result other than "started", including "asking" again, is reported as an error.
    if (start().equals("started")) js("window.__rec&&window.__rec('started','','',0,'')");
    else js("window.__rec&&window.__rec('error','','',0,'ما قدرتش نبدا التسجيل')");
  }

  String state() {
    if (hasMic()) return "granted";
    // The rationale result is ignored; both paths return "ask".
    try { act.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO); return "ask"; }
    catch (Throwable e) { return "ask"; }
  }

  private byte[] readAll() {
    try {
      if (file == null || !file.exists()) return null;
      int len = (int) file.length();
      if (len <= 0) return null;
      byte[] b = new byte[len];
      FileInputStream in = new FileInputStream(file);
      int off = 0;
      // The loop keeps reading because `read` may return fewer bytes than requested.
      while (off < len) {
        int n = in.read(b, off, len - off);
        if (n < 0) break;
        off += n;
      }
      in.close();
      // A short read returns null, which `stop` reports as an empty recording.
      return (off == len) ? b : null;
    } catch (Throwable e) { return null; }
  }

  private void stopQuiet() {
    if (rec != null) { try { rec.stop(); } catch (Throwable ig) {} try { rec.release(); } catch (Throwable ig) {} rec = null; }
  }
  private void cleanup() {
    stopQuiet();
    try { if (file != null) file.delete(); } catch (Throwable ig) {}
    file = null;
  }
  private void fail(String err) {
    cleanup();
    // Single quotes become spaces so the message cannot end the JS string literal.
    js("window.__rec&&window.__rec('fail','','',0,'" + err.replace("'", " ") + "')");
  }
  private void js(final String code) {
    // The script is posted to the UI thread to run in the `WebView`; any errors are swallowed.
    try { act.runOnUiThread(new Runnable() { @Override public void run() {
      try { web.evaluateJavascript(code, null); } catch (Throwable ig) {}
    }}); } catch (Throwable ig) {}
  }
}
