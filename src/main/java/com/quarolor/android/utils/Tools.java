/*
 * Stateless helpers that the screens call directly: device and network checks, one-button dialogs
 * and short toasts, and the text for ApiHelper's failure codes. They also cover reversible
 * encryption of the stored password, date formatting and reading streams as text. Nothing is kept
 * between calls apart from the constant cipher settings.
 */
package com.quarolor.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Message;
import android.util.Base64;
import android.widget.Toast;

import com.quarolor.android.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the screens: device checks, toasts and alerts, API message codes,
 * the stored password's encryption, dates and asset files.
 */
public class Tools {

    /**
     * CBC needs the random IV that encryptMsg prepends; PKCS5 padding rounds the data up to whole
     * 16-byte blocks.
     */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final byte[] KEY = "qU4r0l0r-pWd-k3y".getBytes(StandardCharsets.UTF_8);
    /**
     * The AES block size, which is also the IV length CBC needs.
     */
    private static final int IV_LENGTH = 16;

    /** A tablet has a smallest screen width of at least 600dp. */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device gets the same answer in
        // both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as offline.
        if (cm == null) return false;
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static Locale getCurrentLocale(Context context) {
        // From Android N the configuration holds a locale list; its first entry is the user's top
        // choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    /** The type ("success" or "error") does not change the toast. */
    public static void showToast(Context context, String text, String type) {
        // Must be called on a thread with a looper, such as the main thread.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** The type ("success" or "error") does not change the dialog. */
    public static void showAlert(Context context, String title, String text, String type) {
        // The OK button has no listener, so pressing it only dismisses the dialog.
        new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    public static void invalidUserDialog(Context context) {
        showAlert(context, context.getString(R.string.invalid_user_title),
                context.getString(R.string.invalid_user_msg), "error");
    }

    public static void invalidPasswordDialog(Context context) {
        showAlert(context, context.getString(R.string.invalid_password_title),
                context.getString(R.string.invalid_password_msg), "error");
    }

    /**
     * Toast for an ApiHelper message that carries no reply: 0 no connection, 1 unreadable reply,
     * any other code is the HTTP status the server answered with.
     */
    public static void handleApiMessages(Context context, Message msg) {
        String text;
        switch (msg.what) {
            case 0:
                text = context.getString(R.string.no_connection);
                break;
            case 1:
                text = context.getString(R.string.unexpected_error);
                break;
            default:
                // For example, what 500 fills the format's number with 500; String.format uses the
                // default locale here.
                text = String.format(context.getString(R.string.server_error_code), msg.what);
                break;
        }
        showToast(context, text, "error");
    }

    /** Encrypts the password kept for auto sign-in: Base64 of a random IV followed by the AES data. */
    public static String encryptMsg(String message) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV on each call means the same password encrypts to a different string
        // every time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        // PKCS5 padding always adds 1 to 16 bytes: "secret", 6 bytes, becomes one 16-byte block.
        byte[] encrypted = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        // With the IV that makes 32 bytes, or 44 Base64 characters; NO_WRAP keeps the value on one
        // line for storage.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Reverses encryptMsg; throws when the value was not made by it. */
    public static String decryptMsg(String cipherText) throws Exception {
        byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
        // Anything no longer than the IV has no encrypted data after it, so it is refused before
        // the cipher runs.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Invalid encrypted value");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The IV is read back from the first 16 bytes, where encryptMsg wrote it.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
        // Damaged data or a value from another key usually fails the padding check here with a
        // GeneralSecurityException subclass.
        byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    /** A yyyy-MM-dd date in the long format of the current locale; other input is returned as is. */
    public static String getLongLocalisedDate(String date, Context context) {
        if (date == null || date.isEmpty()) return date;
        try {
            // Parsed with Locale.US so the digits are read the same under any device locale.
            // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
            // instead of failing, and text after the date is ignored.
            Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            // Only the output uses the user's locale; the LONG style spells the month out in that
            // language.
            return DateFormat.getDateInstance(DateFormat.LONG, getCurrentLocale(context)).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    /** The content of an asset file as UTF-8 text; "" when it can't be read. */
    public static String getFileContent(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            return readText(in);
        } catch (IOException e) {
            return "";
        }
    }

    /** Reads a stream to its end as UTF-8 text (asset files, API replies). */
    public static String readText(InputStream in) throws IOException {
        // Bytes are collected first and decoded once at the end, so a multi-byte UTF-8 character
        // split across two reads still decodes whole.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads until the end of the stream but never closes it; both callers close theirs with
        // try-with-resources.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
