/*
 * The app's start here (not one of the tests): MainActivity under Robolectric, its host on this
 * machine, against the embedded broker, or the brokers that -Dwasl.brokers names. It joins the
 * room -Dwasl.room (default "lobby") as the page's Join does, and prints the JS that the page is
 * given for -Dwasl.seconds (default 20), so that another MQTT client can talk to it meanwhile.
 */
package com.braleria.chat;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test public void run() throws Exception {
    System.out.println("broker " + Broker.uri());
    MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) shadowOf(act).getContentView();
    System.out.println(act.getTitle() + " shows " + shadowOf(web).getLastLoadedUrl());
    MainActivity.Bridge page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Native");
    page.start("start_" + Long.toString(System.nanoTime(), 36));
    page.subscribe("wasl/" + System.getProperty("wasl.room", "lobby"));
    List<String> got = new ArrayList<String>();
    for (long end = System.currentTimeMillis() + 1000 * Long.getLong("wasl.seconds", 20); System.currentTimeMillis() < end; Thread.sleep(50)) {
      int from = got.size();
      MainActivityTest.pump(web, got);
      for (String js : got.subList(from, got.size())) System.out.println("page <- " + js);
    }
  }
}
