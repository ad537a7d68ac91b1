/*
 * Records live streams as a foreground service and keeps a JSON index of them in recordings.json.
 * onStartCommand registers a Job in the shared active map and hands the request to record on the
 * pool. record writes an index row, resolves the source and deadline, picks a destination, then
 * copies raw MPEG-TS bytes or hands an HLS playlist to HlsRecorder. stop, onDestroy, onTimeout and
 * the scheduled deadline all end a job the same way: they set its stop flag and close its
 * response.
 */
package tv.veldedor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.DocumentsContract;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordService extends Service {
    /**
     * Running jobs keyed by recording id; entries are added before the worker starts and removed
     * in record's finally, and delete refuses any id found here.
     */
    static final ConcurrentHashMap<String, Job> active = new ConcurrentHashMap<>();
    /** The start id of the newest request whose job is registered. */
    private volatile int lastStartId;
    static final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Single thread that fires deadline stops; cancelled futures are removed from its queue rather
     * than left until their delay runs out.
     */
    static final ScheduledThreadPoolExecutor deadlines =
            new ScheduledThreadPoolExecutor(1);
    static { deadlines.setRemoveOnCancelPolicy(true); }
    /**
     * Per-recording control shared between the worker thread and callers of stop, hence volatile:
     * the copy loop polls stop, deadline is cancelled when recording ends, and response is kept so
     * stop can close it.
     */
    static class Job {
        volatile boolean stop = false;
        volatile ScheduledFuture<?> deadline;
        volatile Net.Response response;
    }

    /**
     * Reads the whole index as UTF-8 JSON and returns an empty array when the file is missing; it
     * shares one class lock with update and save.
     */
    public static synchronized JSONArray list(Context context) throws Exception {
        File f = new File(context.getFilesDir(), "recordings.json");
        if (!f.exists()) return new JSONArray();
        try (FileInputStream in = new FileInputStream(f);
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return new JSONArray(out.toString("UTF-8"));
        }
    }
    /**
     * Replaces every row whose id equals item's id, or appends item when none matches; the whole
     * read-modify-write holds the class lock, so updates from several workers don't overwrite each
     * other.
     */
    static synchronized void update(Context context, JSONObject item) throws Exception {
        JSONArray old = list(context), next = new JSONArray(); boolean replaced = false;
        for (int i = 0; i < old.length(); i++) {
            JSONObject row = old.getJSONObject(i);
            if (row.getString("id").equals(item.getString("id"))) { next.put(item); replaced = true; }
            else next.put(row);
        }
        if (!replaced) next.put(item);
        save(context, next);
    }
    /**
     * Writes to recordings.json.tmp first and then renames it over recordings.json; if the rename
     * fails, an IOException is thrown.
     */
    static synchronized void save(Context context, JSONArray rows) throws Exception {
        File f = new File(context.getFilesDir(), "recordings.json");
        File temp = new File(f + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(rows.toString().getBytes("UTF-8"));
        }
        if (!temp.renameTo(f)) throw new IOException("Could not save recording index");
    }
    static void stop(String id) {
        Job job = active.get(id);
        if (job != null) {
            // Closing the response lets a read blocked on the network end instead of waiting for
            // more data.
            job.stop = true; if (job.response != null) try { job.response.close(); } catch (Exception ignored) {}
        }
    }
    static JSONObject find(Context context, String id) throws Exception {
        JSONArray rows = list(context);
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).optString("id").equals(id)) return rows.getJSONObject(i);
        throw new IOException("Recording not found.");
    }
    /**
     * Deletes the media by URI scheme (squatch-smb through SmbRecordingStorage, content through
     * DocumentsContract, anything else as a local path), then drops its index row; a local file
     * that is already gone is not an error.
     */
    static void delete(Context context, String id) throws Exception {
        if (active.containsKey(id)) throw new IOException("Stop the recording first.");
        String uri = find(context, id).optString("uri");
        if (uri.startsWith("squatch-smb:")) SmbRecordingStorage.delete(context, Uri.parse(uri));
        else if (uri.startsWith("content:")) DocumentsContract.deleteDocument(context.getContentResolver(), Uri.parse(uri));
        else { File file = new File(Uri.parse(uri).getPath());
            if (file.exists() && !file.delete()) throw new IOException("Could not delete recording."); }
        // The read-modify-write holds the class lock, as update does, so a row written meanwhile
        // is kept.
        synchronized (RecordService.class) {
            JSONArray old = list(context), next = new JSONArray();
            for (int i = 0; i < old.length(); i++) if (!old.getJSONObject(i).optString("id").equals(id)) next.put(old.getJSONObject(i));
            save(context, next);
        }
    }

    /**
     * Promotes the service to the foreground before parsing args, so even a malformed request has
     * called startForeground; unreadable JSON or a missing id stops the service instead.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (!TrialPolicy.allowed()) { stopSelf(); return START_NOT_STICKY; }
        if (intent == null) return START_NOT_STICKY;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("recordings", "Prometheus recordings", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "recordings")
                .setContentTitle("Prometheus is recording").setContentText("Open Prometheus to manage recordings.")
                .setSmallIcon(android.R.drawable.presence_video_online).setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .build();
        if (Build.VERSION.SDK_INT >= 29) startForeground(22, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(22, notification);
        try {
            JSONObject request = new JSONObject(intent.getStringExtra("args"));
            String id = request.getString("id");
            Job job = new Job();
            // Registering before the worker runs lets stop(id) reach the job while record is still
            // starting.
            active.put(id, job);
            lastStartId = startId;
            pool.execute(() -> record(request, job));
        } catch (Exception e) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on a pool thread for one job; every exit reaches finally, which cancels the deadline,
     * releases the wake lock, removes the job, writes the final row and stops the service once no
     * jobs remain.
     */
    void record(JSONObject request, Job job) {
        JSONObject item = new JSONObject();
        String id = request.optString("id");
        PowerManager.WakeLock wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wulver:recording");
        // The timeout makes the wake lock lapse after 362 minutes even if release is never
        // reached.
        wakeLock.acquire(362 * 60 * 1000L);
        long bytes = 0;
        try {
            item.put("id", id).put("title", request.optString("title", "Recording"))
                    .put("channelId", request.optString("channelId"))
                    .put("started", System.currentTimeMillis()).put("status", "recording").put("bytes", 0);
            // The row is stored as recording before any network work, so a later failure still
            // leaves an entry to mark failed.
            update(this, item);
            if (request.has("service")) {
                // Requests with service get a url and headers here, and minutes is rounded up from
                // the time left: 90,001 ms gives (90,001 + 59,999) / 60,000 = 2, never below 1.
                long remainingFinal = request.getLong("end") - System.currentTimeMillis();
                if (remainingFinal <= 0) throw new IOException("Scheduled program has ended.");
                JSONObject resolved = RecordingResolver.resolve(request);
                request.put("url", resolved.getString("url"))
                        .put("headers", resolved.optJSONObject("headers"))
                        .put("minutes", Math.max(1, (remainingFinal + 59999) / 60000));
                RecordingSchedule.status(this, id, "recording", null);
            }
            // RecordingDeadline.end never returns earlier than its start time, so an endAt already
            // past yields zero or negative time left and the job fails; otherwise a deadline task
            // calls stop(id).
            if (request.has("endAt")) {
                long remainingFinal = RecordingDeadline.end(request, System.currentTimeMillis())
                        - System.currentTimeMillis();
                if (remainingFinal <= 0) throw new IOException("Program has ended.");
                job.deadline = deadlines.schedule(() -> stop(id), remainingFinal, TimeUnit.MILLISECONDS);
            }
            String name = "Prometheus-" + System.currentTimeMillis() + "-" +
                    UUID.randomUUID().toString().substring(0, 8) + ".ts";
            // Destination order: an SMB target when SmbRecordingStorage supplies one, else a
            // document in the chosen tree, else a file in the saved path, the external Movies
            // folder, or the internal files dir, with at least 128 MiB free.
            String treeUri = getSharedPreferences("recording", MODE_PRIVATE).getString("tree", "");
            Uri smbTarget = SmbRecordingStorage.destination(this, name);
            Uri target = smbTarget;
            if (target == null) {
            if (treeUri.isEmpty()) {
                String path = getSharedPreferences("recording", MODE_PRIVATE).getString("path", "");
                File folder = path.isEmpty() ? getExternalFilesDir(Environment.DIRECTORY_MOVIES) : new File(path);
                if (folder == null) folder = getFilesDir();
                if (!folder.exists() && !folder.mkdirs()) throw new IOException("Recording storage unavailable.");
                if (folder.getUsableSpace() < 128L * 1024 * 1024) throw new IOException("Selected recording drive is full or unavailable.");
                target = Uri.fromFile(new File(folder, name));
            } else {
                Uri tree = Uri.parse(treeUri);
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree,
                        DocumentsContract.getTreeDocumentId(tree));
                target = DocumentsContract.createDocument(getContentResolver(), parent, "video/mp2t", name);
                if (target == null) throw new IOException("Could not create recording in selected folder.");
            }
            }
            // The uri is indexed before the download starts, so delete can find the file even if
            // copying fails midway.
            item.put("uri", target.toString());
            update(this, item);
            try (Net.Response response = Net.open(request.getString("url"), request.optJSONObject("headers"));
                    OutputStream output = smbTarget != null ? SmbRecordingStorage.output(this, target) : getContentResolver().openOutputStream(target, "w")) {
                job.response = response;
                if (response.status != 200) throw new IOException("Recording server returned HTTP " + response.status);
                BufferedInputStream input = new BufferedInputStream(response.stream);
                // mark(1024) lets the probe of up to 376 bytes be rewound, so those bytes are also
                // written to output; read may return fewer, or -1 on an empty stream, which then
                // fails the sync check.
                input.mark(1024); byte[] header = new byte[376];
                TrialPolicy.ensureActive();
                int readStart = input.read(header); input.reset();
                String contentType = response.connection.getContentType();
                // A playlist is recognised by its content type or a leading '#'; otherwise the data must contain an MPEG-TS sync byte
                boolean playlist = (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("mpegurl"))
                        || (readStart > 0 && header[0] == '#');
                if (!playlist) {
                boolean syncValid = false;
                // A byte equal to 71 anywhere in the probed bytes is accepted, not only at the
                // start.
                for (int i = 0; i < readStart; i++)
                    if ((header[i] & 0xff) == 71) { syncValid = true; break; }
                if (!syncValid) throw new IOException("This stream is not a supported MPEG-TS recording source.");
                long end = RecordingDeadline.end(request, System.currentTimeMillis());
                byte[] chunk = new byte[65536];
                long lastUpdate = 0;
                // Copying ends on a stop request, the RecordingDeadline.end time, or end of
                // stream.
                while (!job.stop && System.currentTimeMillis() < end) {
                    TrialPolicy.ensureActive();
                    int n = input.read(chunk);
                    if (n == -1) break;
                    output.write(chunk, 0, n);
                    bytes += n;
                    // lastUpdate starts at 0, so the first chunk updates the index, then at most
                    // about every 5 seconds.
                    if (System.currentTimeMillis() - lastUpdate > 5000) {
                        item.put("bytes", bytes); update(this, item);
                        lastUpdate = System.currentTimeMillis();
                    }
                    // The limit is 50 × 1024³ = 53,687,091,200 bytes.
                    if (bytes > 50L * 1024 * 1024 * 1024) throw new IOException("Recording reached the 50 GB safety limit.");
                }
                output.flush();
                } else {
                    // The probe connection is closed because HlsRecorder opens the url itself and
                    // reports progress through the callback.
                    response.close();
                bytes = HlsRecorder.record(request.getString("url"), request.optJSONObject("headers"), job,
                        output, RecordingDeadline.end(request, System.currentTimeMillis()), value -> { item.put("bytes", value); update(this, item); });
                }
            }
            item.put("status", "completed");
        } catch (Exception e) {
            try {
                // A job ended by stop or its deadline counts as completed if it wrote any bytes,
                // counted here or already stored in the row by the HLS callback, and gets no
                // error text; other exceptions mark it failed with Net.message's text.
                item.put("status", job.stop && Math.max(bytes, item.optLong("bytes", 0)) > 0 ? "completed" : "failed");
                if (!job.stop) item.put("error", Net.message(e));
            } catch (Exception ignored) {}
        } finally {
            // Cancelling keeps a pending stop(id) from hitting a later job that reuses the same
            // id.
            if (job.deadline != null) job.deadline.cancel(false);
            if (wakeLock.isHeld()) wakeLock.release();
            active.remove(id);
            try {
                // A local count of 0 keeps the bytes already in the row, such as values the HLS
                // callback stored before an exception.
                item.put("bytes", bytes == 0 ? item.optLong("bytes", 0) : bytes); update(this, item);
                if (request.has("service")) RecordingSchedule.status(this, id, item.optString("status"), item.optString("error", null));
            } catch (Exception ignored) {}
            // The start id is read before the check: a request that registers its job after the
            // check has a newer start id, so stopSelf leaves the service running for it.
            int startId = lastStartId;
            if (active.isEmpty()) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(startId); }
        }
    }

    @Override public void onDestroy() {
        // Only signals the jobs; their workers finish and update the index on their own threads.
        for (String id : active.keySet()) stop(id);
        super.onDestroy();
    }
    /**
     * The system's foreground-service timeout ends every job the same way, then stops the service.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        for (String id : active.keySet()) stop(id); stopSelf();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
