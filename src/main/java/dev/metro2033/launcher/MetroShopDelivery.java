package dev.metro2033.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Background thread that hands paid shop orders to the game and acknowledges the
 * finished ones. */
final class MetroShopDelivery {
    /**
     * Guards thread. start() starts the thread at most once per process, and the thread is never
     * cleared or restarted after run() returns.
     */
    private static final Object lock = new Object();
    private static Thread thread;

    /** Set to poll the orders at once instead of waiting for the next interval. */
    private static volatile boolean poked;

    /** Display names of the orders handed to the game, by order id. */
    private static final Map<String, String> names = new ConcurrentHashMap<>();
    /** Orders whose missing-template warning has already been shown. */
    private static final Set<String> warned =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    private MetroShopDelivery() {}

    static void start(Context context) {
        synchronized (lock) {
            if (thread != null) return;
            // Only the application context is kept by the long-lived thread.
            Context app = context.getApplicationContext();
            thread = new Thread(() -> run(app), "MetroShopDelivery");
            // A daemon thread does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Requests an immediate poll of the orders. */
    static void poke() {
        poked = true;
    }

    private static void run(Context context) {
        MetroShopApi api = new MetroShopApi(context);
        MetroShopCatalog catalogue = MetroShopCatalog.get(context);
        // Ids of delivered orders, kept across starts.
        File ledger = new File(MetroShopApi.dir(context), "delivered.txt");
        // Blank lines and surrounding whitespace are skipped. If the ledger cannot be read, the
        // set starts empty.
        Set<String> delivered = new HashSet<>();
        try {
            if (ledger.isFile())
                for (String id : new String(Files.readAllBytes(ledger.toPath()),
                                StandardCharsets.UTF_8).split("\n"))
                    if (!id.trim().isEmpty()) delivered.add(id.trim());
        } catch (Exception ignored) {}
        // Order id -> when it may be handed to the game again (Long.MAX_VALUE while it is pending).
        Map<String, Long> sent = new HashMap<>();
        // Kept until the acknowledgement succeeds.
        JSONArray ackDelivered = new JSONArray(), ackReturned = new JSONArray();
        long nextPoll = 0; // the first poll goes out right away
        Handler main = new Handler(Looper.getMainLooper());

        while (true) {
            try {
                // Each call returns only the answers since the previous call, so every answer is
                // handled once.
                String answers = MetroShopNative.finished();
                if (answers != null && !answers.isEmpty())
                    for (String entry : answers.split(" ")) {
                        // "id:state:..." with the class of a returned item as an optional fourth field
                        String[] f = entry.split(":", 4);
                        // Entries with fewer than three fields, or with a non-numeric state, are
                        // skipped; the rest of the batch is still handled.
                        if (f.length < 3) continue;
                        int result;
                        try { result = Integer.parseInt(f[1]); } catch (NumberFormatException skipped) { continue; }
                        // A partial delivery counts as delivered and is never handed to the game
                        // again.
                        if (result == MetroShopNative.DONE || result == MetroShopNative.PARTIAL) {
                            delivered.add(f[0]);
                            ackDelivered.put(f[0]);
                            if (f.length == 4 && !f[3].isEmpty()) {
                                MetroShopCatalog.Item taken = catalogue.byClass(f[3]);
                                if (taken != null) ackReturned.put(taken.slot);
                            }
                            // One id per line, appended so a restart does not hand the order over
                            // twice. A failed append leaves the order delivered and acknowledged.
                            try {
                                Files.write(ledger.toPath(), (f[0] + "\n").getBytes(
                                                StandardCharsets.UTF_8),
                                        StandardOpenOption.CREATE,
                                        StandardOpenOption.APPEND);
                            } catch (java.io.IOException unrecorded) {}
                            String bought = names.remove(f[0]);
                            if (bought != null)
                                main.post(() -> Toast.makeText(
                                        context, "\u0414\u043e\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u043e: " + bought, Toast.LENGTH_SHORT).show());
                        } else {
                            // Not delivered: the order may be handed to the game again after a while.
                            sent.put(f[0], System.currentTimeMillis() + 30_000);
                            // add() is false for an id already warned, so the long toast shows at
                            // most once per order per process.
                            if (result == MetroShopNative.NO_TEMPLATE && warned.add(f[0])) {
                                String name = names.get(f[0]);
                                if (name != null)
                                    main.post(() -> Toast.makeText(
                                            context, name + ": \u043d\u0430 \u044d\u0442\u043e\u043c \u0443\u0440\u043e\u0432\u043d\u0435 \u0442\u0430\u043a\u043e\u0433\u043e \u043d\u0435\u0442."
                                                    + " \u041f\u0440\u0438\u0434\u0451\u0442 \u043f\u043e\u0441\u043b\u0435 \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a\u0430 \u0438\u0433\u0440\u044b, \u043a\u043e\u0433\u0434\u0430 \u043d\u0430\u0447\u043d\u0451\u0442\u0441\u044f \u043d\u043e\u0432\u044b\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
                                            Toast.LENGTH_LONG).show());
                            }
                        }
                    }
                long now = System.currentTimeMillis();
                if (ackDelivered.length() > 0) {
                    // The arrays are replaced only after ack() returns; if it throws, the same ids
                    // are sent again on the next pass.
                    api.ack(ackDelivered, ackReturned);
                    ackDelivered = new JSONArray();
                    ackReturned = new JSONArray();
                }
                // Polls every 15 s, or on the next pass after poke().
                if (poked || now >= nextPoll) {
                    poked = false;
                    nextPoll = now + 15_000;
                    JSONArray orders = api.wallet().optJSONArray("orders");
                    for (int i = 0; orders != null && i < orders.length(); i++) {
                        JSONObject o = orders.getJSONObject(i);
                        String id = o.getString("id");
                        // Ids in the ledger are acknowledged again for as long as the wallet lists
                        // them.
                        if (delivered.contains(id)) {
                            // Delivered but still listed: acknowledge it again.
                            ackDelivered.put(id);
                            continue;
                        }
                        Long due = sent.get(id);
                        // Long.MAX_VALUE means the order is with the game awaiting an answer, so
                        // it is never resent until an answer sets a retry time. The sent map lives
                        // only in memory.
                        if (due != null && due > now) continue;
                        MetroShopCatalog.Item target = catalogue.bySlot(o.getInt("slot"));
                        if (target == null) continue;
                        // With "equip", the item replaces the carried items of its group.
                        String swap = o.optBoolean("equip") && target.group() != null
                                ? catalogue.groupClasses(target.group()) : null;
                        // Order ids must parse as int; any other id throws into the outer catch.
                        if (MetroShopNative.deliver(Integer.parseInt(id), target.slot,
                                target.count(o.getInt("n")), target.cls, swap)) {
                            // Only accepted orders are marked pending; a refused order is tried
                            // again on the next poll.
                            sent.put(id, Long.MAX_VALUE);
                            // For example, n = 3 gives the name followed by " ×3"; n = 1 gives the
                            // name alone.
                            names.put(id, target.name + (o.getInt("n") > 1 ? " \u00d7" + o.getInt("n") : ""));
                        }
                    }
                }
            } catch (UnsatisfiedLinkError e) {
                // Ends the thread for good; nothing starts it again.
                return; // the engine has no shop
            } catch (Exception e) {
                Log.w("MetroShop", "delivery: " + e);
                // After any other error, the next poll waits 30 s unless poked.
                nextPoll = System.currentTimeMillis() + 30_000;
            }
            try {
                // Sleeps 50 ms when a poke is still unserved after this pass, otherwise 1 s.
                // Answers from finished() are read on every pass.
                Thread.sleep(poked ? 50 : 1000);
            } catch (InterruptedException gone) {
                return;
            }
        }
    }
}
