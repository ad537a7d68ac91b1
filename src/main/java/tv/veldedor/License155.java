/*
 * Runs this installation's license release flow, from the first dialog to the local deactivation.
 * show starts a single dialog chain guarded by VISIBLE, and loadKey either decrypts the key stored
 * by remember or falls back to askKey. The chain then reaches confirm, where the user picks status
 * or release. Both network actions run on the WORK thread and report back on the UI thread. One
 * JSON file in no-backup storage holds the AES-GCM encrypted key and the pending release request,
 * which LicenseFlow155 reads and writes through LocalStore.
 */
package tv.veldedor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Gumroad license deactivation for this device. */
public final class License155 {
	private static final String STATUS = "https://veldedor.example/license-api/status";
	private static final String DEACTIVATE = "https://veldedor.example/license-api/deactivate";
	/**
	 * A single worker thread runs file, keystore and network tasks one after another, so a queued
	 * status check and release never overlap.
	 */
	private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
	/**
	 * True while a dialog of the chain is open or a request is running. show continues only when
	 * it flips this from false to true. Cancel listeners, a finishing activity and the end of a
	 * status or release request set it back to false.
	 */
	private static final AtomicBoolean VISIBLE = new AtomicBoolean();
	/**
	 * Holds the HTTP status and the parsed body, which is an empty object when the body was
	 * missing or not JSON.
	 */
	private static final class Response { int code; JSONObject json; Response(int code, JSONObject json) { this.code = code; this.json = json; } }

	private static String product(Context c) {
		// Looks the id up by resource name. When the resource is absent the identifier is 0 and
		// the result is empty, so info reports no paid edition and release fails before posting.
		int id = c.getResources().getIdentifier("gumroad_product_id", "string", c.getPackageName());
		return id == 0 ? "" : c.getString(id);
	}

