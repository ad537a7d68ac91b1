/*
 * Downloads a TV guide, parses it, and returns the result as JSON with HTTP cache data for the
 * next request. signature hashes the request so that fetch can decide whether a saved ETag or
 * Last-Modified value still applies and send conditional headers. A 304 reply returns the old
 * cache. Any other 2xx body passes through a counting stream into JsonGuide or XmlGuide, chosen by
 * format. With a Context and a cacheKey, the parsed guide is written through GuideStore.Writer,
 * optionally merged with an earlier store, then published and sampled. Progress and saving events
 * go to MainActivity only when the caller passed one.
 */
package tv.veldedor;

import android.content.Context;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuideFetch {
    /**
     * Hashes every request field that shapes the parsed guide, so an unchanged request keeps its
     * cached signature. Header names are lowercased and sorted. Channel ids and names are
     * deduplicated and sorted, so order does not change the hash; they are kept as given, as the
     * filter below uses them.
     */
    static String signature(JSONObject request) throws Exception {
        // A TreeMap keeps header keys sorted, so the hash input does not depend on JSON key order.
        // If two keys differ only by case, whichever comes last in iteration wins.
        TreeMap<String, String> headers = new TreeMap<>();
        JSONObject source = request.optJSONObject("headers");
        if (source != null) {
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                headers.put(key.toLowerCase(Locale.ROOT), source.optString(key));
            }
        }
        TreeSet<String> ids = new TreeSet<>(), names = new TreeSet<>();
        JSONArray idSource = request.optJSONArray("channelIds");
        if (idSource != null) for (int i = 0; i < idSource.length(); i++) ids.add(idSource.optString(i));
        JSONArray nameSource = request.optJSONArray("channelNames");
        if (nameSource != null) for (int i = 0; i < nameSource.length(); i++) names.add(nameSource.optString(i));
        // Days defaults to 3, as in fetch. Changing the fixed tag at the end changes every
        // signature, so no earlier cache entry can match.
        String identity = request.getString("url") + "\n" + new JSONObject(headers) + "\n" + new JSONArray(ids) + "\n" + new JSONArray(names) + "\n" + request.optString("format") + "\n" + request.optInt("days", 3) + "\nstable-store-v4-filtered";
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
        StringBuilder value = new StringBuilder();
        // The mask turns the signed byte into 0..255 before formatting, so -1 becomes 255 and
        // prints as "ff" rather than a negative value.
        for (byte part : digest) value.append(String.format(Locale.ROOT, "%02x", part & 255));
        return value.toString();
    }

    static JSONObject fetch(JSONObject request) throws Exception {
        return fetch(null, request);
    }

    static JSONObject fetch(Context owner, JSONObject request) throws Exception {
        long started = System.currentTimeMillis();
        // Reset to a fresh five-minute window once the connection opens.
        long deadline = started + 300000L;
        // The signature is taken before the conditional headers are added below, so they never
        // affect it.
        String signature = signature(request);
        // Copying through toString lets the conditional headers go into a separate object, which
        // then replaces the request's headers.
        JSONObject headers = request.optJSONObject("headers") == null ? new JSONObject() : new JSONObject(request.optJSONObject("headers").toString());
        JSONObject cache = request.optJSONObject("httpCache");
        // Native storage needs both a Context and a non-empty cacheKey. Without either, the guide
        // is parsed in memory only.
        boolean nativeRequested = owner != null && !request.optString("cacheKey").isEmpty();
        // Reuse needs hasCache, a cache object and a matching signature. For native storage, the
        // store named by storeCache must also exist, or a 304 would leave nothing to show.
        boolean reuse = request.optBoolean("hasCache") && cache != null && signature.equals(cache.optString("signature")) &&
                (!nativeRequested || GuideStore.exists(owner, request.optJSONObject("storeCache")));
        if (reuse) {
            if (!cache.optString("etag").isEmpty()) headers.put("If-None-Match", cache.optString("etag"));
            if (!cache.optString("modified").isEmpty()) headers.put("If-Modified-Since", cache.optString("modified"));
        }
        // Fails early when the request has no URL
        request.getString("url");
        request.put("headers", headers);
        JSONObject result;
        // Try-with-resources closes the response on every path, including parse failures.
        try (Net.Response response = GuideDownload.open(owner, request)) {
            deadline = System.currentTimeMillis() + 300000L;
            if (response.status == 304) {
                // The server says nothing changed, but no usable local copy is known, so there is
                // nothing to return.
                if (!reuse) throw new IOException("Guide server returned unchanged data without a usable local guide. Retry refresh.");
                // The previous httpCache is returned unchanged, so the next request sends the same
                // validators.
                result = new JSONObject().put("notModified", true).put("httpCache", cache).put("elapsedMs", System.currentTimeMillis() - started);
            } else {
                if (response.status < 200 || response.status >= 300) throw new IOException("Guide server returned HTTP " + response.status);
                // These sets use the ids and names as given, as the signature does.
                Set<String> wanted = new HashSet<>(), selectedNames = new HashSet<>();
                JSONArray appliedChannels = request.optJSONArray("channelIds");
                if (appliedChannels != null) for (int index = 0; index < appliedChannels.length(); index++) wanted.add(appliedChannels.optString(index));
                JSONArray appliedNames = request.optJSONArray("channelNames");
                if (appliedNames != null) for (int index = 0; index < appliedNames.length(); index++) selectedNames.add(appliedNames.optString(index));
                // Single-element arrays let the anonymous stream and the progress code update
                // counts shared with this method.
                final long[] processedBytes = {0L};
                long[] lastProgress = {0L};
                // The 64 KiB buffer sits below the counter, so processedBytes counts bytes handed
                // to the parser, not network reads.
                FilterInputStream budget = new FilterInputStream(new BufferedInputStream(response.stream, 65536)) {
                    ProcessingBudget limit = new ProcessingBudget();
                    private void check() {
                        // Runs before each read with the count so far. Any throwable from the
                        // budget check is rethrown unchecked through read, aborting the parse.
                        try { limit.check(processedBytes[0]); reportProgress(); } catch (Throwable error) { throw sneaky(error); }
                    }
                    private void reportProgress() {
                        try {
                            long now = SystemClock.elapsedRealtime();
                            // Progress is sent at most once per 2000 ms of elapsed real time.
                            // Because lastProgress starts at 0, the first check normally reports
                            // at once.
                            if (now - lastProgress[0] < 2000L) return;
                            lastProgress[0] = now;
                            if (owner instanceof MainActivity activity) {
                                JSONObject progress = new JSONObject();
                                progress.put("key", request.optString("cacheKey"));
                                progress.put("processedBytes", processedBytes[0]);
                                activity.event("guideProgress151", progress);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // Rethrows any throwable without declaring it
                    @SuppressWarnings("unchecked")
                    private <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
                        throw (T) thrown;
                    }
                    @Override public int read() throws IOException { check(); int value = super.read(); if (value >= 0) processedBytes[0]++; return value; }
                    @Override public int read(byte[] buffer, int offset, int length) throws IOException { check(); int count = super.read(buffer, offset, length); if (count > 0) processedBytes[0] += count; return count; }
                };
                JSONObject parsed;
                if (nativeRequested) {
                    // The writer is closed when this block ends, after publish or after a failure.
                    try (GuideStore.Writer nativeStore = new GuideStore.Writer(owner, request.getString("cacheKey"))) {
                        Map<String, Object> guide = "stalker".equals(request.optString("format"))
                                ? JsonGuide.parse(budget, wanted, System.currentTimeMillis(), request.optInt("days", 3), nativeStore)
                                : XmlGuide.parse(budget, wanted, selectedNames, System.currentTimeMillis(), request.optInt("days", 3), nativeStore);
                        // The saving event fires after parsing finishes, before merging and
                        // publishing.
                        saving(owner, request);
                        parsed = new JSONObject(guide);
                        if (request.optBoolean("mergeExisting")) {
                            // mergeUnchanged runs for every merge. mergeMemory only runs when no
                            // mergeStore was given.
                            nativeStore.mergeUnchanged(request.optJSONObject("mergeStore"));
                            if (request.optJSONObject("mergeStore") == null) nativeStore.mergeMemory(request.optJSONObject("mergeGuide"));
                        }
                        JSONObject store = nativeStore.publish();
                        parsed.put("nativeStore", store).put("complete", true);
                        // Builds one single-id item per wanted channel, stopping at 32. With 40
                        // ids the loop breaks after the 32nd, and which 32 depends on HashSet
                        // order.
                        JSONArray ids = new JSONArray(); for (String id : wanted) { ids.put(new JSONObject().put("ids", new JSONArray().put(id))); if (ids.length() >= 32) break; }
                        // Only the programs object from the query result is kept under programs.
                        parsed.put("programs", GuideStore.query(owner, new JSONObject().put("store", store).put("items", ids)).getJSONObject("programs"));
                    }
                } else {
                    Map<String, Object> guide = "stalker".equals(request.optString("format")) ? JsonGuide.parse(budget, wanted, System.currentTimeMillis(), request.optInt("days", 3)) : XmlGuide.parse(budget, wanted, selectedNames, System.currentTimeMillis(), request.optInt("days", 3));
                    parsed = new JSONObject(guide);
                }
                // Missing validators are stored as empty strings, which the reuse path skips when
                // adding conditional headers.
                String etag = response.connection.getHeaderField("ETag"), modified = response.connection.getHeaderField("Last-Modified");
                result = parsed.put("httpCache", new JSONObject().put("signature", signature).put("etag", etag == null ? "" : etag).put("modified", modified == null ? "" : modified)).put("elapsedMs", System.currentTimeMillis() - started).put("processedBytes", processedBytes[0]);
            }
        }
        // Reached only when no exception escaped, so a failed fetch never reports completion.
        GuideDownload.completed(owner, request);
        return result;
    }
    /**
     * Sends the saving event only to a MainActivity and ignores any failure.
     */
    static void saving(Context context, JSONObject request) {
        try {
            if (context instanceof MainActivity activity) {
                JSONObject event = new JSONObject(); event.put("key", request.optString("cacheKey")); activity.event("guideSaving3", event);
            }
        } catch (Exception ignored) {}
    }
}
