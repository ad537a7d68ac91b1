/*
 * Links the app to a Trakt account and keeps playback progress in step with it. Sign-in runs
 * either as a device code flow (beginDevice, then pollDevice repeatedly) or as a browser
 * authorization with PKCE (begin, then complete with the redirect URI). Tokens are stored per
 * client id, and api() wraps request() with access() so calls refresh tokens when needed. report
 * queues progress rows in an outbox that flushPending drains on a single background thread,
 * resolving titles through identify and posting scrobbles. sessionGeneration is captured by queued
 * work and bumped on every sign-in and disconnect, so stale work gives up instead of touching
 * another session's data.
 */
package tv.veldedor;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All state is static: the identity cache, the report executor and the session generation are
 * shared by every caller in the process.
 */
final class TraktSync {
    /**
     * When the configured client id equals this value, storageKey leaves storage keys unsuffixed.
     */
    private static final String DEVELOPMENT_CLIENT_ID = "YOUR_TRAKT_CLIENT_ID";
    /**
     * PENDING holds the browser sign-in state, verifier and expiry; SESSION holds the token set.
     */
    private static final String AUTH = "https://auth.trakt.tv", API = "https://api.trakt.tv", PENDING = "trakt-pending", SESSION = "trakt-session";
    /**
     * Fifteen minutes in milliseconds: how long a browser sign-in started by begin can still be
     * completed.
     */
    private static final long AUTH_TIMEOUT = 15 * 60_000L;
    /**
     * Matches a trailing four-digit year in parentheses: for "Heat (1995)", group 1 is "1995" and
     * the match starts at the space before the parenthesis.
     */
    private static final Pattern TITLE_YEAR = Pattern.compile("\\s*\\((\\d{4})\\)\\s*$");
    /**
     * Keyed by the full details JSON text; every access synchronizes on the map itself.
     */
    private static final LinkedHashMap<String, JSONObject> IDENTITIES = new LinkedHashMap<>();
    /**
     * One worker thread runs report and retryPending tasks in submission order, so their outbox
     * read-modify-write steps never interleave.
     */
    private static final ExecutorService REPORTS = Executors.newSingleThreadExecutor();
    /**
     * Volatile so tasks can read it outside the class lock; a task that captured an older value
     * abandons its work.
     */
    private static volatile long sessionGeneration;

    private TraktSync() {}

    static String redirect(Context context) { return context.getString(R.string.trakt_redirect_uri); }
    private static String clientId(Context context) { return context.getString(R.string.trakt_client_id); }
    // Non-development client ids get their own storage slots so sessions never mix.
    private static String storageKey(Context context, String base) {
        // With a client id of "abc", the base "trakt-session" becomes "trakt-session-abc".
        String id = clientId(context);
        return DEVELOPMENT_CLIENT_ID.equals(id) ? base : base + "-" + id;
    }

    /**
     * 32 random bytes, base64url-encoded without padding, give a 43-character string; used for
     * both the OAuth state and the PKCE verifier.
     */
    private static String random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The generation is captured before the network call, so a sign-in or disconnect that
     * completes meanwhile makes the later poll return "cancelled".
     */
    static DeviceSession beginDevice(Context context) throws Exception {
        long generation = sessionGeneration;
        JSONObject response = (JSONObject) request(context, AUTH, "/oauth/device/code", null, new JSONObject().put("client_id", clientId(context)));
        return new DeviceSession(response, generation);
    }

