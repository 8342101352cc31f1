/*
 * A stand-in for the Apple School Manager roster API server, which can't be had on these machines.
 * It serves the records of a data file page by page on the paths that the library posts to, so that
 * the library and its example can run here. It is no copy of the real server.
 *
 * Arguments: port session-token data-file page-size [max-requests window-seconds]
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class RosterApiStub
{
    private static final String PREFIX = "/v1/";
    /**
     * The path under PREFIX of each record kind, and the key that holds its records in the data file
     * and in the answer.
     */
    private static final Map<String, String> KINDS = new HashMap<>();

    static
    {
        KINDS.put("class", "classes");
        KINDS.put("course", "courses");
        KINDS.put("class/location", "locations");
        KINDS.put("class/person", "persons");
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonNode roster;
    private final String sessionToken;
    private final int pageSize;
    /**
     * Zero means no rate limit.
     */
    private final int maxRequests;
    private final long windowMillis;
    private long windowStart;
    private int requestsInWindow;

    private RosterApiStub(JsonNode roster, String sessionToken, int pageSize, int maxRequests, long windowMillis)
    {
        this.roster = roster;
        this.sessionToken = sessionToken;
        this.pageSize = pageSize;
        this.maxRequests = maxRequests;
        this.windowMillis = windowMillis;
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length != 4 && args.length != 6)
        {
            System.err.println("Arguments: port session-token data-file page-size [max-requests window-seconds]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        JsonNode roster = new ObjectMapper().readTree(new File(args[2]));
        int maxRequests = args.length == 6 ? Integer.parseInt(args[4]) : 0;
        long windowMillis = args.length == 6 ? Long.parseLong(args[5]) * 1000 : 0;
        RosterApiStub stub = new RosterApiStub(roster, args[1], Integer.parseInt(args[3]), maxRequests, windowMillis);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Roster API stand-in listening on http://localhost:" + port + PREFIX);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String kind = path.startsWith(PREFIX) ? KINDS.get(path.substring(PREFIX.length())) : null;
        if (kind == null)
        {
            send(exchange, 404, null);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod()))
        {
            send(exchange, 405, null);
            return;
        }
        long secondsLeft = secondsUntilAllowed();
        if (secondsLeft > 0)
        {
            exchange.getResponseHeaders().set("Retry-After", String.valueOf(secondsLeft));
            send(exchange, 429, null);
            return;
        }
        if (!sessionToken.equals(exchange.getRequestHeaders().getFirst("X-ADM-Auth-Session")))
        {
            send(exchange, 401, null);
            return;
        }

        JsonNode records = roster.path(kind);
        int start;
        int limit;
        try
        {
            JsonNode body = mapper.readTree(exchange.getRequestBody());
            JsonNode cursor = body == null ? null : body.get("cursor");
            start = cursor == null ? 0 : Integer.parseInt(cursor.asText());
            limit = body == null || !body.has("limit") ? pageSize : Math.min(body.get("limit").asInt(), pageSize);
        }
        catch (IOException | NumberFormatException e)
        {
            send(exchange, 400, null);
            return;
        }
        if (start < 0 || start > records.size() || limit <= 0)
        {
            send(exchange, 400, null);
            return;
        }

        int end = Math.min(records.size(), start + limit);
        ObjectNode answer = mapper.createObjectNode();
        ArrayNode page = answer.putArray(kind);
        for (int i = start; i < end; i++)
        {
            page.add(records.get(i));
        }
        boolean moreToFollow = end < records.size();
        if (moreToFollow)
        {
            answer.put("cursor", String.valueOf(end));
        }
        answer.put("more_to_follow", moreToFollow);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, mapper.writeValueAsBytes(answer));
    }

    /**
     * Counts this request in the current window and returns zero when it is allowed, else the whole
     * seconds left in the window.
     */
    private synchronized long secondsUntilAllowed()
    {
        if (maxRequests <= 0)
        {
            return 0;
        }
        long now = System.currentTimeMillis();
        if (now - windowStart >= windowMillis)
        {
            windowStart = now;
            requestsInWindow = 0;
        }
        requestsInWindow++;
        if (requestsInWindow <= maxRequests)
        {
            return 0;
        }
        return (windowStart + windowMillis - now + 999) / 1000;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
        exchange.close();
    }
}
