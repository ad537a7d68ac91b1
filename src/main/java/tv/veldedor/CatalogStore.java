/*
 * Stores JSON catalog records encrypted with AES-GCM in a private SQLite table keyed by storage
 * key, and answers searches over them. A catalog root record carries a fingerprint, a preview
 * array and a part count; each part is a separate record with an "items" array, named either by
 * the root's partKeys array or as key-generation-index. Each static entry point opens a store with
 * Store.key(), works through it and closes it through try-with-resources. Several of them fall
 * back to Vault when a record is absent and copy what they find into the table. startup gathers
 * verified live catalogs and guides and turns per-entry failures into error objects.
 */
package tv.veldedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one open database handle for its lifetime, so every instance must be closed; the static
 * helpers do this with try-with-resources.
 */
final class CatalogStore implements AutoCloseable {
    private final SQLiteDatabase db;
    private final SecretKey key;

    CatalogStore(Context context, SecretKey key) {
        this.key = key;
        db = context.openOrCreateDatabase("wulver-catalogs.db", Context.MODE_PRIVATE, null);
        // storage_key is the primary key, so write can overwrite a row in place and read needs at
        // most one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS entries (storage_key TEXT PRIMARY KEY, payload BLOB NOT NULL)");
    }

    static JSONObject lookup(Context context, JSONObject request) throws Exception {
        String catalog = request.getString("key");
        String target = request.getString("id");
        // The catalog key must pass accepts and the id is capped at 1,000 characters; otherwise
        // the whole lookup fails rather than returning null.
        if (!accepts(catalog) || target.length() > 1_000) throw new IOException("Invalid title lookup.");
        try (var store = new CatalogStore(context, Store.key())) {
            var saved = store.read(catalog);
            if (saved == null) return null;
            boolean match = false;
            var accepted = request.optJSONArray("fingerprints");
            // match turns true if any requested fingerprint equals the saved one; a missing
            // fingerprints array leaves it false, so the lookup returns null.
            for (int i = 0; accepted != null && i < accepted.length(); i++) match |= saved.optString("fingerprint").equals(accepted.optString(i));
            if (!match) return null;
            var preview = findItem(saved.optJSONArray("preview"), target);
            if (preview != null) return preview;
            int parts = saved.optInt("parts");
            // A missing "parts" reads as 0, so only the preview is searched; counts outside
            // 0..10,000 throw.
            if (parts < 0 || parts > 10_000) throw new IOException("Invalid saved catalog index.");
            var paths = saved.optJSONArray("partKeys");
            for (int i = 0; i < parts; i++) {
                // With partKeys, entry i must exist or getString throws; without it the name is
                // built, e.g. catalog "library-a", generation "g7", i 2 gives "library-a-g7-2".
                // Absent part records are skipped.
                String path = paths != null ? paths.getString(i) : catalog + "-" + saved.getString("generation") + "-" + i;
                var page = store.read(path);
                var item = findItem(page == null ? null : page.optJSONArray("items"), target);
                if (item != null) return item;
            }
            return null;
        }
    }