    /**
     * Returns "cancelled", "expired", "pending", "denied" or "connected" and rethrows other
     * failures; the caller keeps polling every session.interval seconds while it gets "pending".
     */
    static String pollDevice(Context context, DeviceSession session) throws Exception {
        if (session.cancelled) return "cancelled";
        if (session.expired()) return "expired";
        try {
            JSONObject tokens = (JSONObject) request(context, AUTH, "/oauth/device/token", null,
                    new JSONObject().put("client_id", clientId(context)).put("code", session.deviceCode));
            // Both tokens are required, because access() later needs the refresh token.
            if (tokens.optString("access_token").isEmpty() || tokens.optString("refresh_token").isEmpty()) {
                throw new IOException("Trakt returned incomplete sign-in information.");
            }
            // Class lock first, then session lock: complete and disconnect hold the class lock,
            // and cancel() holds only the session lock, so the check below cannot race with
            // either.
            synchronized (TraktSync.class) {
                synchronized (session) {
                    if (session.cancelled || session.generation != sessionGeneration) return "cancelled";
                    Vault.write(context, storageKey(context, SESSION),
                            tokens.put("expires", System.currentTimeMillis() + tokens.optLong("expires_in", 604800) * 1000));
                    // The outbox is emptied so rows queued under an earlier account are never
                    // uploaded for this one.
                    Vault.write(context, storageKey(context, "trakt-outbox"), new JSONObject());
                    sessionGeneration++;
                }
            }
            return "connected";
        } catch (ApiError error) {
            // A 400 reply here is treated as "not yet approved", so polling continues.
            if (error.status == 400) return "pending";
            if (error.status == 403 || error.status == 418) return "denied";
            if (error.status == 404 || error.status == 409 || error.status == 410) return "expired";
            // On 429 the interval grows by 5 seconds up to 60, e.g. 5, 10, 15, and so on until it
            // reaches 60.
            if (error.status == 429) { session.interval = Math.min(60, session.interval + 5); return "pending"; }
            throw error;
        }
    }

