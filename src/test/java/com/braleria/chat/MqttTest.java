/*
 * Tests Mqtt directly against the embedded broker, using fresh instances rather than the shared
 * one. It covers failover from the refusing first URI, the offline publish queue and its cap, and
 * resubscription after a restart. Listener callbacks land in two queues that the tests poll with
 * timeouts.
 */
package com.braleria.chat;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;

/** Mqtt's rules against the embedded broker; each fresh Mqtt starts on the refusing URI. */
public class MqttTest {
  /**
   * JUnit makes a new instance for each test, so the queues start empty. Status entries read
   * connected|broker|err.
   */
  private final BlockingQueue<String> status = Broker.queue(), msgs = Broker.queue();

  private Mqtt mqtt() {
    Mqtt m = new Mqtt();
    m.setListener(new Mqtt.Listener() {
      @Override public void onMessage(String topic, String payload, boolean retained) { msgs.add(payload); }
      @Override public void onStatus(boolean connected, String broker, String err) { status.add(connected + "|" + broker + "|" + err); }
    });
    return m;
  }

  @Test public void refusedFirstUriFailsOverToTheSecond() throws Exception {
    String uri = Broker.uri();
    mqtt().start("failover");
    String first = status.poll(10, SECONDS);
    // The refusal comes first, with a blank broker and some error text.
    assertTrue(first, first.startsWith("false||") && first.length() > "false||".length());
    assertEquals("true|" + uri + "|", status.poll(10, SECONDS));
  }

  @Test public void offlinePublishesWaitCappedAt200AndCallBackOnSend() throws Exception {
    BlockingQueue<String> got = Broker.queue(), done = Broker.queue();
    MqttClient peer = Broker.peer("t/queue", got);
    Mqtt m = mqtt();
    for (int i = 0; i <= 200; i++)
      m.publish("t/queue", String.valueOf(i), false, new Mqtt.PubCb() {
        @Override public void done(String err) { done.add(String.valueOf(err)); }
      });
    // Nothing calls back while offline.
    assertNull(done.poll(1, SECONDS));
    m.start("queue");
    // 201 queued: the oldest ("0") went, so the first to arrive is "1".
    assertEquals("1", got.poll(10, SECONDS));
    // The first callback carries no error, which String.valueOf renders as "null".
    assertEquals("null", done.poll(10, SECONDS));
    peer.disconnect();
  }

  @Test public void restartSubscribesTheRememberedTopicsAgain() throws Exception {
    Mqtt m = mqtt();
    m.subscribe("t/again");
    m.start("again");
    // Each start goes through the refusing URI again before it connects.
    assertTrue(status.poll(10, SECONDS).startsWith("false"));
    assertTrue(status.poll(10, SECONDS).startsWith("true"));
    m.stop();
    // Retained, so it reaches only a subscription made after the restart, whenever that lands.
    MqttClient peer = Broker.peer(null, null);
    peer.publish("t/again", "back".getBytes("UTF-8"), 1, true);
    m.start("again");
    assertEquals("back", msgs.poll(10, SECONDS));
    // Clears the retained message so later subscribers do not get it.
    peer.publish("t/again", new byte[0], 1, true);
    peer.disconnect();
  }
}
