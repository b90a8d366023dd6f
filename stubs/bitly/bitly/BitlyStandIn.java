/*
 * Reads only the longUrl parameter and ignores any login, apiKey or access_token, unlike bit.ly,
 * which rejects a shorten request that lacks valid credentials.
 */
package bitly;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for bit.ly's v3 shorten API, which cannot be reached from here. GET /v3/shorten?longUrl=...
 * gives each long URL a code of its own and remembers it, so the same long URL gets the same short
 * link; a missing or empty longUrl gets status_code 500. The app reaches it as an HTTP proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=the port), so the request line is absolute and is routed
 * by its path. Start: java stubs/bitly/bitly/BitlyStandIn.java [port]
 */
public class BitlyStandIn
{
   /**
    * Starts the stand-in on 127.0.0.1 at the given port, 0 for any free one.
    */
   public static HttpServer start(int port) throws IOException
   {
      final Map<String, String> codes = new HashMap<String, String>();
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/v3/shorten", new HttpHandler()
      {
         public void handle(HttpExchange exchange) throws IOException
         {
            String longUrl = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : (query == null ? "" : query).split("&"))
            {
               String[] pair = param.split("=", 2);
               if (pair[0].equals("longUrl") && pair.length > 1)
               {
                  longUrl = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
               }
            }
            String body = "{\"status_code\":500,\"status_txt\":\"MISSING_ARG_URI\",\"data\":[]}";
            if (!longUrl.isEmpty())
            {
               String code;
               synchronized (codes)
               {
                  code = codes.get(longUrl);
                  if (code == null)
                  {
                     code = Integer.toString(codes.size() + 1, 36);
                     codes.put(longUrl, code);
                  }
               }
               body = "{\"status_code\":200,\"data\":{\"url\":\"http://bit.ly/" + code + "\",\"long_url\":\""
                     + longUrl.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
               out.write(bytes);
            }
         }
      });
      server.start();
      return server;
   }

   /**
    * Runs the stand-in at the port given, or 8080.
    */
   public static void main(String[] args) throws IOException
   {
      HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
      System.out.println("bit.ly stand-in on 127.0.0.1:" + server.getAddress().getPort());
   }
}
