/*
 * Keeps one Session on disk as encrypted JSON. save() serialises the fields, encrypts them with
 * the Keystore AES key from getOrCreateKey() and writes a length byte, the IV and the ciphertext
 * via a tmp file. load() reverses those steps, checks the layout and the fields, and wipes
 * everything on any failure. updateToken() nests load() and save() inside LOCK, which works
 * because Java monitors are reentrant. clear() removes both files and the key, so the next save()
 * creates a fresh key.
 */
package com.ralvovia.driver;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

// Session persisted across app restarts. The payload is encrypted with an
// AES/GCM key held in Android's Keystore and stored in the no-backup files
// dir, so a copy of the app data yields only opaque blobs. Writes go to a
// tmp file that is renamed over the real one, so either the whole file
// (iv||ciphertext) appears or it doesn't.
public final class SessionStore {
    private static final String FILE = "session.bin";
    private static final String TMP_FILE = FILE + ".tmp";
    // App-namespaced Keystore alias.
    private static final String KEY_ALIAS = "schooltrack_driver_session_v1";
    /**
     * GCM with a 128-bit tag appends 16 tag bytes to every ciphertext, so with the 12-byte IV and
     * one length byte a stored blob is always at least 29 bytes long.
     */
    private static final String TRANSFORM = "AES/GCM/NoPadding";
    private static final int TAG_BITS = 128;
    private static final int IV_BYTES = 12;
    // Serialises whole-file save/load/clear. updateToken() below relies on
    // this for an atomic read-merge-write.
    public static final Object LOCK = new Object();

    public final File file;

    public final File tmpFile;

    /**
     * Only the no-backup directory is taken from the context; the context itself is not kept.
     */
    public SessionStore(Context ctx) {
        File dir = ctx.getApplicationContext().getNoBackupFilesDir();
        file = new File(dir, FILE);
        tmpFile = new File(dir, TMP_FILE);
    }

