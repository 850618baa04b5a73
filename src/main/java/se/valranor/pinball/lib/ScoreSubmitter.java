/*
 * Talks to the toplist server through Backend. Each request builds a Message, picks a script by
 * name under the configured server address and hands Backend a handler. process sees the name and
 * attributes of each element, finish returns what was gathered, and error or exception return an
 * empty result whose default value marks the failure. submit also signs its message with an
 * HMAC-SHA1 key read from the resources.
 */
package se.valranor.pinball.lib;

import android.content.Context;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;

import se.valranor.net.Backend;

/**
 * Fetches a game's online toplist and submits scores to it. The server's address and the key
 * that signs a submit are the string resources toplist_server and toplist_key.
 *
 * A toplist request posts category and list and is answered with
 * {@code <toplist size="MAX"><entry id="ID" name="NAME" score="SCORE"/>...</toplist>}, best first.
 * A submit posts category, list, name, score and their signature, and is answered with
 * {@code <submitted id="ID"/>}.
 */
public class ScoreSubmitter {
  public static class ToplistEntry {
    public int identifier;
    public String name;
    public long score;
  }

  /** maxSize is the most entries the list holds, or -1 when the request failed or was refused. */
  public static class Toplist {
    public ArrayList<ToplistEntry> entries = new ArrayList<ToplistEntry>();
    public int maxSize = -1;
  }

  /** identifier is the new entry's, or null when the submit failed or was refused. */
  public static class SubmitResult {
    public Integer identifier;
  }

  private String category;
  private String toplistName;

  public ScoreSubmitter(String category, String toplistName) {
    this.category = category;
    this.toplistName = toplistName;
  }

  public Toplist toplist(Context context) {
    Backend.Message msg = new Backend.Message().put("category", category).put("list", toplistName);
    return Backend.runXML(address(context, "toplist"), msg, new Backend.Handler<Toplist>() {
      // A fresh handler is made for each call, so this list is never shared between requests.
      private Toplist toplist = new Toplist();

      public void begin() {
      }

      public void process(String localName, Attributes attributes) {
        if (localName.equals("toplist")) {
          toplist.maxSize = Integer.parseInt(attributes.getValue("size"));
        } else if (localName.equals("entry")) {
          ToplistEntry entry = new ToplistEntry();
          entry.identifier = Integer.parseInt(attributes.getValue("id"));
          entry.name = attributes.getValue("name");
          entry.score = Long.parseLong(attributes.getValue("score"));
          // Entries are kept in the order the server sent them, best first.
          toplist.entries.add(entry);
        }
      }

      public Toplist finish() {
        return toplist;
      }

      public Toplist error(HttpResponse resp) {
        // A new Toplist keeps maxSize at -1, which marks the failure. Any entries parsed before
        // the failure are dropped.
        return new Toplist();
      }

      public Toplist exception(Exception exc) {
        return new Toplist();
      }
    });
  }

  public SubmitResult submit(Context context, String name, String score) {
    Backend.Message msg = new Backend.Message().put("category", category).put("list", toplistName)
        .putEncoded("name", name).put("score", score);
    // The key is the UTF-8 bytes of the toplist_key string. Signing comes after the last put.
    msg.sign(new SecretKeySpec(setting(context, "toplist_key").getBytes(StandardCharsets.UTF_8),
        "HmacSHA1"));
    return Backend.runXML(address(context, "submit"), msg, new Backend.Handler<SubmitResult>() {
      private SubmitResult result = new SubmitResult();

      public void begin() {
      }

      public void process(String localName, Attributes attributes) {
        if (localName.equals("submitted")) {
          // Only the submitted element is read. Any other answer leaves identifier null.
          result.identifier = Integer.valueOf(attributes.getValue("id"));
        }
      }

      public SubmitResult finish() {
        return result;
      }

      public SubmitResult error(HttpResponse resp) {
        return new SubmitResult();
      }

      public SubmitResult exception(Exception exc) {
        return new SubmitResult();
      }
    });
  }

  private static URI address(Context context, String script) {
    // The script name is appended as plain text, so toplist_server must end where a script name
    // can follow, for instance with a slash.
    return URI.create(setting(context, "toplist_server") + script);
  }

  /** The ids of these strings are not in R, so they are found by name. */
  private static String setting(Context context, String name) {
    // getIdentifier gives 0 when no such string exists, and getString then throws
    // Resources.NotFoundException.
    return context.getString(context.getResources().getIdentifier(name, "string",
        context.getPackageName()));
  }
}
