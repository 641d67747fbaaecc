package mixpanel;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleEntry;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for Mixpanel's ingestion endpoints (/track/, /engage/, /groups/) on 127.0.0.1. Each POST
 * carries a form field "data", base64 of a JSON array of records; it keeps and prints them and answers 1.
 */
public class MixpanelServer {

    /** Every batch received, in order, with its endpoint: "track", "engage" or "groups". */
    public static final List<Map.Entry<String, JSONArray>> RECEIVED = new CopyOnWriteArrayList<>();

    private static String address;

    /** Starts the server at a free port on the first call; returns its address. */
    public static synchronized String start() throws IOException {
        if (address == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String endpoint = exchange.getRequestURI().getPath().replace("/", "");
                for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    if (field.startsWith("data=")) {
                        try {
                            JSONArray records = new JSONArray(new String(Base64.getMimeDecoder().decode(
                                    URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
                            for (int i = 0; i < records.length(); i++) {
                                System.out.println("/" + endpoint + "/ " + records.get(i));
                            }
                            RECEIVED.add(new SimpleEntry<>(endpoint, records));
                        } catch (JSONException e) {
                            throw new IOException(e);
                        }
                    }
                }
                // This server answers 200 and "1" to every request on any path, whatever its
                // method, token or records, whereas Mixpanel's ingestion endpoints answer 0 when
                // they reject the data.
                exchange.sendResponseHeaders(200, 1);
                exchange.getResponseBody().write('1');
                exchange.close();
            });
            server.start();
            address = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return address;
    }
}
