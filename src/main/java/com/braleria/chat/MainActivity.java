/*
 * The app's one screen: a WebView holding the chat page from the assets, joined to the native
 * MQTT transport and voice notes through the JavaScript object `Native`. Everything the page
 * learns comes back as calls to its window.__msg, __status, __pub and (from Voice) __rec.
 */
package com.braleria.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class MainActivity extends Activity {
  private WebView web;
  private Voice voice;
  // Notifications are only for messages that arrive while the page is out of sight.
  private volatile boolean resumed = false;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new Bridge(), "Native");
    setContentView(web);
    voice = new Voice(this, web);
    Mqtt.get().setListener(new Mqtt.Listener() {
      @Override public void onMessage(String topic, String payload, boolean retained) {
        js("window.__msg&&window.__msg(" + q(topic) + "," + q(payload) + "," + retained + ")");
      }
      @Override public void onStatus(boolean connected, String broker, String err) { status(connected, broker, err); }
    });
    web.loadUrl("file:///android_asset/index.html");
  }

  @Override protected void onResume() { super.onResume(); resumed = true; }
  @Override protected void onPause() { resumed = false; super.onPause(); }

  @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
    if (req == Voice.REQ) voice.onPermissionResult(res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED);
  }

  @Override protected void onDestroy() {
    voice.cancel();
    Mqtt.get().stop();
    super.onDestroy();
  }

  // JSONObject.quote gives a JS string literal that survives quotes, backslashes, newlines and
  // any script.
  private static String q(String s) { return JSONObject.quote(s == null ? "" : s); }

  private void status(boolean connected, String broker, String err) {
    js("window.__status&&window.__status(" + connected + "," + q(broker) + "," + q(err) + ")");
  }

  // Callers run on Paho's and the bridge's threads; the WebView wants the UI thread.
  private void js(final String code) {
    runOnUiThread(new Runnable() { @Override public void run() { web.evaluateJavascript(code, null); } });
  }

  /** What the page calls as `Native.*`; the WebView runs these on its own background thread. */
  class Bridge {
    @JavascriptInterface public void start(String clientId) { Mqtt.get().start(clientId); }
    @JavascriptInterface public void subscribe(String topic) { Mqtt.get().subscribe(topic); }
    @JavascriptInterface public void publish(String topic, String payload, boolean retained, final String id) {
      Mqtt.get().publish(topic, payload, retained, new Mqtt.PubCb() {
        @Override public void done(String err) {
          js("window.__pub&&window.__pub(" + q(id) + "," + (err == null ? "null" : q(err)) + ")");
        }
      });
    }
    // For a page that loads after the connect, which has missed its onStatus.
    @JavascriptInterface public void status() {
      Mqtt m = Mqtt.get();
      MainActivity.this.status(m.isConnected(), m.brokerUri(), m.lastError());
    }
    @JavascriptInterface public String recStart() { return voice.start(); }
    @JavascriptInterface public void recStop() { voice.stop(); }
    @JavascriptInterface public void recCancel() { voice.cancel(); }
    @JavascriptInterface public String recState() { return voice.state(); }

    @JavascriptInterface public void notify(String title, String text) {
      if (resumed) return;
      NotificationManager nm = getSystemService(NotificationManager.class);
      nm.createNotificationChannel(new NotificationChannel("msgs", getString(R.string.app_name),
          NotificationManager.IMPORTANCE_DEFAULT));
      // CLEAR_TOP with SINGLE_TOP brings back the running screen instead of stacking a second one.
      Intent open = new Intent(MainActivity.this, MainActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      Notification n = new Notification.Builder(MainActivity.this, "msgs")
          .setSmallIcon(R.drawable.ic_notify)
          .setContentTitle(title)
          .setContentText(text)
          .setAutoCancel(true)
          .setContentIntent(PendingIntent.getActivity(MainActivity.this, 0, open,
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
          .build();
      // One notification per sender, replaced by their latest message.
      nm.notify(String.valueOf(title).hashCode(), n);
    }
  }
}
