/*
 * Decides, for each release attempt, whether to contact the service and how to record the outcome,
 * so that retries reuse one request id. The Pending record lives in the caller's Store. run saves
 * it before the first Remote call, updates it after each reply, and clears it on rejections where
 * a retry cannot help. After a confirmed release, finish clears the local activation and then
 * calls cleanup. If the clear fails, released stays set, so the next run skips the network.
 */
package tv.veldedor;

import java.util.UUID;

/** Idempotent deactivation decisions: one saved request id is reused until the release is confirmed. */
public final class LicenseFlow155 {
    /** 24 hours from the first request, not a rolling retry window. */
    public static final long WINDOW = 24 * 60 * 60 * 1000L;

    public static final class Pending {
        /**
         * next is the earliest retry time after a 429, released marks a confirmed release, and
         * zero marks a release that freed no slot.
         */
        public String id; public String fingerprint; public long started, next; public boolean released, zero;
        public Pending(String id, String fingerprint, long started) { this.id = id; this.fingerprint = fingerprint; this.started = started; }
    }
    public interface Store { Pending read() throws Exception; void write(Pending value) throws Exception; boolean clearActivation() throws Exception; void cleanup() throws Exception; }
    public interface Remote { Reply release(String key, String requestId) throws Exception; }
    public static final class Reply { public final int status; public final boolean ok; public final String error; public Reply(int status, boolean ok, String error) { this.status = status; this.ok = ok; this.error = error; } }
    public static final class Result { public final boolean cleared; public final String message; public Result(boolean cleared, String message) { this.cleared = cleared; this.message = message; } }

    public static Result run(Store store, Remote remote, String key, String fingerprint, long now) throws Exception {
        Pending pending = store.read();
        // A confirmed release is never sent again; only the local step is retried.
        if (pending != null && pending.released) return finish(store, pending);
        boolean explicitlyZero = false;
        // A request opened with one key cannot be continued with another.
        if (pending != null && !pending.fingerprint.equals(fingerprint)) {
            return new Result(false, "Enter the same license key used for the pending request. Manage other keys at veldedor.example/license/.");
        }
        // The window counts from started, and a clock earlier than started is refused too. With
        // started=1,000 and now=86,401,000, the difference equals WINDOW and is refused.
        if (pending != null && (now < pending.started || now - pending.started >= WINDOW)) {
            return new Result(false, "The earlier request is outside its 24-hour retry window. This TV remains activated. Check status or contact license support at veldedor.example/license/ before trying another release.");
        }
        if (pending != null && now < pending.next) return new Result(false, "Please wait at least one minute after the last rate-limit response before retrying. This TV remains activated.");
        if (pending == null) {
            pending = new Pending(UUID.randomUUID().toString(), fingerprint, now);
            // The request is saved before sending, so a crash after the post still retries with
            // the same id.
            store.write(pending);
        }
        Reply reply;
        try { reply = remote.release(key, pending.id); }
        catch (Exception e) { return new Result(false, "Could not confirm the release. This TV remains activated. Retry with the same key; the saved request will be reused."); }
        // A 409 zero_uses counts as a release that freed nothing, and zero switches finish to the
        // matching message.
        if ((reply.status == 200 && reply.ok) || (reply.status == 409 && "zero_uses".equals(reply.error))) {
            pending.released = true; pending.zero = explicitlyZero || reply.status == 409; store.write(pending); return finish(store, pending);
        }
        if (reply.status == 429) {
            // A 429 at now=100,000 sets next=160,000, and runs before then return early without
            // posting.
            pending.next = now + 60_000L; store.write(pending);
            return new Result(false, "Too many requests. Wait at least one minute, then retry. This TV remains activated.");
        }
        // Final rejections drop the pending request, so the next attempt gets a new id and may use
        // a different key.
        if (reply.status == 404 && "invalid_key".equals(reply.error)) { store.write(null); return new Result(false, "That license key was not accepted. Check the key and edition. This TV remains activated."); }
        if (reply.status == 403 && "not_eligible".equals(reply.error)) { store.write(null); return new Result(false, "This license cannot be released. Contact license support. This TV remains activated."); }
        // Any other reply keeps pending unchanged for a retry within the window.
        return new Result(false, "The service could not confirm the release. This TV remains activated. Retry uses the same saved request. License management: veldedor.example/license/.");
    }

    private static Result finish(Store store, Pending pending) throws Exception {
        if (!store.clearActivation()) return new Result(false, "The slot release was confirmed, but this TV could not save its local deactivation. Retry to finish locally; no new slot release will be sent.");
        store.cleanup();
        return new Result(true, pending.zero ? "This TV is deactivated. Its activation slot was already free." : "This TV is deactivated and one activation slot is free.");
    }
}
