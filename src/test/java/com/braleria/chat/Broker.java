/*
 * Test helper: the embedded Moquette broker on 127.0.0.1 that stands in for the public brokers,
 * started once per JVM and handed to Mqtt through the `wasl.brokers` setting, and a second Paho
 * client standing for the other phone.
 */
package com.braleria.chat;

import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

final class Broker {
  /** The URI of the working broker. A setting given on the command line is used as it is. */
  static synchronized String uri() throws Exception {
    String list = System.getProperty("wasl.brokers");
    if (list == null) {
      int dead = freePort(), port = freePort();
      Properties p = new Properties();
      p.setProperty("host", "127.0.0.1");
      p.setProperty("port", String.valueOf(port));
      p.setProperty("allow_anonymous", "true");
      p.setProperty("persistence_enabled", "false");
      new Server().startServer(new MemoryConfig(p));
      // A first URI that refuses, so each new Mqtt goes through its failover to the broker.
      list = "tcp://127.0.0.1:" + dead + ",tcp://127.0.0.1:" + port;
      System.setProperty("wasl.brokers", list);
    }
    String[] uris = list.split(",");
    return uris[uris.length - 1];
  }

  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  /** The other phone: its received payloads land in `got`. */
  static MqttClient peer(String topic, final BlockingQueue<String> got) throws Exception {
    MqttClient c = new MqttClient(uri(), "peer" + System.nanoTime(), new MemoryPersistence());
    c.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
      @Override public void connectionLost(Throwable e) {}
      @Override public void messageArrived(String t, MqttMessage m) { got.add(new String(m.getPayload(), java.nio.charset.StandardCharsets.UTF_8)); }
      @Override public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken t) {}
    });
    c.connect();
    if (topic != null) c.subscribe(topic, 1);
    return c;
  }

  static BlockingQueue<String> queue() { return new LinkedBlockingQueue<String>(); }
}