    /**
     * Starting again overwrites any earlier pending entry, so only the newest browser sign-in can
     * be completed.
     */
    static synchronized Uri begin(Context context) throws Exception {
        String state = random(), verifier = random();
        Vault.write(context, storageKey(context, PENDING), new JSONObject().put("state", state).put("verifier", verifier)
                .put("expires", System.currentTimeMillis() + AUTH_TIMEOUT));
        // The challenge is the SHA-256 of the verifier in base64url without padding; US_ASCII
        // suffices because the verifier uses only that alphabet.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        String challenge = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return Uri.parse(AUTH + "/oauth/authorize").buildUpon().appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId(context)).appendQueryParameter("redirect_uri", redirect(context))
                .appendQueryParameter("state", state).appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "S256").build();
    }

    static synchronized void complete(Context context, Uri uri) throws Exception {
        Uri expected = Uri.parse(redirect(context));
        // Scheme, authority and path must equal the configured redirect URI; the query is checked
        // separately below.
        if (uri == null || !expected.getScheme().equals(uri.getScheme()) || !expected.getEncodedAuthority().equals(uri.getEncodedAuthority())
                || !expected.getPath().equals(uri.getPath())) throw new IOException("Invalid Trakt callback.");
        JSONObject pending = Vault.read(context, storageKey(context, PENDING));
        long expires = pending == null ? 0 : pending.optLong("expires");
        // A cleared pending entry has no expires value, so it reads as 0 and fails here; a
        // repeated callback is rejected this way.
        if (pending == null || expires < System.currentTimeMillis()
                || !pending.getString("state").equals(uri.getQueryParameter("state"))) throw new IOException("This Trakt sign-in expired or belongs to another app. Start again from Settings.");
        // The pending entry is cleared before the code exchange, so the state is single use even
        // when the exchange fails.
        Vault.write(context, storageKey(context, PENDING), new JSONObject());
        String code = uri.getQueryParameter("code");
        // A callback without a code fails here, and since the pending entry is already gone,
        // sign-in must start again.
        if (code == null || code.isEmpty()) throw new IOException("Trakt sign-in was canceled.");
        JSONObject tokens = tokens(context, new JSONObject().put("grant_type", "authorization_code").put("code", code)
                .put("client_id", clientId(context)).put("redirect_uri", redirect(context)).put("code_verifier", pending.getString("verifier")));
        // These three steps run under the class lock, because complete is synchronized, so report
        // and flushPending see either the old generation or the new one together with the emptied
        // outbox.
        Vault.write(context, storageKey(context, SESSION), tokens);
        Vault.write(context, storageKey(context, "trakt-outbox"), new JSONObject());
        sessionGeneration++;
    }

    static synchronized boolean connected(Context context) throws Exception {
        JSONObject session = Vault.read(context, storageKey(context, SESSION));
        // A cleared session is an empty object, so it counts as not connected.
        return session != null && !session.optString("access_token").isEmpty();
    }

    static synchronized void disconnect(Context context) throws Exception {
        // Session, outbox and pending entry are all overwritten with empty objects under the class
        // lock.
        Vault.write(context, storageKey(context, SESSION), new JSONObject());
        sessionGeneration++;
        Vault.write(context, storageKey(context, "trakt-outbox"), new JSONObject());
        Vault.write(context, storageKey(context, PENDING), new JSONObject());
    }

    private static JSONObject tokens(Context context, JSONObject body) throws Exception {
        JSONObject response = (JSONObject) request(context, AUTH, "/oauth/token", null, body);
        if (response.optString("access_token").isEmpty() || response.optString("refresh_token").isEmpty()) {
            throw new IOException("Trakt returned incomplete sign-in information.");
        }
        // Adds an absolute expiry in epoch milliseconds, computed the same way as in pollDevice.
        return response.put("expires", System.currentTimeMillis() + response.optLong("expires_in", 604800) * 1000);
    }

    // Returns a valid access token, refreshing it when it is about to expire or was rejected.
    private static synchronized String access(Context context, String rejected) throws Exception {
        JSONObject session = Vault.read(context, storageKey(context, SESSION));
        if (session == null || session.optString("access_token").isEmpty()) return null;
        // The stored token is reused only when more than a minute remains and it is not the token
        // just rejected; one that expires in 30 seconds is refreshed.
        String token = session.getString("access_token");
        long expires = session.optLong("expires");
        // If another thread already refreshed after a 401, the stored token differs from rejected
        // and is returned without a second refresh.
        if (expires > System.currentTimeMillis() + 60_000 && !token.equals(rejected)) return token;
        try {
            JSONObject refreshed = tokens(context, new JSONObject().put("grant_type", "refresh_token").put("client_id", clientId(context))
                    .put("refresh_token", session.getString("refresh_token")));
            Vault.write(context, storageKey(context, SESSION), refreshed); return refreshed.getString("access_token");
        } catch (ApiError error) { if (error.status == 400 || error.status == 401) disconnect(context); throw error; }
    }

    /**
     * A 401 gets exactly one retry with a token from access(context, token); a second 401, or any
     * other error, propagates.
     */
    private static Object api(Context context, String path, JSONObject body) throws Exception {
        String token = access(context, null);
        if (token == null) throw new IOException("Connect your Trakt account in Settings.");
        try { return request(context, API, path, token, body); }
        catch (ApiError error) { if (error.status != 401) throw error; String replacement = access(context, token);
            if (replacement == null) throw error; return request(context, API, path, replacement, body); }
    }

    private static Object request(Context context, String base, String path, String bearer, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so a 3xx reply becomes an ApiError.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4500); connection.setReadTimeout(5000);
        connection.setRequestProperty("User-Agent", "Prometheus Android");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("trakt-api-version", "2");
        connection.setRequestProperty("trakt-api-key", clientId(context));
        if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        try {
            // A non-null body makes this a JSON POST; otherwise the request is a GET.
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                try (OutputStream stream = connection.getOutputStream()) { stream.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new ApiError(status);
            // 204 has no body, so an empty object stands in for it; callers that cast to JSONArray
            // would fail on this.
            if (status == 204) return new JSONObject();
            try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // The 4 MiB cap is checked before each write: 4,190,000 bytes buffered plus an
                // 8192-byte read exceeds 4,194,304 and throws.
                byte[] data = new byte[8192]; for (int n; (n = stream.read(data)) != -1; ) { if (out.size() + n > 4 * 1024 * 1024) throw new IOException("Trakt response is too large."); out.write(data, 0, n); }
                // nextValue yields a JSONObject or JSONArray, and each caller casts to the shape
                // its endpoint returns.
                return new JSONTokener(out.toString("UTF-8")).nextValue();
            }
        } finally { connection.disconnect(); }
    }

    private static String normalized(String value) {
        // Decomposes, drops combining marks, lowercases and collapses each run of non-letters and
        // non-digits to a space: "Amélie: Le Film" becomes "amelie le film".
        return Normalizer.normalize(value, Normalizer.Form.NFKD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private static JSONObject matchTitle(Context context, JSONObject details, String type) throws Exception {
        String title = details.optString("title").trim();
        int year = details.optInt("year");
        Matcher yearSuffix = TITLE_YEAR.matcher(title);
        // A year in details wins over the suffix, but the suffix is always removed: "Heat (1995)"
        // with year 0 searches "Heat" with years=1995.
        if (yearSuffix.find()) {
            if (year == 0) year = Integer.parseInt(yearSuffix.group(1));
            title = title.substring(0, yearSuffix.start()).trim();
        }
        // A title that is only a year, such as "(1995)", becomes empty and returns null without
        // any request.
        if (title.isEmpty()) return null;
        JSONArray results = (JSONArray) api(context, "/search/" + type + "?query="
                + Uri.encode(title) + (year > 0 ? "&years=" + year : "") + "&limit=50", null);
        return uniqueTitle(results, type, title, year);
    }

    // Returns the single matching title, or null when nothing or more than one distinct title matches.
    static JSONObject uniqueTitle(JSONArray results, String type, String title, int year) {
        String wanted = normalized(title);
        JSONObject match = null;
        for (int i = 0; i < results.length(); i++) {
            JSONObject item = results.optJSONObject(i);
            JSONObject media = item == null ? null : item.optJSONObject(type);
            // A year of 0 turns off the year filter; results without a positive Trakt id are
            // ignored.
            if (media == null || !wanted.equals(normalized(media.optString("title"))) || year > 0 && year != media.optInt("year")
                    || traktId(media) <= 0) continue;
            // Repeated results with the same id still count as one match; ids 123 and 456 together
            // make the match ambiguous and return null.
            if (match != null && traktId(match) != traktId(media)) return null;
            match = media;
        }
        return match;
    }

    private static int traktId(JSONObject item) {
        // Returns 0 when the item or its ids are missing, which callers treat as no match.
        JSONObject ids = item == null ? null : item.optJSONObject("ids");
        return ids == null ? 0 : ids.optInt("trakt");
    }

    static JSONObject identify(Context context, JSONObject details) throws Exception {
        if (details == null || !connected(context)) return null;
        boolean episode = "episode".equals(details.optString("kind"));
        // Episodes need a seriesId, a season of 0 or more and an episode of 1 or more; any other
        // kind except movie returns null.
        if (episode && (details.optString("seriesId").isEmpty() || details.optInt("season", -1) < 0
                || details.optInt("episode") < 1)) return null;
        if (!episode && !"movie".equals(details.optString("kind"))) return null;
        // The whole details text is the cache key, so any differing field is a cache miss.
        String key = details.toString();
        String type;
        // The lock is released before the network lookups, so concurrent misses for the same key
        // each search, and the later put replaces the earlier entry.
        synchronized (IDENTITIES) {
            JSONObject cached = IDENTITIES.get(key);
            if (cached != null) return new JSONObject(cached.toString());
            type = episode ? "show" : "movie";
        }
        // Episodes are matched by searching the show title, then looked up by season and number.
        JSONObject match = matchTitle(context, details, type);
        if (match == null) return null;
        int traktId = traktId(match);
        if (!episode) return cacheIdentity(key, new JSONObject().put("kind", "movie").put("id", traktId));
        int season = details.getInt("season"), episodeNumber = details.getInt("episode");
        JSONObject episodeResult = (JSONObject) api(context, "/shows/" + traktId + "/seasons/" + season + "/episodes/" + episodeNumber, null);
        int episodeId = traktId(episodeResult);
        // An episode without a positive id returns null and is not cached, so it is looked up
        // again next time.
        return episodeId > 0 ? cacheIdentity(key, new JSONObject().put("kind", "episode").put("id", episodeId)) : null;
    }

    // Small insertion-ordered cache; the oldest entry is evicted once it holds 128. The caller gets
    // a copy, as a cache hit does, so what it adds never reaches the cached entry.
    private static JSONObject cacheIdentity(String key, JSONObject identity) throws Exception {
        synchronized (IDENTITIES) {
            if (IDENTITIES.size() >= 128) IDENTITIES.remove(IDENTITIES.keySet().iterator().next());
            IDENTITIES.put(key, identity);
        }
        return new JSONObject(identity.toString());
    }

    /**
     * Returns the identity, adding position and updated only when a matching unfinished playback
     * entry exists.
     */
    static JSONObject playback(Context context, JSONObject details) throws Exception {
        JSONObject identity = identify(context, details);
        if (identity == null) return null;
        String kind = identity.getString("kind");
        // Only the first 100 playback entries are searched.
        JSONArray entries = (JSONArray) api(context, "/sync/playback/" + (kind.equals("movie") ? "movies" : "episodes") + "?extended=full&limit=100", null);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null || traktId(entry.optJSONObject(kind)) != identity.getInt("id")) continue;
            double progress = entry.optDouble("progress");
            int runtime = entry.optJSONObject(kind).optInt("runtime");
            // Progress 25 with runtime 120 gives 25 × 120 × 600 = 1,800,000 ms, i.e. 30 minutes.
            if (progress > 0 && progress < 100 && runtime > 0) {
                try {
                    // Percent of a runtime in minutes, converted to milliseconds.
                    identity.put("position", Math.round(progress * runtime * 600));
                    // If paused_at is missing or unparsable, position is removed so it never
                    // appears without an updated time.
                    identity.put("updated", Instant.parse(entry.getString("paused_at")).toEpochMilli());
                } catch (Exception ignored) { identity.remove("position"); }
            }
            // The first entry with the same id decides the result, even when its progress is out
            // of range.
            return identity;
        }
        return identity;
    }

    static JSONObject status(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("trakt-health", Context.MODE_PRIVATE);
        // Returns every key in the file, which the writes below limit to state and updated.
        return new JSONObject(preferences.getAll());
    }
    private static void status(Context context, String state) {
        // apply() writes asynchronously, so a status read just afterwards may see the new value in
        // memory before it reaches disk.
        context.getSharedPreferences("trakt-health", Context.MODE_PRIVATE).edit().putString("state", state)
                .putLong("updated", System.currentTimeMillis()).apply();
    }

    static void retryPending(Context context) {
        // The application context is used so the queued task does not hold on to the caller's
        // context.
        Context app = context.getApplicationContext();
        REPORTS.execute(() -> {
            try { if (connected(app)) flushPending(app); }
            catch (Exception failure) { status(app, "Waiting to retry Trakt upload"); }
        });
    }

    static void report(Context context, String action, JSONObject media, JSONObject knownIdentity, double progress) {
        // Progress outside 0 to 100 and null media are dropped silently.
        if (media == null || progress < 0 || progress > 100) return;
        Context app = context.getApplicationContext();
        // Captured on the caller's thread, so a sign-in or disconnect between this call and the
        // task running drops the report.
        long generation = sessionGeneration;
        REPORTS.execute(() -> {
            try {
                if (generation != sessionGeneration || !connected(app)) return;
                String destination = storageKey(app, "trakt-outbox");
                JSONObject existing = Vault.read(app, destination);
                JSONArray incoming = existing == null ? new JSONArray() : existing.optJSONArray("rows");
                if (incoming == null) incoming = new JSONArray();
                // Rows are keyed by kind and local id; a newer report replaces an older row for
                // the same media.
                String local = media.optString("kind") + ":" + media.optString("id");
                JSONArray rows = new JSONArray();
                // At most 49 older rows are kept, in stored order, plus the new row, giving 50;
                // with 60 older rows, those past the 49th are dropped.
                for (int i = 0; i < incoming.length() && rows.length() < 49; i++) {
                    JSONObject old = incoming.optJSONObject(i);
                    if (old != null && !local.equals(old.optString("local"))) rows.put(old);
                }
                JSONObject row = new JSONObject().put("local", local).put("action", action)
                        .put("details", media).put("progress", progress).put("at", System.currentTimeMillis());
                // A known identity lets flushPending skip the title search.
                if (knownIdentity != null) row.put("identity", knownIdentity);
                rows.put(row);
                // Checked again under the class lock that sign-in and disconnect hold, so the
                // write can't land in an outbox they have just cleared.
                synchronized (TraktSync.class) {
                    if (generation != sessionGeneration) return;
                    Vault.write(app, destination, new JSONObject().put("rows", rows));
                }
                // The flush runs right after queueing; any failure leaves the rows stored and
                // records a pending status.
                flushPending(app);
            } catch (Exception failure) { status(app, "Upload pending — Trakt unavailable"); }
        });
    }

    /**
     * Runs only on the REPORTS thread in this class, so it never overlaps report's own outbox
     * write.
     */
    private static void flushPending(Context context) throws Exception {
        String destination = storageKey(context, "trakt-outbox");
        JSONObject stored = Vault.read(context, destination);
        JSONArray queued = stored == null ? null : stored.optJSONArray("rows");
        if (queued == null || queued.length() == 0) return;
        long generation = sessionGeneration;
        JSONArray remaining = new JSONArray();
        String state = "Progress uploaded to Trakt";
        for (int i = 0; i < queued.length(); i++) {
            JSONObject row = queued.getJSONObject(i);
            // Rows older than a week are dropped.
            if (System.currentTimeMillis() - row.optLong("at") > 7 * 24 * 60 * 60_000L) continue;
            try {
                // On a generation change or disconnect it returns without writing or setting
                // status, leaving the newly cleared outbox alone.
                if (generation != sessionGeneration || !connected(context)) return;
                JSONObject identity = row.optJSONObject("identity");
                if (identity == null) identity = identify(context, row.getJSONObject("details"));
                // Unmatched rows stay queued and are searched again on the next flush.
                if (identity == null) { remaining.put(row); state = "Title not matched — progress saved locally"; continue; }
                String kind = identity.getString("kind");
                if (!kind.equals("movie") && !kind.equals("episode")) throw new IOException("Invalid Trakt identity");
                // For example, {"movie":{"ids":{"trakt":123}},"progress":42.5}, posted to
                // /scrobble/ followed by the row's action.
                JSONObject payload = new JSONObject().put(kind, new JSONObject().put("ids", new JSONObject().put("trakt", identity.getInt("id"))))
                        .put("progress", row.getDouble("progress"));
                api(context, "/scrobble/" + row.getString("action"), payload);
            } catch (Exception error) {
                // A 409 reply to a stop row drops that row without changing the status; every
                // other failure keeps the row and records a retry message.
                if (!(error instanceof ApiError) || ((ApiError) error).status != 409 || !"stop".equals(row.optString("action"))) {
                    remaining.put(row);
                    state = error instanceof ApiError
                            ? "Trakt upload failed (" + ((ApiError) error).status + ") — will retry"
                            : "Trakt upload pending — will retry";
                }
            }
        }
        // A flush that overlapped a sign-in or disconnect must not write its leftover rows into
        // the new account's outbox; the class lock they hold keeps the check and the write together.
        synchronized (TraktSync.class) {
            if (generation != sessionGeneration) return;
            Vault.write(context, destination, new JSONObject().put("rows", remaining));
        }
        // The status is the message from the last row that failed or was unmatched, or the success
        // text if none did, including when every row expired.
        status(context, state);
    }

    static JSONArray continueWatching(Context context, String kind) throws Exception {
        // Returns an empty array rather than calling the API when no account is connected.
        if (!"movie".equals(kind) && !"episode".equals(kind)) throw new IOException("Invalid Trakt media type.");
        JSONArray entries = new JSONArray();
        if (!connected(context)) return entries;
        JSONArray playback = (JSONArray) api(context, "/sync/playback/" + (kind.equals("movie") ? "movies" : "episodes") + "?extended=full&limit=30", null);
        for (int i = 0; i < playback.length(); i++) {
            JSONObject row = playback.optJSONObject(i);
            JSONObject media = row == null ? null : row.optJSONObject(kind);
            if (media == null || traktId(media) <= 0) continue;
            // For episodes the title and year come from the show, with the episode's own title
            // added below.
            JSONObject show = kind.equals("movie") ? media : row.optJSONObject("show");
            if (show == null) continue;
            double progress = row.optDouble("progress");
            int runtime = media.optInt("runtime");
            // Finished, unstarted or runtime-less entries are skipped, and so are entries without
            // a parsable paused_at.
            if (progress <= 0 || progress >= 100 || runtime <= 0) continue;
            long updated;
            try { updated = Instant.parse(row.getString("paused_at")).toEpochMilli(); }
            catch (Exception ignored) { continue; }
            JSONObject identity = new JSONObject().put("kind", kind).put("id", traktId(media))
                    .put("position", Math.round(progress * runtime * 600)).put("updated", updated);
            JSONObject entry = new JSONObject().put("kind", kind).put("identity", identity)
                    .put("title", show.optString("title")).put("year", show.optInt("year"));
            // A missing season reads as -1, the value identify rejects.
            if (kind.equals("episode")) entry.put("season", media.optInt("season", -1)).put("episode", media.optInt("number"))
                    .put("episodeTitle", media.optString("title"));
            entries.put(entry);
        }
        return entries;
    }

    static JSONArray list(Context context, String kind, boolean history) throws Exception {
        if (!"movie".equals(kind) && !"episode".equals(kind)) throw new IOException("Invalid Trakt list type.");
        // Episode history reads history/episodes, while the episode watchlist reads
        // watchlist/shows; both take the title from the show field.
        String segment = kind.equals("movie") ? "movies" : history ? "episodes" : "shows";
        String field = kind.equals("movie") ? "movie" : "show";
        // No connected check here: without a session, api() throws "Connect your Trakt account in
        // Settings."
        JSONArray rows = (JSONArray) api(context, "/sync/" + (history ? "history/" : "watchlist/") + segment + "?limit=30", null);
        JSONArray result = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i), media = row == null ? null : row.optJSONObject(field);
            if (media == null) continue;
            JSONObject item = new JSONObject().put("title", media.optString("title")).put("year", media.optInt("year"));
            JSONObject episode = row.optJSONObject("episode");
            if (episode != null) {
                // The label reads "S2 E5" for season 2, episode 5; rows without an episode object
                // get no label.
                item.put("episode", "S" + episode.optInt("season") + " E" + episode.optInt("number"));
            }
            result.put(item);
        }
        return result;
    }

    /**
     * Extends IOException so catch-alls still catch it, while status lets callers branch on the
     * HTTP code.
     */
    private static final class ApiError extends IOException { final int status; ApiError(int status) { super("Trakt request failed (" + status + ")."); this.status = status; } }
    /**
     * Holds a single device sign-in; cancel() and pollDevice share its monitor.
     */
    static final class DeviceSession {
        final String userCode, url, deviceCode; final long expires, generation;
        int interval; volatile boolean cancelled;
        DeviceSession(JSONObject value, long generation) throws Exception {
            deviceCode = value.getString("device_code");
            userCode = value.getString("user_code");
            Uri verification = Uri.parse(value.getString("verification_url"));
            String host = verification.getHost();
            // Only https on trakt.tv or one of its subdomains, with no user info, is accepted; a
            // host that merely begins with trakt.tv fails.
            if (!"https".equals(verification.getScheme()) || host == null
                    || (!"trakt.tv".equals(host) && !host.endsWith(".trakt.tv"))
                    || verification.getUserInfo() != null) {
                throw new IOException("Trakt returned an invalid activation address.");
            }
            // The user code is appended as a path segment, so the address opens with the code
            // already filled in.
            url = verification.buildUpon().appendPath(userCode).build().toString();
            // expires_in is clamped to 1 to 3600 seconds and measured on elapsedRealtime, so
            // wall-clock changes do not affect it; 7200 becomes 3,600,000 ms.
            expires = SystemClock.elapsedRealtime() + Math.max(1, Math.min(3600, value.getInt("expires_in"))) * 1000L;
            // The poll interval is never below 5 seconds.
            interval = Math.max(5, value.optInt("interval", 5));
            this.generation = generation;
        }
        /**
         * Synchronized so it cannot interleave with pollDevice's check-and-write block.
         */
        synchronized void cancel() { cancelled = true; }
        boolean expired() { return SystemClock.elapsedRealtime() >= expires; }
    }
}
