// Local replacement for the app's servers (search websocket, backend, profiles, saved searches and
// keyword suggestions), bound to 127.0.0.1 only. Every answer is computed from the request and the
// data set in servers-data.json; profiles, watch lists and saved searches are kept in memory.
package com.drarivia.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Start with {@code new Servers().start(httpPort, wsPort)} (0 picks free ports), point the app at
 * it with {@link #appProperties()} (or {@link #setAppProperties()}) before the app's classes load,
 * and end with {@link #stop()}. {@code main} starts it alone and prints the addresses.
 */
public class Servers {
    static final ObjectMapper M = new ObjectMapper();
    static final String ALL_CATEGORIES = "See-All-Categories";
    static final List<String> SORTS = Arrays.asList("BestMatch", "EndTimeSoonest", "StartTimeNewest",
            "CurrentPriceHighest", "DistanceNearest", "BidCountFewest", "BidCountMost");
    static final List<String> FORMATS = Arrays.asList("All", "Auction", "AuctionWithBIN", "FixedPrice", "StoreInventory", "Classified");

    final long startMillis = System.currentTimeMillis();
    final JsonNode rates, conditions;
    final List<JsonNode> items = new ArrayList<>();
    final Map<String, JsonNode> itemsById = new HashMap<>(), sellers = new HashMap<>(), sites = new LinkedHashMap<>();
    final Map<String, JsonNode> categories = new LinkedHashMap<>();
    final Map<String, ObjectNode> profiles = new LinkedHashMap<>();
    final AtomicLong lastId = new AtomicLong();
    HttpServer http;
    SearchSocket ws;

    public Servers() throws IOException {
        JsonNode data;
        try (InputStream in = Servers.class.getResourceAsStream("servers-data.json")) {
            data = M.readTree(in);
        }
        rates = data.get("rates");
        conditions = data.get("conditions");
        data.get("items").forEach(i -> { items.add(i); itemsById.put(i.get("id").asText(), i); });
        data.get("sellers").forEach(s -> sellers.put(s.get("name").asText(), s));
        data.get("sites").forEach(s -> sites.put(s.get("locale").asText(), s));
        data.get("categories").forEach(c -> categories.put(c.get("id").asText(), c));
    }

    public Servers start(int httpPort, int wsPort) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        ws = new SearchSocket(new InetSocketAddress(loopback, wsPort));
        ws.setReuseAddr(true);
        ws.start();
        if (!ws.started.await(10, TimeUnit.SECONDS) || ws.failure != null) {
            stop();
            throw new IOException("The search websocket did not start", ws.failure);
        }
        return this;
    }

    public void stop() throws InterruptedException {
        if (http != null) http.stop(0);
        if (ws != null) ws.stop(1000);
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int wsPort() { return ws.getPort(); }

    /** Base address of every HTTP service: backend, profiles, saved searches, suggestions. */
    public String httpUrl() { return "http://127.0.0.1:" + httpPort(); }

    public String wsUrl() { return "ws://127.0.0.1:" + wsPort() + "/websocket"; }

    /** The system properties the app reads for its server addresses (Constants), with our values. */
    public Map<String, String> appProperties() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("drarivia.search", wsUrl());
        p.put("drarivia.backend", httpUrl());
        p.put("drarivia.profiles", httpUrl());
        p.put("drarivia.searchhub", httpUrl());
        p.put("drarivia.suggest", httpUrl());
        return p;
    }

    public Servers setAppProperties() {
        appProperties().forEach(System::setProperty);
        return this;
    }

    public static void main(String[] args) throws Exception {
        Servers s = new Servers().start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("HTTP services: " + s.httpUrl());
        System.out.println("Search websocket: " + s.wsUrl());
        System.out.println("Start the app with: " + s.appProperties().entrySet().stream()
                .map(e -> "-D" + e.getKey() + "=" + e.getValue()).collect(Collectors.joining(" ")));
    }

    // ---------------------------------------------------------------- HTTP

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static Reply json(int status, Object o) throws IOException {
        return new Reply(status, "application/json; charset=utf-8", M.writeValueAsBytes(o));
    }

    static Reply error(int status, String message) throws IOException {
        return json(status, M.createObjectNode().put("error", message));
    }

    static Reply data(String id) throws IOException {
        return json(200, M.createObjectNode().put("data", id));
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), q, body);
        } catch (Exception e) {
            r = error(e instanceof IOException ? 400 : 500, String.valueOf(e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length);
        ex.getResponseBody().write(r.body);
        ex.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    Reply route(String method, String path, Map<String, String> q, byte[] body) throws Exception {
        if (path.startsWith("/img/") && path.endsWith(".png")) return new Reply(200, "image/png", png(path));
        if (path.startsWith("/itm/")) return itemPage(path.substring(5));
        switch (method + " " + path) {
            case "GET /images": return images(q.get("itemId"));
            case "GET /item-feedback": return feedback(q.get("sellerName"));
            case "GET /item-description": return description(q.get("itemId"));
            case "POST /item-status": return itemStatus(M.readTree(body));
            case "GET /get-all-rover-suffixes": return roverSuffixes();
            case "GET /categories": return categoryChildren(q.get("categoryId"));
            case "GET /convert": return convert(q);
            case "POST /watchlist": return addWatched(M.readTree(body));
            case "DELETE /watchlist": return removeWatched(q.get("watchedItemId"));
            case "GET /userprofile": return getProfile(q.get("uid"));
            case "PUT /userprofile": return putProfile(M.readTree(body));
            case "POST /saved-searches": return saveSearch(M.readTree(body), false);
            case "PUT /saved-searches": return saveSearch(M.readTree(body), true);
            case "DELETE /saved-searches": return deleteSearch(q.get("searchId"));
            case "GET /complete/search": return suggestions(q.getOrDefault("q", ""));
            default: return error(404, "No such service: " + method + " " + path);
        }
    }

    // ---------------------------------------------------------------- backend

    /** A solid square whose colour comes from the file name, so different images look different. */
    static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // Each image here is a flat 64×64 square of one colour taken from the path's hash, with
        // every channel kept between 0x40 and 0x7f, rather than a photograph of the item as a real
        // listing's pictures would be.
        int rgb = path.hashCode() & 0x7f7f7f | 0x404040;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    String imageUrl(String itemId, int n) {
        return httpUrl() + "/img/" + itemId + "-" + n + ".png";
    }

    Reply images(String itemId) throws IOException {
        ArrayNode a = M.createArrayNode();
        JsonNode item = itemsById.get(itemId);
        if (item != null) for (int n = 1; n <= item.path("img").asInt(1); n++) a.addObject().put("src", imageUrl(itemId, n));
        return json(200, a);
    }

    Reply feedback(String sellerName) throws IOException {
        JsonNode seller = sellers.get(sellerName);
        if (seller != null) return json(200, seller.get("feedback"));
        ObjectNode none = M.createObjectNode();
        none.putArray("negative");
        none.putArray("neutral");
        none.putArray("positive");
        return json(200, none);
    }

    String descriptionHtml(JsonNode item) {
        return "<h3>" + html(item.get("title").asText()) + "</h3><p>" + html(item.get("desc").asText()) + "</p><p>"
                + html(condition(item)) + ", ships from " + html(item.get("city").asText()) + ".</p>";
    }

    Reply description(String itemId) throws IOException {
        JsonNode item = itemsById.get(itemId);
        if (item == null) return error(404, "No such item: " + itemId);
        return json(200, M.createObjectNode().put("description", descriptionHtml(item)));
    }

    Reply itemPage(String itemId) throws IOException {
        JsonNode item = itemsById.get(itemId);
        if (item == null) return error(404, "No such item: " + itemId);
        String page = "<html><body>" + descriptionHtml(item) + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    Reply itemStatus(JsonNode requests) throws IOException {
        ArrayNode a = M.createArrayNode();
        for (JsonNode req : requests) {
            JsonNode item = itemsById.get(req.path("itemId").asText());
            if (item == null) continue;
            String currency = req.hasNonNull("localeCurrency") ? req.get("localeCurrency").asText() : currency(item);
            int bids = item.path("bids").asInt();
            a.addObject().put("itemId", item.get("id").asText())
                    .put("endDate", iso(endMillis(item)))
                    .put("listingStatus", endMillis(item) > System.currentTimeMillis() ? "Active" : "Completed")
                    .put("uniqueBidderCount", (bids + 1) / 2)
                    .put("bidCount", bids)
                    .put("convertedCurrentPrice", round(currentPrice(item) * rate(currency(item), currency)));
        }
        return json(200, a);
    }

    Reply roverSuffixes() throws IOException {
        ArrayNode a = M.createArrayNode();
        sites.values().forEach(s -> a.addObject().put("locale", s.get("locale").asText())
                .put("localeSite", s.get("site").asText()).put("suffix", roverSuffix(s)));
        return json(200, a);
    }

    static String roverSuffix(JsonNode site) {
        return "mkevt=1&mkcid=1&mkrid=" + site.get("rotation").asText() + "&campid=YOUR_CAMPAIGN_ID&toolid=10049&customid=web_api_browse";
    }

    int level(String categoryId) {
        int level = 0;
        for (JsonNode c = categories.get(categoryId); c != null; c = categories.get(c.path("parent").asText(null))) level++;
        return level;
    }

    List<JsonNode> children(String parentId) {
        return categories.values().stream().filter(c -> parentId.equals(c.path("parent").asText("-1"))).collect(Collectors.toList());
    }

    /** The asked category first (none for the root, -1), then its children. */
    Reply categoryChildren(String categoryId) throws IOException {
        if (categoryId == null) return error(400, "categoryId is required");
        List<JsonNode> list = new ArrayList<>();
        if (!categoryId.equals("-1")) {
            if (!categories.containsKey(categoryId)) return error(404, "No such category: " + categoryId);
            list.add(categories.get(categoryId));
        }
        list.addAll(children(categoryId));
        ObjectNode answer = M.createObjectNode();
        ArrayNode a = answer.putObject("data").putObject("CategoryArray").putArray("Category");
        for (JsonNode c : list) {
            String id = c.get("id").asText();
            a.addObject().put("CategoryID", id).put("CategoryName", c.get("name").asText())
                    .put("LeafCategory", children(id).isEmpty()).put("CategoryLevel", level(id));
        }
        return json(200, answer);
    }

    Reply convert(Map<String, String> q) throws IOException {
        String from = q.get("from");
        if (from == null || !rates.has(from)) return error(400, "Unknown currency: " + from);
        double amount = Double.parseDouble(q.getOrDefault("amount", "1"));
        ObjectNode answer = M.createObjectNode().put("base", from).put("amount", amount);
        ObjectNode r = answer.putObject("rates");
        for (String to : q.getOrDefault("to", "").split(",")) {
            // Rates come from the fixed table in servers-data.json and are rounded to six
            // decimals, so unlike a live exchange-rate service they never move while this server
            // runs; with a table of USD 1 and EUR 0.5, 10 EUR to USD gives 10 × 1 / 0.5 = 20.
            if (rates.has(to)) r.put(to, Math.round(amount * rate(from, to) * 1e6) / 1e6);
        }
        return json(200, answer);
    }

    // ---------------------------------------------------------------- profiles, watch list, saved searches

    ObjectNode profile(String uid) {
        return profiles.computeIfAbsent(uid, u -> {
            ObjectNode p = M.createObjectNode().put("uid", u).put("notificationsEmail", "").put("notificationsOn", true);
            p.putArray("blockedSellers");
            p.putArray("blockedCountries");
            p.putArray("searches");
            p.putArray("watchedItems");
            return p;
        });
    }

    /** Ids grow with time, so the app's sort by id keeps the order of creation. */
    String newId() {
        return String.format("%08x%016x", startMillis / 1000, lastId.incrementAndGet());
    }

    static String uid(JsonNode body) throws IOException {
        if (!body.hasNonNull("uid") || body.get("uid").asText().isEmpty()) throw new IOException("uid is required");
        return body.get("uid").asText();
    }

    Reply getProfile(String uid) throws IOException {
        if (uid == null || uid.isEmpty()) return error(400, "uid is required");
        return json(200, profile(uid));
    }

    Reply putProfile(JsonNode body) throws IOException {
        ObjectNode p = profile(uid(body));
        for (String field : new String[]{"notificationsEmail", "notificationsOn", "blockedSellers", "blockedCountries"}) {
            if (body.has(field)) p.set(field, body.get(field));
        }
        return json(200, p);
    }

    Reply addWatched(JsonNode body) throws IOException {
        ObjectNode w = (ObjectNode) body;
        if (!w.path("ebayItem").hasNonNull("itemId")) return error(400, "ebayItem.itemId is required");
        String id = newId();
        w.put("_id", id);
        ((ArrayNode) profile(uid(w)).get("watchedItems")).add(w);
        return data(id);
    }

    /** Removes the entry with the given _id from whichever list holds it; false when none does. */
    boolean removeById(String listName, String id) {
        for (ObjectNode p : profiles.values()) {
            for (Iterator<JsonNode> it = p.get(listName).elements(); it.hasNext(); ) {
                if (it.next().path("_id").asText().equals(id)) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    Reply removeWatched(String id) throws IOException {
        return removeById("watchedItems", id) ? data(id) : error(404, "No such watched item: " + id);
    }

    Reply saveSearch(JsonNode body, boolean update) throws IOException {
        String uid = uid(body);
        if (!body.path("search").isObject()) return error(400, "search is required");
        String id = update ? body.path("_id").asText("") : newId();
        // Kept as the app sent it, under the id given here (or kept, for an update).
        ObjectNode s = ((ObjectNode) body).put("_id", id);
        ArrayNode searches = (ArrayNode) profile(uid).get("searches");
        if (update) {
            int i = 0;
            while (i < searches.size() && !searches.get(i).path("_id").asText().equals(id)) i++;
            if (i == searches.size()) return error(404, "No such saved search: " + id);
            searches.set(i, s);
        } else {
            searches.add(s);
        }
        return data(id);
    }

    Reply deleteSearch(String id) throws IOException {
        return removeById("searches", id) ? data(id) : error(404, "No such saved search: " + id);
    }

    // ---------------------------------------------------------------- suggestions

    Reply suggestions(String typed) {
        List<String> words = words(typed);
        Set<String> found = new LinkedHashSet<>();
        if (!words.isEmpty()) {
            for (JsonNode item : items) {
                String title = item.get("title").asText();
                // Suggestions come only from titles in the data set: the first ten, in data order,
                // whose lower-case text contains every typed word. A public suggestion service
                // would instead offer queries that other people have typed.
                if (found.size() < 10 && words.stream().allMatch(title.toLowerCase(Locale.ROOT)::contains)) found.add(title);
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
        found.forEach(t -> xml.append("<CompleteSuggestion><suggestion data=\"").append(xmlAttr(t)).append("\"/></CompleteSuggestion>"));
        xml.append("</toplevel>");
        return new Reply(200, "text/xml; charset=ISO-8859-1", xml.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    static String xmlAttr(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '&') b.append("&amp;");
            else if (c == '<') b.append("&lt;");
            else if (c == '"') b.append("&quot;");
            else if (c > 255) b.append("&#").append((int) c).append(';');
            else b.append(c);
        }
        return b.toString();
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- items and prices

    static List<String> words(String s) {
        return Arrays.stream(s.toLowerCase(Locale.ROOT).trim().split("\\s+")).filter(w -> !w.isEmpty()).collect(Collectors.toList());
    }

    static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    static String iso(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    double rate(String from, String to) {
        return rates.get(to).asDouble() / rates.get(from).asDouble();
    }

    String currency(JsonNode item) {
        return sites.get(item.get("site").asText()).get("currency").asText();
    }

    String condition(JsonNode item) {
        return conditions.path(item.get("cond").asText()).asText("Not specified");
    }

    long endMillis(JsonNode item) {
        // Times in the data set are hours counted from this server's start, so each run begins
        // with the same listings fresh, unlike real listings whose start and end are fixed
        // moments; an item with ends 1.5 closes 5,400,000 ms after start.
        return startMillis + (long) (item.get("ends").asDouble() * 3600_000);
    }

    long startTimeMillis(JsonNode item) {
        return startMillis - (long) (item.get("age").asDouble() * 3600_000);
    }

    static boolean isAuction(JsonNode item) {
        return item.has("bid");
    }

    /** The current bid of an auction, else the buy-it-now price. */
    static double currentPrice(JsonNode item) {
        return (isAuction(item) ? item.get("bid") : item.get("price")).asDouble();
    }

    /** Shipping to the buyer's country: -1 when unknown, NaN when the item doesn't go there. */
    static double shipping(JsonNode item, String availableTo) {
        if (availableTo.equals("WORLDWIDE") || availableTo.equalsIgnoreCase(item.get("country").asText())) {
            return item.get("ship").isNull() ? -1 : item.get("ship").asDouble();
        }
        if (!item.has("intl")) return Double.NaN;
        return item.get("intl").isNull() ? -1 : item.get("intl").asDouble();
    }

    /** The item as the app's EbayItem (only fields that class has), priced for this search. */
    ObjectNode ebayItem(JsonNode d, Search s, int index, boolean withShipping) {
        String id = d.get("id").asText(), locale = d.get("site").asText(), cur = currency(d);
        JsonNode seller = sellers.get(d.get("seller").asText());
        boolean auction = isAuction(d), bin = d.has("price");
        double rate = rate(cur, s.currency), price = d.path("price").asDouble(0), bid = d.path("bid").asDouble(0);
        double current = currentPrice(d), ship = withShipping ? shipping(d, s.availableTo) : -1;
        double total = ship >= 0 ? round(current + ship) : -1;
        long now = System.currentTimeMillis();
        // The listing link leads to this server's own /itm/ page, which holds only the generated
        // description rather than a marketplace listing page.
        String viewItemUrl = httpUrl() + "/itm/" + id;
        ObjectNode o = M.createObjectNode().put("itemId", id).put("legacyItemId", id).put("title", d.get("title").asText())
                .put("locale", locale).put("localeCurrency", cur)
                .put("viewItemURL", viewItemUrl).put("roverizedUrl", viewItemUrl + "?" + roverSuffix(sites.get(locale)))
                .put("galleryURL", imageUrl(id, 1))
                .put("startTime", iso(startTimeMillis(d))).put("endTime", iso(endMillis(d)))
                .put("timeLeft", "PT" + Math.max(0, (endMillis(d) - now) / 1000) + "S")
                .put("sellerUserName", seller.get("name").asText()).put("feedbackScore", seller.get("score").asLong())
                .put("positiveFeedbackPercent", seller.get("positive").asDouble())
                .put("feedbackRatingStar", seller.get("star").asText()).put("topRatedSeller", seller.get("top").asBoolean())
                .put("listingType", auction ? (bin ? "AuctionWithBIN" : "Auction") : "FixedPrice")
                .put("auction", auction).put("bin", bin).put("buyItNowAvailable", auction && bin)
                .put("bestOfferEnabled", d.path("bo").asBoolean()).put("bidCount", d.path("bids").asInt())
                .put("watchCount", d.path("watch").asInt()).put("sellingState", now < endMillis(d) ? "Active" : "Ended")
                .put("conditionId", d.get("cond").asInt()).put("conditionDisplayName", condition(d))
                .put("newCondition", d.get("cond").asInt() < 2000)
                .put("country", d.get("country").asText()).put("city", d.get("city").asText())
                .put("location", d.get("city").asText() + ", " + d.get("country").asText())
                .put("availableTo", s.availableTo).put("idxInOrgArray", index)
                .put("currentPrice", current).put("price", price).put("bidPrice", bid)
                .put("convertedCurrentPrice", round(current * rate)).put("convertedPrice", round(price * rate))
                .put("convertedBidPrice", round(bid * rate)).put("convertedBuyItNowPrice", round(price * rate))
                .put("shippingCost", ship).put("convertedShippingCost", ship >= 0 ? round(ship * rate) : -1)
                .put("total", total).put("convertedTotal", total >= 0 ? round(total * rate) : -1)
                .put("shouldShow", withShipping);
        if (withShipping && d.hasNonNull("svc")) o.put("shippingServiceName", d.get("svc").asText());
        if (d.has("orp")) o.put("originalRetailPrice", d.get("orp").asDouble()).put("convertedOriginalRetailPrice", round(d.get("orp").asDouble() * rate));
        ArrayNode options = o.putArray("buyingOptions");
        if (auction) options.add("AUCTION");
        if (bin) options.add("FIXED_PRICE");
        if (d.path("bo").asBoolean()) options.add("BEST_OFFER");
        o.putArray("galleryImages").add(imageUrl(id, 1));
        if (d.has("extra")) o.setAll((ObjectNode) d.get("extra"));
        return o;
    }

    // ---------------------------------------------------------------- search websocket

    /** A request the server can't serve; its message goes back as findItemsError. */
    static class BadSearch extends Exception {
        BadSearch(String message) {
            super(message);
        }
    }

    static String text(JsonNode n, String def) {
        return n == null || n.isNull() || n.isMissingNode() || n.asText().isEmpty() ? def : n.asText();
    }

    static boolean inRange(double value, JsonNode range) {
        double min = range.path("min").asDouble(-1), max = range.path("max").asDouble(-1);
        return (!(min >= 0) || value >= min) && (!(max >= 0) || value <= max);
    }

    /** One connection's last search: its matches in order and the next page's start. */
    class Search {
        final String currency, availableTo, buyerCountry, category;
        final int perPage;
        final List<JsonNode> matches;
        int next = 0;

        Search(JsonNode payload, JsonNode extra) throws BadSearch {
            JsonNode c = payload.path("commonOptions"), a = payload.path("advancedOptions");
            if (!c.isObject() || !a.isObject()) throw new BadSearch("Malformed search request");
            Set<String> locales = new HashSet<>();
            a.path("selectedLocales").forEach(l -> locales.add(l.asText()));
            if (locales.isEmpty()) throw new BadSearch("No eBay site selected");
            currency = text(a.get("displayCurrency"), "USD");
            if (!rates.has(currency)) throw new BadSearch("Unsupported display currency: " + currency);
            List<String> keywords = words(text(c.get("keywords"), "")), translated = words(text(c.get("keywordsTranslated"), ""));
            String seller = text(c.get("sellerName"), "");
            category = text(c.get("category"), ALL_CATEGORIES);
            if (keywords.isEmpty() && translated.isEmpty() && seller.isEmpty() && category.equals(ALL_CATEGORIES))
                throw new BadSearch("Enter keywords, a category or a seller");
            if (!category.equals(ALL_CATEGORIES) && !categories.containsKey(category)) throw new BadSearch("Unknown category: " + category);
            String sort = text(a.get("ebaySortOrder"), "BestMatch");
            if (!SORTS.contains(sort)) throw new BadSearch("Unsupported sort order: " + sort);
            String format = text(a.get("buyingFormat"), "All");
            if (!FORMATS.contains(format)) throw new BadSearch("Unsupported buying format: " + format);
            String condition = text(a.get("itemCondition"), "All");
            if (!condition.matches("All|New|Used|Refurbished|[0-9]+(,[0-9]+)*")) throw new BadSearch("Unsupported item condition: " + condition);
            String sellerType = text(a.get("sellerType"), "All");
            if (!sellerType.matches("All|Business|Private")) throw new BadSearch("Unsupported seller type: " + sellerType);
            availableTo = text(a.get("availableTo"), "WORLDWIDE").toUpperCase(Locale.ROOT);
            String locatedIn = text(a.get("locatedIn"), "DEFAULT").toUpperCase(Locale.ROOT);
            if (!locatedIn.matches("DEFAULT|ANY|WORLDWIDE|[A-Z]{2}")) throw new BadSearch("Unsupported location: " + locatedIn);
            String preferred = text(extra.get("preferredLocale"), "EBAY-US");
            buyerCountry = availableTo.length() == 2 ? availableTo
                    : sites.containsKey(preferred) ? sites.get(preferred).get("country").asText() : "US";
            int pp;
            try {
                pp = Integer.parseInt(text(a.get("resultsPerPage"), "25"));
            } catch (NumberFormatException e) {
                pp = 25;
            }
            perPage = pp > 0 ? pp : 25;
            Set<String> blockedSellers = lower(extra.path("blockedSellers")), blockedCountries = lower(extra.path("blockedCountries"));
            Set<String> blockedItems = lower(extra.path("blockedItems"));
            boolean searchDesc = a.path("searchDesc").asBoolean(), total = a.path("setPricerangeTotal").asBoolean();

            List<JsonNode> found = new ArrayList<>();
            for (JsonNode d : items) {
                JsonNode s = sellers.get(d.get("seller").asText());
                String text = (d.get("title").asText() + (searchDesc ? " " + d.get("desc").asText() : "")).toLowerCase(Locale.ROOT);
                int cond = d.get("cond").asInt();
                double ship = shipping(d, availableTo), price = currentPrice(d) * rate(currency(d), currency);
                boolean ok = locales.contains(d.get("site").asText())
                        && (keywords.isEmpty() && translated.isEmpty()
                            || !keywords.isEmpty() && keywords.stream().allMatch(text::contains)
                            || !translated.isEmpty() && translated.stream().allMatch(text::contains))
                        && (seller.isEmpty() || seller.equalsIgnoreCase(s.get("name").asText()))
                        && (category.equals(ALL_CATEGORIES) || path(d.get("cat").asText()).contains(category))
                        && (sellerType.equals("All") || s.get("business").asBoolean() == sellerType.equals("Business"))
                        && !blockedSellers.contains(s.get("name").asText().toLowerCase(Locale.ROOT))
                        && !blockedCountries.contains(d.get("country").asText().toLowerCase(Locale.ROOT))
                        && !blockedItems.contains(d.get("id").asText())
                        && !Double.isNaN(ship)
                        && (!a.path("onlyWithShipping").asBoolean() || ship >= 0)
                        && (!a.path("bestOfferOnly").asBoolean() || d.path("bo").asBoolean())
                        && (locatedIn.length() != 2 || locatedIn.equalsIgnoreCase(d.get("country").asText()))
                        && (format.equals("All") || format.equals("Auction") && isAuction(d)
                            || format.equals("AuctionWithBIN") && isAuction(d) && d.has("price")
                            || format.matches("FixedPrice|StoreInventory") && !isAuction(d))
                        && (condition.equals("All") || condition.equals("New") && cond < 2000
                            || condition.equals("Refurbished") && cond >= 2000 && cond < 3000
                            || condition.equals("Used") && cond >= 3000 && cond < 7000
                            || Arrays.asList(condition.split(",")).contains(String.valueOf(cond)))
                        && inRange(total && ship >= 0 ? price + ship * rate(currency(d), currency) : price, c.path("priceRange"))
                        && inRange(d.path("bids").asInt(), a.path("bidsRange"))
                        && inRange(s.get("score").asDouble(), a.path("feedbackRange"))
                        && inRange(s.get("positive").asDouble(), a.path("positiveFeedbackRange"));
                if (ok) found.add(d);
            }
            found.sort(comparator(sort));
            matches = found;
        }

        Comparator<JsonNode> comparator(String sort) {
            switch (sort) {
                case "EndTimeSoonest": return Comparator.comparingLong(Servers.this::endMillis);
                case "StartTimeNewest": return Comparator.comparingLong(Servers.this::startTimeMillis).reversed();
                case "CurrentPriceHighest": return Comparator.<JsonNode>comparingDouble(d -> currentPrice(d) * rate(currency(d), currency)).reversed();
                // Nearness has just two ranks here, with no real distance measured: items in the
                // buyer's country come first, and all others follow in data order.
                case "DistanceNearest": return Comparator.comparingInt(d -> d.get("country").asText().equals(buyerCountry) ? 0 : 1);
                case "BidCountFewest": return Comparator.comparingInt(d -> d.path("bids").asInt());
                case "BidCountMost": return Comparator.<JsonNode>comparingInt(d -> d.path("bids").asInt()).reversed();
                // BestMatch does no relevance ranking here: the comparator ties every pair, and
                // List.sort is stable, so matches stay in data-set order.
                default: return (x, y) -> 0;
            }
        }
    }

    static Set<String> lower(JsonNode array) {
        Set<String> set = new HashSet<>();
        array.forEach(n -> set.add(n.asText().toLowerCase(Locale.ROOT)));
        return set;
    }

    /** The category and its ancestors, from the category up. */
    List<String> path(String categoryId) {
        List<String> p = new ArrayList<>();
        for (JsonNode c = categories.get(categoryId); c != null; c = categories.get(c.path("parent").asText(null))) p.add(c.get("id").asText());
        return p;
    }

    /**
     * Per site, the match counts of the asked category (the root) and of its children, or of the
     * top categories when none was asked.
     */
    ArrayNode histogram(Search s) {
        Map<String, Map<String, Integer>> counts = new LinkedHashMap<>();
        for (JsonNode d : s.matches) {
            List<String> p = path(d.get("cat").asText());
            Map<String, Integer> site = counts.computeIfAbsent(d.get("site").asText(), k -> new LinkedHashMap<>());
            String key;
            if (s.category.equals(ALL_CATEGORIES)) {
                key = p.get(p.size() - 1);
            } else {
                site.merge(s.category, 1, Integer::sum);
                int i = p.indexOf(s.category);
                if (i < 1) continue;
                key = p.get(i - 1);
            }
            site.merge(key, 1, Integer::sum);
        }
        ArrayNode a = M.createArrayNode();
        counts.forEach((locale, site) -> site.forEach((id, count) -> a.addObject().put("id", id)
                .put("name", categories.get(id).get("name").asText()).put("isHeader", false)
                .put("isRoot", id.equals(s.category)).put("count", count).put("locale", locale).putArray("children")));
        return a;
    }

    static void send(WebSocket conn, String type, Object payload) {
        ObjectNode msg = M.createObjectNode().put("type", type);
        if (payload != null) msg.set("payload", M.valueToTree(payload));
        conn.send(msg.toString());
    }

    /** Sends the next page of the connection's search: [categories] → per site items → [noMoreItems] → endResponse. */
    void sendPage(WebSocket conn, boolean first) {
        Search s = conn.getAttachment();
        if (s == null) {
            send(conn, "findItemsError", M.createObjectNode().put("errorMessage", "No search to continue"));
            return;
        }
        if (first && !s.matches.isEmpty()) send(conn, "categories", histogram(s));
        int from = s.next, to = Math.min(s.matches.size(), from + s.perPage);
        Map<String, List<Integer>> bySite = new LinkedHashMap<>();
        for (int i = from; i < to; i++) bySite.computeIfAbsent(s.matches.get(i).get("site").asText(), k -> new ArrayList<>()).add(i);
        bySite.forEach((site, indexes) -> {
            ArrayNode batch = M.createArrayNode();
            indexes.forEach(i -> batch.add(ebayItem(s.matches.get(i), s, i, false)));
            send(conn, "eBayItemsWithoutShipping", batch);
            indexes.forEach(i -> send(conn, "ebayItem", ebayItem(s.matches.get(i), s, i, true)));
        });
        s.next = to;
        if (to >= s.matches.size()) send(conn, "noMoreItems", null);
        send(conn, "endResponse", null);
    }

    class SearchSocket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        Exception failure;

        SearchSocket(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                JsonNode msg = M.readTree(message);
                switch (msg.path("type").asText()) {
                    case "search":
                        conn.setAttachment(null); // a search that fails leaves nothing to continue
                        conn.setAttachment(new Search(msg.path("payload"), msg.path("extraPayload")));
                        sendPage(conn, true);
                        break;
                    case "next":
                        sendPage(conn, false);
                        break;
                    default: // ping and anything else needs no answer
                }
            } catch (BadSearch e) {
                send(conn, "findItemsError", M.createObjectNode().put("errorMessage", e.getMessage()));
            } catch (IOException | RuntimeException e) {
                send(conn, "findItemsError", M.createObjectNode().put("errorMessage", "Malformed message: " + e));
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
