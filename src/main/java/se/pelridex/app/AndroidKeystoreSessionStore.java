/*
 * The DeviceSessionStore of the app: the keep-signed-in flag and one record per server and
 * provider in private SharedPreferences. The refresh token is stored only as AES-GCM ciphertext
 * under a key that the AndroidKeyStore provider holds, with server, provider and owner bound in as
 * associated data. Any keystore or cipher trouble surfaces as Failure. Every clear,
 * setKeepSignedIn and invalidatePendingWrites moves the generation on, and save refuses a
 * generation that has been passed.
 */
package se.pelridex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Every public method is synchronized, so the generation check in save cannot interleave with the
 * increments in clear, setKeepSignedIn and invalidatePendingWrites.
 */
final class AndroidKeystoreSessionStore implements DeviceSessionStore {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String ALIAS = "equalib-device-session";
    private static final String KEEP = "keepSignedIn";
    /**
     * Record keys start with this prefix and a newline, which lets removeRecords find them by
     * prefix without touching the KEEP flag.
     */
    private static final String RECORD = "record\n";

    private final SharedPreferences preferences;
    /**
     * Held only in memory, so each new instance starts again from zero.
     */
    private long generation;

    AndroidKeystoreSessionStore(Context context) {
        preferences = context.getSharedPreferences("equalib-device-session", Context.MODE_PRIVATE);
    }

    @Override public synchronized boolean keepSignedIn() {
        // Before the flag is first written, keep signed in counts as on.
        return preferences.getBoolean(KEEP, true);
    }

    @Override public synchronized long generation() {
        return generation;
    }

    @Override public synchronized long invalidatePendingWrites() {
        return ++generation;
    }

    /**
     * A record that no longer decrypts or validates is removed and reported as absent.
     */
    @Override public synchronized Snapshot load(String server, String provider) throws Failure {
        String name = name(server, provider);
        String stored = preferences.getString(name, null);
        if (stored == null) return new Snapshot(generation, null);
        // key() is called outside the try, so a keystore that cannot be reached surfaces as
        // Failure and the stored record is kept rather than deleted.
        SecretKey key = key();
        try {
            JSONObject value = new JSONObject(stored);
            String owner = value.getString("owner");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The stored IV is reused with a 128-bit tag; if the owner, server or provider differ
            // from what was encrypted, the associated data no longer matches, doFinal fails and
            // the catch below drops the record.
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(128, Base64.decode(value.getString("iv"), Base64.NO_WRAP)));
            cipher.updateAAD(binding(server, provider, owner));
            String refresh = new String(cipher.doFinal(Base64.decode(value.getString("data"), Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
            return new Snapshot(generation, new Record(server, provider, owner, refresh));
        } catch (Exception unreadable) {
            // The removal keeps later loads from decrypting the same broken record again.
            preferences.edit().remove(name).commit();
            return new Snapshot(generation, null);
        }
    }

    @Override public synchronized boolean save(long expected, Record record) throws Failure {
        // A caller that read generation 3 before a clear moved it to 4 gets false, and nothing is
        // written; the same happens while the flag is off.
        if (expected != generation || !keepSignedIn()) return false;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher makes a fresh one for every save, and getIV reads it
            // back for storage.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(binding(record.server, record.provider, record.owner));
            byte[] data = cipher.doFinal(record.refresh.getBytes(StandardCharsets.UTF_8));
            String value = new JSONObject()
                    .put("owner", record.owner)
                    .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .put("data", Base64.encodeToString(data, Base64.NO_WRAP))
                    .toString();
            return preferences.edit().putString(name(record.server, record.provider), value).commit();
        } catch (Failure failure) {
            throw failure;
        } catch (Exception error) {
            throw new Failure();
        }
    }

    /**
     * Turning the flag off also forgets every stored session.
     */
    @Override public synchronized long setKeepSignedIn(boolean enabled) throws Failure {
        // The generation moves before the commit, so earlier pending saves are refused even if the
        // commit then fails.
        generation++;
        SharedPreferences.Editor editor = preferences.edit().putBoolean(KEEP, enabled);
        // The flag and the record removals go through one editor and land in a single commit.
        if (!enabled) removeRecords(editor);
        if (!editor.commit()) throw new Failure();
        return generation;
    }

    @Override public synchronized long clear() throws Failure {
        generation++;
        SharedPreferences.Editor editor = preferences.edit();
        removeRecords(editor);
        if (!editor.commit()) throw new Failure();
        return generation;
    }

    private void removeRecords(SharedPreferences.Editor editor) {
        // getAll lists the keys present now, and the removals take effect when the caller commits
        // the editor.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(RECORD)) editor.remove(entry.getKey());
        }
    }

    private static String name(String server, String provider) {
        return RECORD + NativeHttps.origin(server) + "\n" + NativeHttps.origin(provider);
    }

    private static byte[] binding(String server, String provider, String owner) {
        // The same server, provider and owner text is used as associated data when saving and when
        // loading, so a record only decrypts under the names it was saved with.
        return (NativeHttps.origin(server) + "\n" + NativeHttps.origin(provider) + "\n" + owner)
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The key is made inside the keystore on first use and never leaves it.
     */
    private static SecretKey key() throws Failure {
        try {
            KeyStore keys = KeyStore.getInstance(PROVIDER);
            keys.load(null);
            // The key is generated only when the alias is missing; every later call fetches that
            // same key.
            if (!keys.containsAlias(ALIAS)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
                generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
                return generator.generateKey();
            }
            return (SecretKey) keys.getKey(ALIAS, null);
        } catch (Exception | LinkageError unavailable) {
            throw new Failure();
        }
    }
}
