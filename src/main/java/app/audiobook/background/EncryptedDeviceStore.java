/*
 * Keeps a single string encrypted on the device. writeEncrypted accepts 32 to 256 characters,
 * encrypts them with AES-GCM under an Android Keystore key and atomically replaces a file in the
 * no-backup directory with the IV followed by the ciphertext. readDecrypted reverses this and
 * returns "" when the file is absent or any step fails. Both take the static LOCK, so reads and
 * writes from every instance in the process run one at a time. resolveMediaItems is a separate
 * static helper for media items and does not touch the stored file.
 */
package app.audiobook.background;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.caldeno.app.audiobook.AudioPlaybackService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import androidx.media3.common.MediaItem;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class EncryptedDeviceStore {
    /**
     * Keystore entry name for the key; a different alias would make getOrCreateKey create a new
     * key, and files written under the old one would then fail decryption and read as "".
     */
    private static final String ALIAS = "caldeno.audio.device.v1";
    /**
     * Static, so it serialises access across all instances, not just within one.
     */
    public static final Object LOCK = new Object();
    // Holds the backing AtomicFile, or the playback service when built from one.
    public final Object file;

    public EncryptedDeviceStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // getNoBackupFilesDir keeps the file out of Android auto-backup.
        this.file = new AtomicFile(new File(context.getNoBackupFilesDir(), "audiobook-device.bin"));
    }

    /**
     * Loading the AndroidKeyStore with null is how that provider is opened. An entry under ALIAS
     * is returned only if it is a SecretKey; otherwise a new AES key, limited to GCM without
     * padding and to encrypting and decrypting, is generated and stored under the alias.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key storedKey;
        storedKey = keyStore.getKey(ALIAS, null);
        SecretKey key = (storedKey instanceof SecretKey ? (SecretKey) storedKey : null);
        if (key != null) {
            return key;
        } else {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
            SecretKey secretKey = keyGenerator.generateKey();
            Intrinsics.checkNotNullExpressionValue(secretKey, "generateKey(...)");
            return secretKey;
        }
    }

    /**
     * If any item has a null localConfiguration, the whole call returns a future failed with
     * UnsupportedOperationException. Otherwise the full list goes to Futures.immediateFuture.
     */
    public static ListenableFuture<List<MediaItem>> resolveMediaItems(List<MediaItem> mediaItems) {
        // An empty list passes the check and gives a successful future of that same empty list.
        for (MediaItem item : mediaItems) {
            if (item.localConfiguration == null) {
                UnsupportedOperationException exception = new UnsupportedOperationException();
                return Futures.immediateFailedFuture(exception);
            }
        }
        return Futures.immediateFuture(mediaItems);
    }

    public void writeEncrypted(String value) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        synchronized (LOCK) {
            final int length = value.length();
            // Length counts UTF-16 chars, so 32 to 256 inclusive pass; 31 or 257 throw before the
            // key or the file is touched, leaving any stored value intact.
            if (32 > length || length >= 257) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider picks a fresh one for each
            // write.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());

            // The IV length is not checked here, but readDecrypted assumes 12 bytes, the usual GCM
            // IV size.
            final byte[] iv = cipher.getIV();
            Intrinsics.checkNotNullExpressionValue(iv, "getIV(...)");
            final byte[] bytes = value.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            final byte[] encrypted = cipher.doFinal(bytes);
            Intrinsics.checkNotNullExpressionValue(encrypted, "doFinal(...)");
            // Stored as the IV followed by the ciphertext.
            final int ivLength = iv.length;
            final int encryptedLength = encrypted.length;
            // Layout is the IV at offset 0, then the ciphertext with the 16-byte tag at its end; a
            // 32-char ASCII value gives 12 + 32 + 16 = 60 bytes.
            final byte[] combined = Arrays.copyOf(iv, ivLength + encryptedLength);
            System.arraycopy(encrypted, 0, combined, ivLength, encryptedLength);
            Intrinsics.checkNotNull(combined);
            // startWrite writes to a separate file, and finishWrite makes it the base file. On an
            // exception, failWrite discards it, so a failed write leaves the earlier contents
            // readable.
            final FileOutputStream stream = ((AtomicFile) this.file).startWrite();
            try {
                stream.write(combined);
                ((AtomicFile) this.file).finishWrite(stream);
            } catch (Exception throwable) {
                ((AtomicFile) this.file).failWrite(stream);
                throw throwable;
            }
        }
    }

    public String readDecrypted() {
        synchronized (LOCK) {
            // A missing file returns "" without opening the keystore.
            if (!((AtomicFile) this.file).getBaseFile().isFile()) return "";
            Object outcome;
            try {
                final byte[] encrypted = ((AtomicFile) this.file).readFully();
                final String message = "Failed requirement.";
                // 28 bytes is the 12-byte IV plus the 16-byte tag, so at least one ciphertext byte
                // must follow; a file written by writeEncrypted always has at least 60 bytes.
                if (encrypted.length <= 28) {
                    throw new IllegalArgumentException(message);
                } else {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    final SecretKey key = getOrCreateKey();
                    ArraysKt.copyOfRangeToIndexCheck(12, encrypted.length);
                    final byte[] iv = Arrays.copyOfRange(encrypted, 0, 12);
                    Intrinsics.checkNotNullExpressionValue(iv, "copyOfRange(...)");
                    // The 128-bit tag and the leading 12-byte IV must
                    // match how writeEncrypted stored them.
                    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
                    final int length = encrypted.length;
                    ArraysKt.copyOfRangeToIndexCheck(length, encrypted.length);
                    final byte[] cipherOutput = Arrays.copyOfRange(encrypted, 12, length);
                    Intrinsics.checkNotNullExpressionValue(cipherOutput, "copyOfRange(...)");

                    // doFinal checks the tag, so a changed file or a different key throws here
                    // instead of returning altered text.
                    final byte[] result = cipher.doFinal(cipherOutput);
                    Intrinsics.checkNotNullExpressionValue(result, "doFinal(...)");
                    outcome = new String(result, Charsets.UTF_8);
                }
            } catch (Throwable throwable) {
                // Any throwable, from a short file to a keystore error, becomes a failure Result
                // and so an empty string; callers cannot tell a missing value from a damaged one.
                outcome = ResultKt.createFailure(throwable);
            }
            // A Result.Failure maps to "".
            String value = (String) (outcome instanceof Result.Failure ? "" : outcome);
            return value;
        }
    }

    public EncryptedDeviceStore(AudioPlaybackService service) {
        this.file = service;
    }
}
