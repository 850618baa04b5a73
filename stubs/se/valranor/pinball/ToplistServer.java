package se.valranor.pinball;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the game's toplist web server, on this machine. It keeps the lists in memory, one
 * per category and list, best first and at most maxSize long, and answers as ScoreSubmitter
 * expects: /toplist with the list, /submit with the new entry's id. A submit whose signature
 * does not match gets HTTP 403.
 */
public class ToplistServer implements AutoCloseable {
  private static class Entry {
    int id;
    String name;
    long score;
  }

  private final HttpServer server;
  private final byte[] key;
  private final int maxSize;
  private final Map<String, List<Entry>> lists = new HashMap<String, List<Entry>>();
  private int nextId = 1;

  public ToplistServer(int port, String key, int maxSize) throws IOException {
    this.key = key.getBytes(StandardCharsets.UTF_8);
    this.maxSize = maxSize;
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/toplist", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        StringBuilder xml = new StringBuilder("<toplist size=\"" + ToplistServer.this.maxSize + "\">");
        for (Entry e : list(form)) {
          xml.append("<entry id=\"").append(e.id).append("\" name=\"").append(escape(e.name))
              .append("\" score=\"").append(e.score).append("\"/>");
        }
        reply(exchange, 200, xml.append("</toplist>").toString());
      }
    });
    server.createContext("/submit", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (!signatureMatches(form)) {
          reply(exchange, 403, "<refused/>");
          return;
        }
        int id = add(form.get("category"), form.get("list"), form.get("name"),
            Long.parseLong(form.get("score")));
        reply(exchange, 200, "<submitted id=\"" + id + "\"/>");
      }
    });
    server.start();
  }

  /** A server on the port of the app's toplist_server setting, with its toplist_key. */
  public static ToplistServer forApp(Context context, int maxSize) throws IOException {
    URI address = URI.create(setting(context, "toplist_server"));
    return new ToplistServer(address.getPort(), setting(context, "toplist_key"), maxSize);
  }

  /** One of the app's string settings, found by name as the app finds it. */
  public static String setting(Context context, String name) {
    return context.getString(context.getResources().getIdentifier(name, "string",
        context.getPackageName()));
  }

  /** Puts an entry on a list, as a signed submit does; gives its id. */
  public synchronized int add(String category, String list, String name, long score) {
    Entry entry = new Entry();
    entry.id = nextId++;
    entry.name = name;
    entry.score = score;
    List<Entry> entries = lists.computeIfAbsent(category + "/" + list, k -> new ArrayList<Entry>());
    int i = 0;
    while (i < entries.size() && entries.get(i).score >= score) {
      i++;
    }
    entries.add(i, entry);
    if (entries.size() > maxSize) {
      entries.remove(entries.size() - 1);
    }
    return entry.id;
  }

  private synchronized List<Entry> list(Map<String, String> form) {
    List<Entry> entries = lists.get(form.get("category") + "/" + form.get("list"));
    return entries == null ? new ArrayList<Entry>() : new ArrayList<Entry>(entries);
  }

  /** The signed text is the pairs in the order the app puts them, the name URL-encoded. */
  private boolean signatureMatches(Map<String, String> form) {
    try {
      String signed = "category=" + form.get("category") + "&list=" + form.get("list") + "&name="
          + URLEncoder.encode(form.get("name"), "utf-8").replace("+", "%20") + "&score="
          + form.get("score");
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key, "HmacSHA1"));
      StringBuilder hex = new StringBuilder();
      for (byte b : mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      String sig = form.get("sig");
      return sig != null && MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.UTF_8),
          sig.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      return false;
    }
  }

  private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> form = new HashMap<String, String>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), "utf-8"),
            URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
      }
    }
    return form;
  }

  private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
    byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public void close() {
    server.stop(0);
  }
}
