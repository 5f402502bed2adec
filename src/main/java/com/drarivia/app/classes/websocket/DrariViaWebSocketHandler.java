/*
 * Keeps one WebSocket to the search server, sends text over it, and turns each incoming JSON
 * message into a typed event posted on the shared event bus. The constructor connects at once and
 * blocks the calling thread until the connect succeeds or fails. sendMessage reconnects when the
 * socket is missing or closed. Incoming text is moved to the activity's UI thread, where WsMessage
 * reads its type and the payload is mapped to an event class. Each connection starts a ping every
 * 30 seconds, and disconnect stops the pings.
 */
package com.drarivia.app.classes.websocket;

import android.app.Activity;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.drarivia.app.classes.CategoryHistogram;
import com.drarivia.app.classes.EbayItem;
import com.drarivia.app.classes.events.CategoriesEvent;
import com.drarivia.app.classes.events.CleanupEvent;
import com.drarivia.app.classes.events.EbayItemEvent;
import com.drarivia.app.classes.events.EbayItemsWithoutShippingEvent;
import com.drarivia.app.classes.events.EndResponseEvent;
import com.drarivia.app.classes.events.EventBusFactory;
import com.drarivia.app.classes.events.FindItemsErrorEvent;
import com.drarivia.app.classes.events.NoMoreItemsEvent;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;

public class DrariViaWebSocketHandler {
    private static final String SERVER = com.drarivia.app.classes.Constants.SEARCH_URL;
    private static final int TIMEOUT = 5000;
    /**
     * Static, so every handler's connect runs on this one thread, one connect at a time.
     */
    private static final ExecutorService es = Executors.newSingleThreadExecutor();
    /**
     * The ping task reads this field at each run, so pings go to whichever socket the field holds
     * at that moment.
     */
    WebSocket ws = null;
    private final Activity activity;
    /**
     * Sends the pings of the current connection; replaced at each connection, shut down on
     * disconnect.
     */
    private ScheduledExecutorService scheduler;

    public DrariViaWebSocketHandler(Activity activity) {
        this.activity = activity;
        init();
    }


    private void init() {
        // An existing socket is kept whether or not it is open; sendMessage sets the field to null
        // first to force a new connect.
        if (this.ws != null) return;
        try {
            ws = this.connect();
        } catch (IOException | WebSocketException e) {
            // If createSocket throws, the assignment in connect never happens, so ws stays null
            // and the next sendMessage tries again.
            ACRA.getErrorReporter().handleSilentException(e);
            e.printStackTrace();
        }
    }

    public void sendMessage(String msg) {
        // A missing or closed socket triggers a reconnect; msg itself is not sent, and a
        // CleanupEvent is posted in its place.
        if (ws == null || !ws.isOpen()) {
            this.ws = null;
            this.init();
            EventBusFactory.getEventBus().post(new CleanupEvent());
            return;
        }
        ws.sendText(msg);
    }

    private WebSocket connect() throws IOException, WebSocketException {
        WebSocketFactory wsf = new WebSocketFactory().setConnectionTimeout(TIMEOUT);
        // The field is set before connecting: the first ping, sent once connected, reads it.
        WebSocket ws = this.ws = wsf.createSocket(SERVER)
                .addListener(new WebSocketAdapter() {
                    @Override
                    public void onTextMessage(WebSocket websocket, String message) {
                        Log.d("websocket", message);
                        // Handling moves to the UI thread; since this EventBus delivers on the
                        // posting thread, subscribers of the posted events also run there.
                        activity.runOnUiThread(() -> handleTextMessage(message));
                    }

                    @Override
                    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                        // Each successful connection starts its own ping schedule, in place of the last one.
                        initHeartBeat();
                    }

                    @Override
                    public void onDisconnected(WebSocket socket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
                        Log.d("websocket", "websocket disconnected");
                    }
                })
                .addExtension("permessage-deflate");
        // The handshake runs on the shared executor, and get() blocks the caller until it
        // finishes; TIMEOUT, in milliseconds, limits the socket's connect step.
        Future<WebSocket> future = ws.connect(es);
        try {
            future.get();
        } catch (ExecutionException | InterruptedException e) {
            // A failed connect is only logged, and the unopened socket is still returned, so a
            // later sendMessage sees it is not open and reconnects.
            if (e.getCause() instanceof WebSocketException) {
                Log.d("websocket", Objects.requireNonNull(e.getMessage()));
            }
        }
        return ws;
    }

    private void initHeartBeat() {
        // Stopping the previous schedule first means a reconnect replaces the ping loop instead of
        // adding a second one.
        if (scheduler != null) scheduler.shutdownNow();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first ping goes out at once, then one every 30 seconds.
        scheduler.scheduleAtFixedRate(() -> ws.sendText("{\"type\": \"ping\", \"payload\": \"\"}"), 0, 30, TimeUnit.SECONDS);
    }

    private void handleTextMessage(String text) {
        try {
            // Text that is not JSON, or whose type names no enum constant, comes back as other and
            // falls to the default branch, as do ping, pong, search and next.
            WsMessageType messageType = WsMessage.getMessageType(text);

            switch (messageType) {
                case categories:
                    try {
                        CategoriesEvent event = new CategoriesEvent();
                        JsonNode msg = WsMessage.objectMapper.readTree(text);
                        event.categories =
                                WsMessage.objectMapper.treeToValue(msg.get("payload"), CategoryHistogram[].class);

                        EventBusFactory.getEventBus().post(event);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    break;
                // For example, {"type":"ebayItem","payload":{...}} is parsed a second time here,
                // and its payload becomes the item of one EbayItemEvent.
                case ebayItem:
                    try {
                        EbayItemEvent event = new EbayItemEvent();
                        JsonNode msg = WsMessage.objectMapper.readTree(text);
                        event.item =
                                WsMessage.objectMapper.treeToValue(msg.get("payload"), EbayItem.class);

                        EventBusFactory.getEventBus().post(event);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }

                    break;
                // This type is recognized but produces no event.
                case executeNewSearch:
                    break;
                case eBayItemsWithoutShipping:
                    try {
                        EbayItemsWithoutShippingEvent event = new EbayItemsWithoutShippingEvent();
                        JsonNode msg = WsMessage.objectMapper.readTree(text);
                        event.items =
                                WsMessage.objectMapper.treeToValue(msg.get("payload"), EbayItem[].class);
                        EventBusFactory.getEventBus().post(event);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    break;
                case endResponse:
                    EventBusFactory.getEventBus().post(new EndResponseEvent());
                    break;
                case noMoreItems:
                    EventBusFactory.getEventBus().post(new NoMoreItemsEvent());
                    break;
                case findItemsError:
                    // The text is read from payload.errorMessage; a missing payload throws, the
                    // outer catch swallows it, and no event is posted.
                    JsonNode msg = WsMessage.objectMapper.readTree(text);
                    FindItemsErrorEvent event = new FindItemsErrorEvent();
                    event.error = msg.get("payload").get("errorMessage").asText();
                    EventBusFactory.getEventBus().post(event);
                    break;
                default:
                    Log.d("websocket", "Unknown message");
            }
        } catch (java.lang.Exception ignored) {
        }
    }

    /**
     * Only an open socket is cleared; a closed one stays in ws until sendMessage replaces it. The
     * pings stop either way.
     */
    public void disconnect() {
        if (scheduler != null) scheduler.shutdownNow();
        if (ws != null && ws.isOpen()) {
            ws.disconnect();
            ws = null;
        }
    }
}