    /**
     * Normalizes a title for equality tests, and the step order matters: "[EN] The Matrix HD
     * (1999)" lowercases, loses "[en] ", then "(1999)", then "hd", then spaces, giving
     * "thematrix". The year comes off before the quality word, so in "the matrix (1999) hd" the
     * year is not at the end, is kept, and the result is "thematrix1999".
     */
    static String titleName(String title) {
        return title.toLowerCase(Locale.ROOT)
            .replaceFirst("^\\s*(?:\\[[a-z]{2,4}\\]|[a-z]{2,3}\\s*[|:])\\s*", "")
            .replaceFirst("\\s*\\(\\d{4}\\)\\s*$", "")
            .replaceFirst("\\s+(?:fhd|uhd|hd|sd|4k)$", "")
            .replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * Scans sources in order, preview before parts, and pairs each query with the first item whose
     * normalized name matches and whose year fits. Each query is matched at most once, and results
     * list query indexes in the order they were found.
     */
    static JSONArray matches(Context context, JSONObject request) throws Exception {
        var queries = request.getJSONArray("queries");
        var sources = request.getJSONArray("sources");
        var result = new JSONArray();
        // Requests are limited to 60 queries and 32 sources.
        if (queries.length() > 60 || sources.length() > 32) throw new IOException("Too many catalog matches.");
        var found = new HashSet<Integer>();
        var names = new String[queries.length()];
        var years = new int[queries.length()];
        for (int i = 0; i < queries.length(); i++) {
            names[i] = titleName(queries.getJSONObject(i).optString("title"));
            years[i] = queries.getJSONObject(i).optInt("year");
        }
        try (var store = new CatalogStore(context, Store.key())) {
        for (int source = 0; source < sources.length(); source++) {
            var item = sources.getJSONObject(source);
            String catalog = item.getString("key");
            // A bad key fails the whole request, whereas a missing record or a fingerprint
            // mismatch only skips that source.
            if (!accepts(catalog)) throw new IOException("Invalid catalog key.");
            var saved = store.read(catalog);
            if (saved == null) continue;
            boolean match = false;
            var accepted = item.getJSONArray("fingerprints");
            // Unlike lookup, the fingerprints array is required here; getJSONArray throws when it
            // is absent.
            for (int i = 0; i < accepted.length(); i++) match |= saved.optString("fingerprint").equals(accepted.optString(i));
            if (!match) continue;
            int parts = saved.optInt("parts");
            // An out-of-range part count skips this source instead of failing the request.
            if (parts < 0 || parts > 10_000) continue;
            var paths = saved.optJSONArray("partKeys");
            // Index -1 stands for the preview array, so it is searched before part 0.
            for (int part = -1; part < parts; part++) {
                JSONArray items;
                if (part < 0) items = saved.optJSONArray("preview");
                else {
                    String path = paths != null ? paths.getString(part) : catalog + "-" + saved.getString("generation") + "-" + part;
                    var page = store.read(path);
                    items = page == null ? null : page.optJSONArray("items");
                }
                for (int entry = 0; items != null && entry < items.length(); entry++) {
                    var value = items.optJSONObject(entry);
                    if (value == null) continue;
                    var title = titleName(value.optString("name"));
                    // Items whose name normalizes to nothing are never matched.
                    if (title.isEmpty()) continue;
                    for (int query = 0; query < queries.length(); query++) {
                        if (found.contains(query)) continue;
                        int expected = years[query];
                        int actual = value.optInt("year");
                        // When the item has no year, it is read from a trailing "(dddd)" in the
                        // raw name, e.g. "Dune (2021)" gives 2021.
                        if (actual == 0) {
                            var matcher = Pattern.compile("\\((\\d{4})\\)\\s*$").matcher(value.optString("name"));
                            if (matcher.find()) actual = Integer.parseInt(matcher.group(1));
                        }
                        // A year of 0 on either side acts as a wildcard: query 2021 with item 1984
                        // is rejected, while query 0 accepts any year.
                        if (title.equals(names[query]) && (expected == 0 || actual == 0 || expected == actual)) {
                            result.put(new JSONObject().put("query", query).put("item", value));
                            found.add(query);
                        }
                    }
                }
                // Checked after the preview and after each part, so the remaining parts are not
                // decrypted once every query has a match.
                if (found.size() == queries.length()) return result;
            }
        }
        return result;
        }
    }

    /**
     * Returns the first object whose "id" string equals target; a null array and non-object
     * entries are skipped.
     */
    static JSONObject findItem(JSONArray items, String target) {
        for (int index = 0; items != null && index < items.length(); index++) {
            var item = items.optJSONObject(index);
            if (item != null && target.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /**
     * Every key derived from request data passes through this check: it must begin with "library-"
     * and use only ASCII letters, digits, underscores and hyphens.
     */
    static boolean accepts(String key) {
        return key.startsWith("library-") && key.matches("[A-Za-z0-9_-]+");
    }

    /**
     * Returns null when no row exists. The payload is a length byte of 12, a 12-byte IV, then
     * ciphertext with a 128-bit tag, so 29 bytes is the smallest valid size. doFinal throws if the
     * tag does not verify.
     */
    JSONObject read(String storageKey) throws Exception {
        try (var cursor = db.rawQuery("SELECT payload FROM entries WHERE storage_key=?", new String[]{ storageKey })) {
            if (!cursor.moveToFirst()) return null;
            var data = cursor.getBlob(0);
            if (data.length < 29 || data[0] != 12) throw new IOException("Invalid saved catalog");
            var iv = Arrays.copyOfRange(data, 1, 13);
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            return new JSONObject(new String(cipher.doFinal(data, 13, data.length - 13), StandardCharsets.UTF_8));
        }
    }

    void write(String storageKey, JSONObject value) throws Exception {
        if (!accepts(storageKey)) throw new IOException("Invalid catalog key");
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Initializing without parameters lets the provider generate a new IV for this write,
        // which getIV then returns for storage.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Stored layout: IV length byte, IV, then ciphertext with tag.
        var output = new ByteArrayOutputStream();
        output.write(12);
        output.write(cipher.getIV());
        output.write(cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)));
        var row = new ContentValues();
        row.put("storage_key", storageKey);
        row.put("payload", output.toByteArray());
        // CONFLICT_REPLACE overwrites an existing row with the same key; a result of -1 means the
        // insert failed.
        if (db.insertWithOnConflict("entries", null, row, SQLiteDatabase.CONFLICT_REPLACE) < 0) throw new IOException("Could not save catalog database");
    }

    /**
     * Deleting a key that has no row does nothing.
     */
    void delete(String storageKey) {
        db.delete("entries", "storage_key=?", new String[]{ storageKey });
    }

    @Override public void close() { db.close(); }

    /**
     * On a miss in the table, a record found through Vault.read is written back, so the next read
     * of that key is served from the database.
     */
    static JSONObject read(Context context, String key) throws Exception {
        try (var store = new CatalogStore(context, Store.key())) {
            var result = store.read(key);
            if (result != null) return result;
            var legacy = Vault.read(context, key);
            if (legacy != null) store.write(key, legacy);
            return legacy;
        }
    }

    static void write(Context context, String key, JSONObject value) throws Exception {
        try (var store = new CatalogStore(context, Store.key())) { store.write(key, value); }
    }

    /**
     * Removes the row and also the file at Vault.path. Returns true when that file is gone,
     * whether or not it existed.
     */
    static boolean delete(Context context, String key) throws Exception {
        try (var store = new CatalogStore(context, Store.key())) { store.delete(key); }
        var legacy = Vault.path(context, key);
        return !legacy.exists() || legacy.delete();
    }

    /**
     * Reads up to 12 consecutive parts, e.g. from 3, count 2, key "library-a", generation "g"
     * gives "library-a-g-3" and "library-a-g-4". Missing parts appear as JSONObject.NULL so that
     * positions line up with indexes.
     */
    static JSONArray parts(Context context, JSONObject request) throws Exception {
        String prefix = request.getString("key") + "-" + request.getString("generation") + "-";
        int from = request.getInt("from");
        int count = request.getInt("count");
        // Checking prefix plus from validates the key and the generation characters in one call.
        if (from < 0 || count < 0 || count > 12 || !accepts(prefix + from)) throw new IOException("Invalid catalog page");
        var result = new JSONArray();
        try (var store = new CatalogStore(context, Store.key())) {
            for (int index = from; index < from + count; index++) {
            String key = request.optJSONArray("keys") != null
                ? request.getJSONArray("keys").getString(index - from)
                : prefix + index;
            // Keys taken from the request's keys array must still sit under the requested catalog
            // key.
            if (!accepts(key) || !key.startsWith(request.getString("key") + "-")) throw new IOException("Invalid catalog part");
            var value = store.read(key);
            if (value == null) {
                value = Vault.read(context, key);
                if (value != null) store.write(key, value);
            }
            result.put(value != null ? value : JSONObject.NULL);
            }
        }
        return result;
    }

    /**
     * Assembles a full live catalog. The root must have schema 1 and a matching fingerprint, every
     * part must exist with an items array, and the item total must equal count. Returns a parsed
     * copy of the root without preview, with the joined items added.
     */
    JSONObject readCompleteLive(String key, JSONArray accepted) throws Exception {
        if (!accepts(key) || !key.endsWith("-live")) throw new IOException("Invalid live catalog key");
        var catalog = read(key);
        if (catalog == null) return null;
        if (catalog.optInt("schema") != 1) return null;
        boolean match = false;
        for (int i = 0; i < accepted.length(); i++) match |= catalog.optString("fingerprint").equals(accepted.optString(i));
        if (!match) return null;
        int count = catalog.getInt("count");
        int parts = catalog.getInt("parts");
        String generation = catalog.getString("generation");
        // Parts are capped at ceil(count / 300) + 1: count 601 gives (601 + 299) / 300 = 3, so up
        // to 4 parts.
        if (count < 0 || parts < 0 || parts > (count + 299) / 300 + 1 || !generation.matches("[A-Za-z0-9_-]+")) {
            throw new IOException("Invalid saved live catalog");
        }
        var items = new JSONArray();
        for (int part = 0; part < parts; part++) {
            String partKey = catalog.optJSONArray("partKeys") != null
                ? catalog.getJSONArray("partKeys").getString(part)
                : key + "-" + generation + "-" + part;
            if (!accepts(partKey) || !partKey.startsWith(key + "-")) throw new IOException("Invalid saved part");
            var page = read(partKey);
            if (page == null || !(page.opt("items") instanceof JSONArray)) {
                throw new IOException("Incomplete saved live catalog");
            }
            var pageItems = page.getJSONArray("items");
            // getJSONObject throws on any non-object entry, so mixed arrays count as corrupt.
            for (int i = 0; i < pageItems.length(); i++) items.put(pageItems.getJSONObject(i));
        }
        if (items.length() != count) throw new IOException("Incomplete saved live catalog");
        var result = new JSONObject(catalog.toString());
        result.remove("preview");
        return result.put("items", items);
    }

    static JSONObject startup(Context context, JSONObject request) throws Exception {
        var services = request.getJSONArray("services");
        var catalogs = new JSONArray();
        var guides = new JSONArray();
        var errors = new JSONArray();
        try (var store = new CatalogStore(context, Store.key())) {
            for (int index = 0; index < services.length(); index++) {
                var service = services.getJSONObject(index);
                String id = service.getString("id");
                String key = service.getString("key");
                try {
                    if (!accepts(key) || !key.equals("library-" + id + "-live")) throw new IOException("Invalid service key");
                    if (store.read(key) == null) {
                        var catalog = Vault.read(context, key);
                        if (catalog != null) {
                            String generation = catalog.optString("generation");
                            // Copies the parts before the root, and partKeys is ignored here. If a
                            // part write throws, the root stays absent, and the next startup
                            // attempts the copy again.
                            for (int part = 0; part < catalog.optInt("parts"); part++) {
                                String partKey = key + "-" + generation + "-" + part;
                                var page = Vault.read(context, partKey);
                                if (page != null) store.write(partKey, page);
                            }
                            store.write(key, catalog);
                        }
                    }
                    var live = store.readCompleteLive(key, service.getJSONArray("fingerprints"));
                    if (live == null) {
                        var legacy = Vault.read(context, "catalog-" + id);
                        if (legacy != null && legacy.opt("items") instanceof JSONArray) {
                            // The Vault record is reparsed into a new object, the first requested
                            // fingerprint is attached and "legacy" is set to true.
                            live = new JSONObject(legacy.toString())
                                .put("fingerprint", service.getJSONArray("fingerprints").getString(0))
                                .put("legacy", true);
                        }
                    }
                    if (live != null) catalogs.put(new JSONObject().put("id", id).put("value", live));
                } catch (Exception error) {
                    // The message names the service by its 1-based position in the request.
                    errors.put(new JSONObject()
                        .put("id", id)
                        .put("message", "Saved live catalog needs repair for service " + (index + 1)));
                }
            }
        }
        var guideKeys = request.optJSONArray("guideKeys");
        for (int index = 0; guideKeys != null && index < guideKeys.length(); index++) {
            String key = guideKeys.getString(index);
            try {
                // Keys that do not match the guide or extra pattern are skipped silently rather
                // than reported as errors.
                if (!key.matches("(guide|extra)-[A-Za-z0-9_-]+")) continue;
                var value = Vault.read(context, key);
                if (value == null) {
                    // The guide is looked up in Vault first; a hit from GuideStore.saved is
                    // written into Vault, so Vault serves it on later calls.
                    value = GuideStore.saved(context, key);
                    if (value != null) Vault.write(context, key, value);
                }
                if (value != null) guides.put(new JSONObject().put("key", key).put("value", value));
            } catch (Exception error) {
                errors.put(new JSONObject().put("message", "A saved guide needs repair"));
            }
        }
        return new JSONObject()
            .put("schema", 1)
            .put("catalogs", catalogs)
            .put("guides", guides)
            .put("errors", errors);
    }
}
