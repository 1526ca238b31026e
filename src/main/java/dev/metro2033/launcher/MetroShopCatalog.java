package dev.metro2033.launcher;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The shop catalogue, loaded from the metro_shop_catalog.json asset. */
final class MetroShopCatalog {
    /** One entry of the catalogue. */
    static final class Item {
        /** The item's slot; equals its index in the catalogue. */
        final int slot;

        /** How many units one purchase of an ammo box gives (at least 1). */
        final int unit;

        /** The category key; it decides the item's group. */
        final String category;
        final String cls;
        final String name;
        final boolean enabled;

        /**
         * Missing fields fall back to defaults: slot 0, unit 1, empty strings, and enabled true.
         */
        Item(JSONObject o) {
            slot = o.optInt("slot");
            // A unit of zero or less becomes 1, so one purchase always yields at least one unit.
            unit = Math.max(1, o.optInt("unit", 1));
            category = o.optString("category");
            cls = o.optString("class");
            name = o.optString("name");
            enabled = o.optBoolean("enabled", true);
        }

        boolean ammo() {
            return "ammo".equals(category);
        }

        /** The swap group of a weapon category, or {@code null} for items outside any group. */
        String group() {
            // Shotgun and air share the "heavy" group, so equipping one replaces the other. Any
            // other category, including an empty one, has no group.
            switch (category) {
                case "pistol": return "pistol";
                case "rifle":  return "rifle";
                case "shotgun":
                case "air":    return "heavy";
                case "melee":  return "melee";
                default:       return null;
            }
        }

        /** The quantity to deliver for {@code n} purchases: ammo is counted in units. */
        int count(int n) {
            // For example, an ammo box with unit 30 bought twice delivers 60. Any other item
            // bought twice delivers 2.
            return ammo() ? unit * n : n;
        }
    }

    /** The catalogue's version; part of the shop patch's cache key. */
    final int version;
    /**
     * Each item's index equals its slot; the constructor checks this.
     */
    final List<Item> items = new ArrayList<>();
    /**
     * Keeps the keys in the order the JSON iterator returned them.
     */
    final Map<String, String> categories = new LinkedHashMap<>();

    private MetroShopCatalog(Context context) {
        try (InputStream in = context.getAssets().open("metro_shop_catalog.json")) {
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies the whole asset; the loop ends when read returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0; ) sink.write(buf, 0, n);
            JSONObject root = new JSONObject(sink.toString("UTF-8"));
            // A missing "version", "categories" or "items" entry, or malformed JSON, ends up in
            // the IllegalStateException below, with the cause attached.
            version = root.getInt("version");
            JSONObject cats = root.getJSONObject("categories");
            for (Iterator<String> it = cats.keys(); it.hasNext(); ) {
                String key = it.next();
                categories.put(key, cats.getString(key));
            }
            JSONArray list = root.getJSONArray("items");
            for (int i = 0; i < list.length(); i++) items.add(new Item(list.getJSONObject(i)));
        } catch (Exception e) {
            throw new IllegalStateException("\u041a\u0430\u0442\u0430\u043b\u043e\u0433 \u043c\u0430\u0433\u0430\u0437\u0438\u043d\u0430 \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d", e);
        }
        // Slots must equal the list indices, since items are looked up by index.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).slot != i)
                throw new IllegalStateException("\u041a\u0430\u0442\u0430\u043b\u043e\u0433 \u043c\u0430\u0433\u0430\u0437\u0438\u043d\u0430: \u0441\u043b\u043e\u0442\u044b \u0434\u043e\u043b\u0436\u043d\u044b \u0438\u0434\u0442\u0438 \u043f\u043e\u0434\u0440\u044f\u0434");
    }

    /** The catalogue, loaded once and cached. */
    static synchronized MetroShopCatalog get(Context context) {
        // Built once per process, and later calls ignore their context. A failed load throws and
        // leaves the cache empty, so the next call tries again.
        if (cached == null) cached = new MetroShopCatalog(context);
        return cached;
    }

    private static MetroShopCatalog cached;

    /** The item with this slot, or null when the slot is out of range. */
    Item bySlot(int slot) {
        // Relies on each slot equalling its index.
        return slot >= 0 && slot < items.size() ? items.get(slot) : null;
    }

    /** The item with this class name; an aliased class name resolves to its target's item. */
    Item byClass(String cls) {
        // A direct match wins over an alias. An alias resolves through one recursive lookup of its
        // target's full class name.
        for (Item it : items) if (it.cls.equals(cls)) return it;
        for (String[] alias : ALIASES)
            if (cls.equals("_G.config.entity." + alias[0]))
                return byClass("_G.config.entity." + alias[1]);
        return null;
    }

    /** Comma-separated class names of all items in the group, followed by the aliases
     * whose target is in the group. */
    String groupClasses(String group) {
        // Example: "a,b,_G.config.entity.wpn_ak74". An alias is only appended when its target
        // already appeared as a group item, so a leading comma cannot occur.
        StringBuilder sb = new StringBuilder();
        for (Item it : items)
            if (group.equals(it.group())) {
                if (sb.length() > 0) sb.append(',');
                sb.append(it.cls);
            }
        for (String[] alias : ALIASES) {
            Item target = byClass("_G.config.entity." + alias[1]);
            if (target != null && group.equals(target.group()))
                sb.append(",_G.config.entity.").append(alias[0]);
        }
        return sb.toString();
    }

    /** Class names (without the _G.config.entity. prefix) mapped to the catalogue class
     * they stand for. */
    private static final String[][] ALIASES = {
        {"wpn_ak74", "wpn_ak74_fx"},            {"wpn_ubludok", "wpn_ak74_fx"},
        {"wpn_ubludok_fx", "wpn_ak74_fx"},      {"wpn_ak74_fixed", "wpn_ak74_fx"},
        {"wpn_ak74_optics_test", "wpn_ak_74_optics"},
        {"wpn_ak74_relsa", "wpn_ak_74_optics"},
        {"wpn_uboynicheg", "wpn_uboynicheg_fx"}};

    /** The template class for each slot: an empty string for disabled items and for
     * grouped weapons that are not in {@code weapons}. */
    String[] templateClasses(Set<Integer> weapons) {
        // Indexed by slot. An enabled item with no group, such as ammo, always keeps its class.
        String[] out = new String[items.size()];
        for (int i = 0; i < out.length; i++) {
            Item it = items.get(i);
            out[i] = it.enabled && (it.group() == null || weapons.contains(it.slot)) ? it.cls : "";
        }
        return out;
    }
}