    // Get (or create) the non-extractable secret key held in the
    // Android Keystore.
    public static SecretKey getOrCreateKey()
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            java.security.cert.CertificateException, InvalidAlgorithmParameterException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            SecretKey existing = (SecretKey) ks.getKey(KEY_ALIAS, null);
            // If the alias exists but getKey() returns null, the code falls through and generates
            // a new key under the same alias.
            if (existing != null) return existing;
        }
        KeyGenerator gen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                // Random IV per message (the default, but stated for clarity).
                .setRandomizedEncryptionRequired(true)
                .build();
        gen.init(spec);
        // The generated key is held in the Keystore under KEY_ALIAS, which is where later calls
        // and load() look it up.
        return gen.generateKey();
    }

    /**
     * Reads the whole file into memory in 1 KiB chunks until read() returns no more bytes; the
     * stream is closed even when a read throws.
     */
    public static byte[] readFile(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally { in.close(); }
    }

    /**
     * Deletes the blob, any leftover tmp file and the Keystore key, ignoring every failure.
     * Because the key goes too, a blob that survives a failed delete can no longer be decrypted,
     * and the next save() generates a new key.
     */
    public final void clear() {
        synchronized (LOCK) {
            file.delete();
            tmpFile.delete();
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                if (ks.containsAlias(KEY_ALIAS)) ks.deleteEntry(KEY_ALIAS);
            } catch (Exception ignored) { /* best effort */ }
        }
    }

    // Returns null if absent or unreadable/tampered; a stale blob is
    // cleared so it can't be retried. Fails closed (never returns
    // partial/garbage data): any auth-tag mismatch, key loss, or
    // malformed layout throws and is caught below.
    public final Session load() {
        synchronized (LOCK) {
        // A missing file returns null without clearing, so an existing key is left in place.
        if (!file.exists()) return null;
        try {
            byte[] blob = readFile(file);
            // The shortest valid blob is 1 length byte + 12 IV bytes + 16 tag bytes = 29 bytes;
            // anything shorter cannot hold even an empty payload.
            if (blob.length < 1 + IV_BYTES + TAG_BITS / 8) throw new IOException("short");
            // The length byte is read unsigned, so a stored 0xFF counts as 255, not -1, and fails
            // the IV check.
            int ivLen = blob[0] & 0xFF;
            if (ivLen != IV_BYTES || blob.length < 1 + ivLen + TAG_BITS / 8)
                throw new IOException("bad iv");
            byte[] iv = new byte[ivLen];
            System.arraycopy(blob, 1, iv, 0, ivLen);

            // The key is only looked up here, never created, so a missing key makes the blob
            // undecryptable and leads to the wipe below.
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            SecretKey key = (SecretKey) ks.getKey(KEY_ALIAS, null);
            if (key == null) throw new IOException("no key");

            Cipher cipher = Cipher.getInstance(TRANSFORM);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            // doFinal checks the GCM tag over everything after the IV and throws on a mismatch.
            // For a 100-byte JSON the file is 1 + 12 + 116 = 129 bytes, and 116 bytes are passed
            // here.
            byte[] plain = cipher.doFinal(blob, 1 + ivLen, blob.length - 1 - ivLen);

            JSONObject o = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            // getString and getLong throw JSONException for missing fields, and the catch below
            // turns that into a wipe.
            String token = o.getString("token");
            String plate = o.getString("plate");
            String apiBase = o.getString("apiBase");
            long tripId = o.getLong("tripId");
            // savedAt is optional and defaults to 0; a refresh token that is missing or empty
            // becomes null.
            long savedAt = o.optLong("savedAt", 0L);
            String refreshToken = o.has("refreshToken") ? o.getString("refreshToken") : null;
            if (refreshToken != null && refreshToken.length() == 0) refreshToken = null;
            if (token.length() == 0 || plate.length() == 0 || apiBase.length() == 0)
                throw new IOException("empty");
            return new Session(token, tripId, plate, apiBase, savedAt, refreshToken);
        } catch (Exception e) {
            // Unreadable / tampered: drop it so we fail closed and
            // can't keep retrying a stale or forged blob.
            clear();
            return null;
        }
        }
    }

    public final void save(Session s) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            java.security.cert.CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The JSON is built outside LOCK; only encryption and the file replacement are serialised.
        JSONObject o = new JSONObject();
        o.put("token", s.token);
        o.put("tripId", s.tripId);
        o.put("plate", s.plate);
        o.put("apiBase", s.apiBase);
        o.put("savedAt", s.savedAt);
        // A null refresh token is left out of the JSON, and load() turns the missing key back into
        // null.
        if (s.refreshToken != null) o.put("refreshToken", s.refreshToken);
        byte[] plain = o.toString().getBytes(StandardCharsets.UTF_8);

        synchronized (LOCK) {
            Cipher cipher = Cipher.getInstance(TRANSFORM);
            // No IV is passed in: the key requires randomized encryption, so the cipher makes a
            // fresh IV, which getIV() then reads back.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] iv = cipher.getIV();
            byte[] ct = cipher.doFinal(plain);

            // Write to tmp, fsync, then rename over the real file. A crash
            // mid-write leaves the previous good blob in place; the IV is
            // never published without its ciphertext.
            FileOutputStream out = new FileOutputStream(tmpFile, false);
            try {
                // write(int) stores only the low byte, here the IV length 12, which matches the
                // single length byte that load() reads.
                out.write(iv.length);
                out.write(iv);
                out.write(ct);
                // Syncing before the rename makes the data durable before it becomes visible under
                // the real name.
                out.getFD().sync();
            } finally { out.close(); }
            if (!tmpFile.renameTo(file)) {
                // Fall back to delete-then-rename.
                file.delete();
                // If the second rename also fails, the call throws IOException; clear() removes
                // the leftover tmp file, and the next save overwrites it.
                if (!tmpFile.renameTo(file)) throw new IOException("session write failed");
            }
        }
    }

    // ATOMIC read-merge-write for token refresh. Performed wholly under
    // LOCK: re-read the CURRENT stored session (so its tripId/plate/apiBase
    // are preserved), swap in the new token, re-encrypt and rename. The
    // stored refresh token is kept when no new one is given. Returns false
    // when there is no stored session to update.
    public final boolean updateToken(String newToken, String newRefreshToken) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            java.security.cert.CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            // load() takes LOCK again reentrantly; a tampered or undecryptable blob is wiped there
            // and reported here as false.
            Session cur = load();
            if (cur == null) return false;
            // savedAt is copied from the stored session, so a token refresh leaves it unchanged.
            save(new Session(newToken, cur.tripId, cur.plate, cur.apiBase, cur.savedAt,
                    newRefreshToken != null ? newRefreshToken : cur.refreshToken));
            return true;
        }
    }
}