	private static String alias(Context c) { return c.getPackageName() + ".license155"; }
	private static AtomicFile file(Context c) {
		// AtomicFile keeps the previous contents readable if a write fails or is interrupted. The
		// no-backup directory keeps the encrypted key out of backups.
		return new AtomicFile(new File(c.getNoBackupFilesDir(), "license155.json"));
	}
	/**
	 * A missing file reads as an empty object, so the first write starts from {}. A corrupt file
	 * throws instead. read and write share the class lock, so only one file operation runs at a
	 * time.
	 */
	private static synchronized JSONObject read(Context c) throws Exception {
		try {
			byte[] bytes = file(c).readFully();
			return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
		}
		catch (FileNotFoundException e) { return new JSONObject(); }
	}
	private static synchronized void write(Context c, JSONObject j) throws Exception {
		AtomicFile f = file(c); FileOutputStream out = f.startWrite();
		// On any failure failWrite discards the partial output and the original exception is
		// rethrown.
		try { out.write(j.toString().getBytes(StandardCharsets.UTF_8)); f.finishWrite(out); }
		catch (Exception e) { f.failWrite(out); throw e; }
	}
	/**
	 * Reuses the keystore AES key stored under the package alias, or creates one for GCM without
	 * padding. Because randomized encryption is required, the keystore picks each IV, so remember
	 * reads it back with getIV.
	 */
	private static SecretKey secret(Context c) throws Exception {
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null); String a = alias(c);
		if (ks.containsAlias(a)) return (SecretKey) ks.getKey(a, null);
		KeyGenerator g = KeyGenerator.getInstance("AES", "AndroidKeyStore");
		g.init(new KeyGenParameterSpec.Builder(a, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.setRandomizedEncryptionRequired(true).build());
		return g.generateKey();
	}
	/** Stores the license key encrypted with a Keystore AES-GCM key, bound to the product id,
	 * and drops any pending release request. */
	public static void remember(Context c, String id, String key) {
		// Every failure is swallowed, so the caller gets no sign that nothing was stored.
		try {
			// savedKey authenticates with the current product id, so a key stored under any other
			// id could never be decrypted and is skipped here.
			if (!id.equals(product(c))) return;
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secret(c));
			cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
			// Other fields of the file are kept. Removing pending means a newly stored key starts
			// with no earlier release request.
			JSONObject j = read(c);
			j.put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
			j.put("encrypted", Base64.encodeToString(cipher.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
			j.remove("pending");
			write(c, j);
		} catch (Exception ignored) {}
	}
	private static String savedKey(Context c) throws Exception {
		// An empty result makes loadKey prompt for the key. The 128-bit tag check throws if the
		// ciphertext, IV or product id changed, and loadKey treats that the same as no key.
		JSONObject j = read(c); if (!j.has("encrypted")) return "";
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, secret(c), new GCMParameterSpec(128, Base64.decode(j.getString("iv"), Base64.NO_WRAP)));
		cipher.updateAAD(product(c).getBytes(StandardCharsets.UTF_8));
		return new String(cipher.doFinal(Base64.decode(j.getString("encrypted"), Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}
	/** Identifies the key of a pending request without storing the key itself. */
	private static String fingerprint(String id, String key) throws Exception {
		MessageDigest d = MessageDigest.getInstance("SHA-256");
		// The newline separator keeps id "ab" with key "c" apart from id "a" with key "bc", which
		// would otherwise hash the same text.
		return Base64.encodeToString(d.digest((id + "\n" + key).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	/**
	 * HTTP errors do not throw; the status and body come back for the caller to judge. Only
	 * connection failures, timeouts (15 s connect, 20 s read) and bodies over 64 KiB throw.
	 * Redirects are not followed, so a 3xx arrives as its own status.
	 */
	private static Response post(String url, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setRequestMethod("POST"); c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			c.setRequestProperty("User-Agent", "VeldeDor/1.0.55 (Android; license management)");
			byte[] data = body.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(data.length);
			try (OutputStream o = c.getOutputStream()) { o.write(data); }
			int code = c.getResponseCode();
			// For 4xx and 5xx the body comes from the error stream. That stream can be null, and
			// the body then stays empty.
			InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream(); int n;
			if (in != null) try (InputStream s = in) {
				byte[] buf = new byte[4096];
				// The limit is checked before each append: after 65,000 bytes, a 4,096-byte chunk
				// would reach 69,096 > 65,536 and aborts the read.
				while ((n = s.read(buf)) != -1) { if (b.size() + n > 65536) throw new IOException("Response too large"); b.write(buf, 0, n); }
			}
			// An unparsable body becomes {}, so optBoolean("ok") is false and callers fall through
			// to their failure paths.
			JSONObject r; try { r = new JSONObject(b.toString("UTF-8")); } catch (Exception e) { r = new JSONObject(); }
			return new Response(code, r);
		} finally { c.disconnect(); }
	}
	public static JSONObject info(Context c) throws Exception {
		PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		// paidEdition is true only when the product id resource exists and is not empty.
		return new JSONObject().put("version", p.versionName).put("build", p.versionCode).put("paidEdition", !product(c).isEmpty());
	}

	public static void show(Activity act) {
		// A call made while a chain is already open returns at once.
		if (!VISIBLE.compareAndSet(false, true)) return;
		act.runOnUiThread(() -> {
			// The flag must be freed here, or every later show would be ignored.
			if (act.isFinishing()) { VISIBLE.set(false); return; }
			new AlertDialog.Builder(act).setTitle("Deactivate this device?")
				.setMessage("This releases one license use and deactivates only this installation. Other devices keep working. Internet is required. Your saved channels and settings stay here.\n\nManage licenses: veldedor.example/license/\nPhone-friendly page: veldedor.example/license-app")
				.setNegativeButton("Cancel", (d, i) -> VISIBLE.set(false))
				.setPositiveButton("Continue", (d, i) -> loadKey(act)).setOnCancelListener(d -> VISIBLE.set(false)).show();
		});
	}
	private static void loadKey(Activity act) {
		WORK.execute(() -> {
			// Decryption runs off the UI thread. Any failure leaves the key empty, which leads to
			// the typed-key prompt.
			String key = ""; try { key = savedKey(act); } catch (Exception ignored) {}
			String saved = key;
			act.runOnUiThread(() -> {
				if (act.isFinishing()) { VISIBLE.set(false); return; }
				if (saved.isEmpty()) askKey(act); else confirm(act, saved);
			});
		});
	}
	private static void askKey(Activity act) {
		// The input is masked, and saved state and autofill are off, so the view neither restores
		// the typed key nor offers it to autofill.
		EditText input = new EditText(act); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setHint("Gumroad license key"); input.setSaveEnabled(false);
		input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
		AlertDialog d = new AlertDialog.Builder(act).setTitle("Enter this edition's license key")
				.setMessage("Older versions did not retain the key. It is used for this action without saving it. Retrying requires the same key.")
				.setView(input).setNegativeButton("Cancel", (x, y) -> { input.setText(""); VISIBLE.set(false); })
				.setPositiveButton("Continue", null).setOnCancelListener(x -> { input.setText(""); VISIBLE.set(false); }).create();
		// The positive listener is set after show so that an empty entry keeps the dialog open
		// with an error. A trimmed non-empty key clears the field before moving on to confirm.
		d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { String k = input.getText().toString().trim(); if (k.isEmpty()) { input.setError("Enter a license key"); return; } input.setText(""); d.dismiss(); confirm(act, k); }));
		d.show();
	}
	private static void confirm(Activity act, String key) {
		// VISIBLE stays true past the Deactivate and status buttons; release and status free it
		// when their result arrives.
		new AlertDialog.Builder(act).setTitle("Release this TV's activation?")
			.setMessage("Confirm that this is the license key used to activate this edition on this TV. Deactivation returns this TV to the activation screen.")
			.setNegativeButton("Cancel", (d, i) -> VISIBLE.set(false)).setNeutralButton("Check license status", (d, i) -> status(act, key))
			.setPositiveButton("Deactivate", (d, i) -> release(act, key)).setOnCancelListener(d -> VISIBLE.set(false)).show();
	}

	private static void release(Activity act, String key) {
		// The progress dialog cannot be cancelled, which blocks other actions until the worker
		// reports back.
		ProgressDialog progress = new ProgressDialog(act); progress.setMessage("Confirming deactivation…"); progress.setCancelable(false); progress.show();
		WORK.execute(() -> {
			LicenseFlow155.Result result;
			try {
				// Without a product id nothing is posted, and the thrown exception produces the
				// generic failure result.
				String id = product(act); if (id.isEmpty()) throw new IOException();
				// LicenseFlow155 decides whether to post at all. The lambda sends the saved
				// request id and takes the error code from "code", else "error", so
				// {"error":"invalid_key"} reaches the flow as invalid_key.
				result = LicenseFlow155.run(new LocalStore(act), (k, request) -> {
					Response r = post(DEACTIVATE, new JSONObject().put("product_id", id).put("license_key", k).put("request_id", request));
					String code = r.json.optString("code", r.json.optString("error", ""));
					return new LicenseFlow155.Reply(r.code, r.json.optBoolean("ok"), code);
				}, key, fingerprint(id, key), System.currentTimeMillis());
			} catch (Exception e) { result = new LicenseFlow155.Result(false, "Could not save or confirm this action. This TV's saved activation is retained unless a release was already confirmed. Retry to finish safely."); }
			final LicenseFlow155.Result finished = result;
			act.runOnUiThread(() -> {
				// The progress dialog is dismissed and the flag freed before the finishing check,
				// so neither outlives a closed activity.
				if (progress.isShowing()) progress.dismiss(); VISIBLE.set(false); if (act.isFinishing()) return;
				if (finished.cleared) {
					// recreate reloads the activity now that its activation entry is gone.
					Toast.makeText(act, finished.message + " Activate again with your Gumroad key. License help: veldedor.example/license/", Toast.LENGTH_LONG).show(); act.recreate();
				} else new AlertDialog.Builder(act).setTitle("Deactivation not completed").setMessage(finished.message)
						.setPositiveButton("Close", null).setNeutralButton("Retry", (d, w) -> { if (VISIBLE.compareAndSet(false, true)) confirm(act, key); }).show();
			});
		});
	}

	private static void status(Activity act, String key) {
		WORK.execute(() -> {
			String message = "Could not check license status. This TV's activation is unchanged.";
			try {
				Response r = post(STATUS, new JSONObject().put("product_id", product(act)).put("license_key", key));
				// Only a 200 with ok true shows usage. A missing limit defaults to 15, so
				// {"ok":true,"uses":3} reads "3 of 15".
				message = r.code == 200 && r.json.optBoolean("ok") ? "License uses: " + r.json.optInt("uses") + " of " + r.json.optInt("limit", 15) + ". Checking status does not release a slot or change this TV's activation." : "License status is unavailable. This TV's activation is unchanged. Manage your license at veldedor.example/license/.";
			} catch (Exception ignored) {}
			String shown = message; act.runOnUiThread(() -> { VISIBLE.set(false); if (!act.isFinishing()) new AlertDialog.Builder(act).setTitle("License status").setMessage(shown).setPositiveButton("Close", null).show(); });
		});
	}

	/** Keeps the pending release request next to the encrypted key, outside the activation preferences. */
	private static final class LocalStore implements LicenseFlow155.Store {
		/**
		 * Keeps the application context rather than the activity, and reads the product id once
		 * for clearActivation.
		 */
		final Context c; final String product; LocalStore(Context context) { c = context.getApplicationContext(); product = License155.product(context); }
		@Override public LicenseFlow155.Pending read() throws Exception {
			// A missing pending object means no request is open. Missing next, released or zero
			// values read as 0 or false.
			JSONObject p = License155.read(c).optJSONObject("pending"); if (p == null) return null;
			LicenseFlow155.Pending pending = new LicenseFlow155.Pending(p.getString("id"), p.getString("fingerprint"), p.getLong("started"));
			pending.next = p.optLong("next"); pending.released = p.optBoolean("released"); pending.zero = p.optBoolean("zero"); return pending;
		}
		@Override public void write(LicenseFlow155.Pending p) throws Exception {
			// Replaces or removes only pending, so the encrypted key and its IV stay in the file.
			JSONObject j = License155.read(c); if (p == null) j.remove("pending"); else j.put("pending", new JSONObject().put("id", p.id).put("fingerprint", p.fingerprint).put("started", p.started).put("next", p.next).put("released", p.released).put("zero", p.zero));
			License155.write(c, j);
		}
		/**
		 * finish checks the result of commit before cleanup is allowed to run.
		 */
		@Override public boolean clearActivation() { return c.getSharedPreferences("gumroad_activation", Context.MODE_PRIVATE).edit().remove(product).commit(); }
		@Override public void cleanup() {
			// Deleting the file removes the encrypted key and the pending request together.
			// Keystore errors are then ignored, since the file is already gone.
			License155.file(c).delete();
			try { KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null); ks.deleteEntry(License155.alias(c)); } catch (Exception ignored) {}
		}
	}
}
