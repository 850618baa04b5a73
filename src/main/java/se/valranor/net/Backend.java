/*
 * Sends form-encoded POST requests and streams the XML reply to a caller-supplied handler. A
 * Message collects key/value pairs and, in parallel, a text of key=value entries joined by '&'.
 * sign() turns that text into an HMAC-SHA1 hex digest and adds it as a "sig" pair. The expected
 * order is: put the values, then sign(), then pass the Message to runXML(). runXML() posts the
 * pairs and feeds every start element of a 200 reply to the Handler, turning each other outcome
 * into the handler's error or exception result.
 */
package se.valranor.net;

import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Backend
{
    /**
     * @param data to be HMAC:ed
     * @param key is the key to sign with.
     * @returns an HMAC-SHA1 signature of the supplied data. 
     *          Note: returns null on failure.
     * @throws InvalidKeyException 
     */
    public static byte[] sign(Key key, byte[] data) throws InvalidKeyException
    {
        byte[] rawHmac = null;
        try
        {
            Mac mac = Mac.getInstance("HMAC-SHA1");
            mac.init(key);
            rawHmac = mac.doFinal(data);
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        return rawHmac;
    }
    
    /**
     * runXML() calls begin(), then process() once per start element in document order, then
     * finish(). It calls error() instead for a non-200 status, or exception() when anything
     * throws, even after begin() has run.
     */
    public static interface Handler<T>
    {
        void begin();
        void process(String localName, Attributes attributes);
        T finish();
        T error(HttpResponse resp);
        T exception(Exception exc);
    }
    
    public static interface PairBuilder
    {
        PairBuilder put(String key, String value);
    }
    
    public static class Message
    {
        /**
         * Holds the raw values actually posted. The form entity does its own URL encoding,
         * separately from the signed text.
         */
        private List<NameValuePair> data = new ArrayList<NameValuePair>();
        private StringBuffer dataToSign;
        
        /**
         * The first pair starts the signed text and each later pair adds '&' before itself, so
         * put("a","1").put("b","2") signs "a=1&b=2".
         */
        private void put_internal(String key, String sig_value, String raw_value)
        {
            if (dataToSign == null)
                dataToSign = new StringBuffer();
            else
                dataToSign.append('&');
            
            dataToSign.append(key)
                .append('=')
                .append(sig_value);
            data.add(new BasicNameValuePair(key, raw_value));
        }
        
        public Message putSingleValue(String key, String value)
        {
            // Replaces any signed text gathered so far with the bare value, without its key. A
            // later put() then appends "&key=value" to it.
            dataToSign = new StringBuffer(value);
            data.add(new BasicNameValuePair(key, value));
            return this;
        }
        
        public Message put(String key, String value)
        {
            put_internal(key, value, value);
            return this;
        }

        /**
         * The signed text uses the UTF-8 URL-encoded value with '+' rewritten as "%20", while the
         * posted pair keeps the raw value. For example, "x y" is signed as "x%20y" but sent as "x
         * y". If encoding throws, the pair is added to neither.
         */
        public Message putEncoded(String key, String value) 
        {
            try
            {
                String enc = URLEncoder.encode(value, "utf-8");
                enc = enc.replace("+", "%20");
                put_internal(key, enc, value);
            }
            catch (UnsupportedEncodingException exc)
            {
                Log.e("nena", "Backend.Message.setEncoded failed.");
            }
            return this;
        }
        
        public void sign(Key key)
        {
            try
            {
                // Only pairs added before this call are covered by the signature. The signed text
                // is not reset, so a second sign() adds another "sig" pair.
                byte[] raw = Backend.sign(key, dataToSign.toString().getBytes("utf-8"));
                StringBuffer sb = new StringBuffer();
                // Each byte becomes two lowercase hex digits, so a 20-byte HMAC-SHA1 result gives
                // a 40-character value. Locale.US keeps the digits ASCII.
                for (int i = 0; i < raw.length; i++)
                    sb.append(String.format(Locale.US, "%02x", raw[i]));
                
                data.add(new BasicNameValuePair("sig", sb.toString()));
            }
            catch (InvalidKeyException exc)
                { Log.e("nena", "Backend.Message.setEncoded sign."); }
            catch (UnsupportedEncodingException exc)
                { Log.e("nena", "Backend.Message.setEncoded sign."); }
        }
        
        public UrlEncodedFormEntity getAsEntity()
        {
            try
            {
                return new UrlEncodedFormEntity(data, "utf-8");
            }
            catch (UnsupportedEncodingException exc)
            {
                Log.e("nena", "Backend.Message.getAsEntity failed.");
                return null;
            }
        }
        
        public String toString()
        {
            // Writes one "name: value" line per posted pair, in insertion order and including any
            // "sig" pair.
            StringBuffer sb = new StringBuffer();
            for (NameValuePair p : data)
            {
                sb.append(p.getName())
                    .append(": ")
                    .append(p.getValue())
                    .append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * @param address The web address of the server-script to query.
     * @param data Script-specific key-value-pairs
     * @param handler Receives the parsed XML elements or the failure.
     * @return The handler's result: finish() on 200 (OK), error() on other
     *         HTTP statuses, exception() on exceptions.
     */
    static public <T> T runXML(URI address, Message data, Handler<T> handler)
    {
        T ret;

        HttpParams params = new BasicHttpParams();
        
        // A new client is built on every call, with default parameters, so no connection state is
        // shared between requests.
        DefaultHttpClient http = new DefaultHttpClient(params);
        HttpPost post = new HttpPost(address);

        try
        {
            post.setEntity(data.getAsEntity());
            // Execute HTTP
            HttpResponse resp = http.execute(post);
            // Only status 200 counts as success, so other 2xx codes go to handler.error().
            boolean ok = resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
            
            if (ok)
            {
                InputStream is = resp.getEntity().getContent();

                // Create a SAX (horrible XML) reader
                // Namespace-aware, so startElement receives the element's local name
                SAXParserFactory     spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser            sp = spf.newSAXParser();
                XMLReader            xr = sp.getXMLReader();
                // Never resolve external entities from the response
                xr.setEntityResolver(new EntityResolver()
                {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId)
                    {
                        return new InputSource(new StringReader(""));
                    }
                });
                
                // begin() runs only for a 200 reply, just before parsing starts.
                handler.begin();
                
                // Hook SAX reader to parser
                xr.setContentHandler(new DefaultHandler()
                {
                    @Override
                    public void startElement(String uri, String localName, String name,
                                             Attributes attributes) throws SAXException
                    {
                        // Only start elements reach the handler; text content and end tags are
                        // dropped. Because the factory is namespace-aware, localName has any
                        // prefix removed.
                        handler.process(localName, attributes);
                    }
                });
                // Parse the XML
                xr.parse(new InputSource(is));
                // finish() runs only after the whole document parsed without error, and its value
                // becomes the return value.
                ret = handler.finish();
            }
            else
            {
                Log.e("nena", "Backend: HTTP Failed: " + resp.getStatusLine());
                ret = handler.error(resp);
            }
        }
        catch (UnknownHostException e)
        {
            // An unknown host goes to the handler without being logged, unlike other exceptions.
            ret = handler.exception(e);
        }
        catch (Exception e)
        {
            Log.e("nena", "Backend: Exception", e);
            ret = handler.exception(e);
        }
        return ret;
    }
}
