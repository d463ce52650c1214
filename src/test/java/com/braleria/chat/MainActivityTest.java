/*
 * Drives MainActivity under Robolectric against the embedded broker: each test builds the
 * activity, takes the `Native` bridge from the WebView shadow, calls it as the page would, then
 * waits for the matching JS. JS reaches `seen` only through pump, which waitJs calls, and `read`
 * marks how far waitJs has matched, so each wait looks only at JS newer than the last match.
 */
package com.braleria.chat;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's features from MainActivity as Robolectric starts it. The page's JS can't run here, so
 * the tests call `Native` as the page does and read the JS that the WebView is given.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  ActivityController<MainActivity> app;
  MainActivity act;
  WebView web;
  MainActivity.Bridge bridge;
  private final List<String> seen = new ArrayList<String>();
  private int read = 0;

  @Before public void open() throws Exception {
    // Sets up the broker and the wasl.brokers setting before the activity, and so its Mqtt, is
    // created.
    Broker.uri();
    app = Robolectric.buildActivity(MainActivity.class).setup();
    act = app.get();
    web = (WebView) shadowOf(act).getContentView();
    bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Native");
  }

  /**
   * Destroying runs onDestroy, which stops the shared Mqtt, so each test starts it again.
   */
  @After public void close() { app.destroy(); }

  /** Runs the UI thread's queued tasks, adding each JS that the page is given to `seen`. */
  static void pump(WebView web, List<String> seen) {
    ShadowLooper ui = shadowOf(Looper.getMainLooper());
    do {
      // Runs one task at a time because the shadow keeps only the last evaluated JS, so reading it
      // after each task catches every evaluation.
      if (!ui.isIdle()) ui.runOneTask();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      // The != compares references, so the same string object read again after a task that gave no
      // JS is skipped, while an equal but new string is still added.
      if (js != null && (seen.isEmpty() || js != seen.get(seen.size() - 1))) seen.add(js);
    } while (!ui.isIdle());
  }

  /** Waits for JS containing `part` among what the page got since the last match. */
  String waitJs(String part) throws Exception {
    // Polls every 20 ms for up to 15 seconds, pumping before each look.
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      pump(web, seen);
      for (int i = read; i < seen.size(); i++)
        if (seen.get(i).contains(part)) { read = i + 1; return seen.get(i); }
    }
    throw new AssertionError("the page never got " + part + " but " + seen.subList(read, seen.size()));
  }

  void connect(String clientId) throws Exception {
    bridge.start(clientId);
    // JSONObject.quote here matches the activity's q, including its escaping of the slashes in the
    // URI.
    waitJs("__status(true," + JSONObject.quote(Broker.uri()));
  }

  @Test public void appOpensWithThePageAndConnects() throws Exception {
    assertEquals("Wasl", act.getTitle().toString());
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    connect("open");
    bridge.status();
    // The third argument must be blank, meaning connected with no error reported.
    waitJs("__status(true," + JSONObject.quote(Broker.uri()) + ",\"\")");
  }

  @Test public void joinedRoomReceivesMessagesIntact() throws Exception {
    bridge.start("join");
    bridge.subscribe("wasl/dar");
    String payload = "{\"id\":\"p1\",\"from\":\"هند\",\"text\":\"قال \\\"salam\\\" \\\\ \\n سلام\"}";
    MqttClient peer = Broker.peer(null, null);
    // Retained, so it arrives whenever the subscription lands.
    peer.publish("wasl/dar", payload.getBytes("UTF-8"), 1, true);
    // The topic's slash appears escaped because JSONObject.quote escapes it. The payload, with
    // Arabic text, quotes, a backslash and a newline, must come through unchanged.
    waitJs("__msg(\"wasl\\/dar\"," + JSONObject.quote(payload) + ",");
    // An empty retained payload clears the broker's retained message, so it cannot reach later
    // subscribers.
    peer.publish("wasl/dar", new byte[0], 1, true);
    peer.disconnect();
  }

  @Test public void sentMessageReachesTheOtherPhone() throws Exception {
    BlockingQueue<String> got = Broker.queue();
    MqttClient peer = Broker.peer("wasl/souk", got);
    connect("send");
    bridge.publish("wasl/souk", "{\"id\":\"s1\",\"from\":\"Ali\",\"text\":\"salam\"}", false, "s1");
    assertEquals("{\"id\":\"s1\",\"from\":\"Ali\",\"text\":\"salam\"}", got.poll(10, SECONDS));
    // The publish callback reports success by passing null as the error.
    waitJs("__pub(\"s1\",null)");
    peer.disconnect();
  }

  private void speak(int bytes) throws Exception {
    // Robolectric's MediaRecorder writes nothing; these bytes stand in for the microphone's.
    for (File f : act.getCacheDir().listFiles())
      if (f.getName().startsWith("wasl-note")) try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[bytes]); }
  }

  @Test public void voiceNoteRecordsAsksAndRefusesEmpty() throws Exception {
    shadowOf(act.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals("granted", bridge.recState());
    assertEquals("started", bridge.recStart());
    speak(1000);
    bridge.recStop();
    // Expects the Base64 of exactly the 1000 zero bytes that speak wrote, tagged audio/mp4.
    waitJs("__rec('ok','" + Base64.getEncoder().encodeToString(new byte[1000]) + "','audio/mp4',");

    assertEquals("started", bridge.recStart());
    speak(399);
    bridge.recStop();
    // A 399-byte note gets 'fail' where the 1000-byte one got 'ok'.
    waitJs("__rec('fail'");

    shadowOf(act.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    // Without the permission, recStart asks for it instead of recording.
    assertEquals("asking", bridge.recStart());
    assertEquals(Voice.REQ, shadowOf(act).getLastRequestedPermission().requestCode);
    // The denied result reaches Voice through the activity's onRequestPermissionsResult.
    act.onRequestPermissionsResult(Voice.REQ, new String[]{ Manifest.permission.RECORD_AUDIO },
        new int[]{ PackageManager.PERMISSION_DENIED });
    waitJs("__rec('denied'");
  }

  @Test public void notifiesOnlyWhenNotInTheForeground() {
    NotificationManager nm = act.getSystemService(NotificationManager.class);
    bridge.notify("هند", "salam");
    // setup leaves the activity resumed, so this notify is dropped.
    assertEquals(0, shadowOf(nm).size());
    app.pause();
    bridge.notify("هند", "salam");
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
    assertEquals(1, shadowOf(nm).size());
  }
}
