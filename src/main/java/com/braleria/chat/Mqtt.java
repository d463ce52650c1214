/*
 * Keeps one shared MQTT connection over the Paho async client, trying the broker URLs in turn
 * until one accepts. `start` connects with a given client id, and each connect failure closes the
 * client, moves to the next URL and retries after 2.5 s, but only until the first successful
 * connection; after that Paho's automatic reconnect takes over. Topics are remembered in `subs`
 * and subscribed again on every `connectComplete`. Publishes made while offline wait in a queue of
 * at most 200 and are sent on the next connect. Incoming payloads and connection changes reach the
 * single `Listener`.
 */
package com.braleria.chat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Native MQTT transport. MemoryPersistence keeps the client's
 * in-flight state in memory only.
 */
public class Mqtt {
  /**
   * `onMessage` gets the payload decoded as UTF-8, or a sentinel string when decoding throws.
   * `onStatus` gets the connected flag, the broker URI (empty when unknown) and error text (empty
   * on success).
   */
  public interface Listener {
    void onMessage(String topic, String payload, boolean retained);
    void onStatus(boolean connected, String broker, String err);
  }
  /**
   * `err` is null on success and the error message on failure; queued publishes call back only
   * once a flush actually sends them.
   */
  public interface PubCb { void done(String err); }

  private static Mqtt INSTANCE;
  /**
   * Builds the instance lazily; `synchronized` keeps two first callers from creating two
   * instances.
   */
  public static synchronized Mqtt get() {
    if (INSTANCE == null) INSTANCE = new Mqtt();
    return INSTANCE;
  }
  // Two public brokers, unless the system property `wasl.brokers` lists others, comma-separated
  // (runs and tests point it at a broker on this machine). We try the first; if connecting to it
  // fails we rotate to the next.
  private static final String[] URLS = System.getProperty("wasl.brokers",
    "ssl://broker.hivemq.com:8883," +
    "ssl://broker.emqx.io:8883").split(",");

  private Listener listener;
  // `volatile` because the connect listener compares it from a Paho thread.
  private volatile MqttAsyncClient client;
  private final Set<String> subs = new LinkedHashSet<String>();
  /**
   * Holds one entry per queued publish, kept index-aligned with `queueCbs`; when the queue is
   * trimmed or cleared, both lists change together.
   */
  private final List<String[]> queue = new ArrayList<String[]>();   // [t,p,retained 0/1]
  private final List<PubCb> queueCbs = new ArrayList<PubCb>();
  /**
   * These flags are `volatile` because Paho callbacks write them while other threads read them
   * through the getters.
   */
  private volatile boolean connected = false;
  private volatile boolean starting = false;
  private volatile String broker = "";
  private volatile String lastError = "";
  /**
   * Indexes `URLS` and is advanced modulo its length.
   */
  private int urlIdx = 0;
  private String clientId = "wasl_phone";
  /**
   * Once true, `failover` stops scheduling retries.
   */
  private boolean everConnected = false;

  public void setListener(Listener l) { listener = l; }
  public boolean isConnected() { return connected; }
  public String brokerUri() { return broker; }
  public String lastError() { return lastError; }

  /** Idempotent connect. Safe to call repeatedly. */
  public synchronized void start(String clientIdIn) {
    if (clientIdIn != null && clientIdIn.length() > 0) clientId = clientIdIn;
    // When already online, this only re-sends subscriptions, which picks up topics added since the
    // last connect.
    if (client != null && client.isConnected()) { subscribeAll(); return; }
    if (starting) return;
    starting = true;
    try {
      // `failover` and `stop` null the client, so the next attempt builds a new one against the
      // current `urlIdx`.
      if (client == null) newClient();
      MqttConnectOptions opts = new MqttConnectOptions();
      // With a clean session the broker drops old subscriptions, which is why `connectComplete`
      // subscribes again each time.
      opts.setCleanSession(true);
      opts.setAutomaticReconnect(true);
      opts.setConnectionTimeout(12);
      opts.setKeepAliveInterval(45);
      opts.setMaxInflight(30);
      opts.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
      // A result for a client that `stop` has since dropped is ignored, so it can't touch the next.
      final MqttAsyncClient c = client;
      client.connect(opts, null, new IMqttActionListener() {
        // The `connected` flag is set in `connectComplete` rather than here.
        @Override public void onSuccess(IMqttToken t) { if (c == client) starting = false; }
        @Override public void onFailure(IMqttToken t, Throwable e) {
          if (c != client) return;
          starting = false;
          lastError = e == null ? "connect failed" : String.valueOf(e.getMessage());
          connected = false;
          failover();
        }
      });
    } catch (Throwable e) {
      // This catches synchronous failures, such as client construction or `connect` throwing, and
      // handles them like an async failure.
      starting = false;
      lastError = String.valueOf(e.getMessage());
      failover();
    }
  }

  private synchronized void failover() {
    try { if (client != null) client.close(); } catch (Throwable ig) {}
    client = null;
    urlIdx = (urlIdx + 1) % URLS.length;
    if (listener != null) listener.onStatus(false, "", lastError);
    // keep trying in the background until a broker works. Never spin
    // again if already online — the paho autoReconnect covers transient
    // drops without multi-client.
    if (everConnected) return;
    // Captures the id so the delayed retry uses the id current at failure time.
    final String cid = clientId;
    // The retry re-enters `start`, which skips if already online or mid-connect; each failed
    // attempt schedules the next one, forming a chain.
    new Thread(new Runnable() { @Override public void run() {
      try { Thread.sleep(2500); } catch (InterruptedException ig) {}
      start(cid);
    }}).start();
  }

  private void newClient() throws Exception {
    client = new MqttAsyncClient(URLS[urlIdx], clientId, new MemoryPersistence());
    client.setCallback(new MqttCallbackExtended() {
      // This runs on the first connect and on every automatic reconnect. It restores subscriptions
      // and drains the queue before reporting the status.
      @Override public void connectComplete(boolean reconnect, String serverURI) {
        connected = true;
        everConnected = true;
        broker = serverURI == null ? "" : serverURI;
        lastError = "";
        subscribeAll();
        flushQueue();
        if (listener != null) listener.onStatus(true, broker, "");
      }
      @Override public void connectionLost(Throwable cause) {
        connected = false;
        // This only reports the loss; reconnecting is left to the automatic reconnect, and
        // `failover` is not called.
        if (listener != null)
          listener.onStatus(false, broker, cause == null ? "" : String.valueOf(cause.getMessage()));
      }
      @Override public void messageArrived(String topic, MqttMessage m) {
        if (listener == null) return;
        // Hand the upper layer a sentinel if the payload can't be decoded.
        String payload;
        try {
          payload = new String(m.getPayload(), "UTF-8");
        } catch (Throwable e) {
          payload = "__undecodable__";
        }
        listener.onMessage(topic, payload, m.isRetained());
      }
      @Override public void deliveryComplete(IMqttDeliveryToken token) {}
    });
  }

  public synchronized void subscribe(String topic) {
    if (topic == null || topic.length() == 0) return;
    // The topic is stored even when offline so `subscribeAll` applies it later; the set ignores
    // duplicates and keeps insertion order.
    subs.add(topic);
    if (client != null && client.isConnected()) {
      try { client.subscribe(topic, 1); } catch (Throwable e) { lastError = String.valueOf(e.getMessage()); }
    }
  }

  private synchronized void subscribeAll() {
    // This is a no-op offline, and each topic uses QoS 1. A failed subscribe records the error and
    // moves on to the next topic.
    if (client == null || !client.isConnected()) return;
    for (String t : subs) { try { client.subscribe(t, 1); } catch (Throwable e) { lastError = String.valueOf(e.getMessage()); } }
  }

  /** Publish. If offline, queue (cap 200) for flush on reconnect. */
  public synchronized void publish(String topic, String payload, boolean retained, final PubCb cb) {
    // `ok` stays false when offline or when building or sending throws, so the message falls
    // through to the queue.
    boolean ok = false;
    if (client != null && client.isConnected()) {
      try {
        MqttMessage m = new MqttMessage(payload.getBytes("UTF-8"));
        m.setQos(1);
        m.setRetained(retained);
        client.publish(topic, m, null, new IMqttActionListener() {
          @Override public void onSuccess(IMqttToken t) { if (cb != null) cb.done(null); }
          @Override public void onFailure(IMqttToken t, Throwable e) {
            lastError = String.valueOf(e == null ? "publish failed" : e.getMessage());
            if (cb != null) cb.done(lastError);
          }
        });
        ok = true;
      } catch (Throwable e) { lastError = String.valueOf(e.getMessage()); }
    }
    if (!ok) {
      queue.add(new String[]{ topic, payload, retained ? "1" : "0" });
      queueCbs.add(cb);
      // The 201st entry evicts the oldest, whose callback is dropped without ever being called.
      if (queue.size() > 200) { queue.remove(0); queueCbs.remove(0); }
      // no callback while queued
    }
  }

  private synchronized void flushQueue() {
    if (queue.isEmpty() || client == null || !client.isConnected()) return;
    // The code copies the queue and then clears it, because each `publish` below re-queues its
    // message if the connection drops mid-flush.
    List<String[]> q = new ArrayList<String[]>(queue);
    List<PubCb> qc = new ArrayList<PubCb>(queueCbs);
    queue.clear(); queueCbs.clear();
    for (int i = 0; i < q.size(); i++) {
      String[] m = q.get(i);
      // If the two lists ever differ in length, missing callbacks become null.
      PubCb cb = (i < qc.size()) ? qc.get(i) : null;
      publish(m[0], m[1], "1".equals(m[2]), cb);
    }
  }

  public synchronized void stop() {
    try {
      if (client != null) {
        // The client disconnects when connected or still connecting (`close` alone throws then and
        // would leave it connecting), and is always closed; errors are ignored.
        if (client.isConnected() || starting) client.disconnect();
        client.close();
      }
    } catch (Throwable e) { /* ignore */ }
    // `subs`, the queue and `everConnected` survive, so a later `start` restores subscriptions and
    // flushes pending messages.
    client = null; connected = false; starting = false;
  }
}
