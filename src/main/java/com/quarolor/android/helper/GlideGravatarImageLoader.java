/*
 * Builds an avatar URL from an email and hands it to Glide, which fetches the image and shows it
 * in the given ImageView. Hashing the normalised email makes differently written forms of one
 * address lead to the same URL.
 */
package com.quarolor.android.helper;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quarolor.android.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Loads the avatar of an email into an ImageView: the avatar_url setting followed by the md5 hex
 * of the trimmed, lower-cased email.
 */
public class GlideGravatarImageLoader {

    public static void load(ImageView imageView, String email) {
        String hash = md5Hex(email == null ? "" : email.trim().toLowerCase(Locale.ROOT));
        String url = imageView.getContext().getString(R.string.avatar_url) + hash;
        Glide.with(imageView.getContext()).load(url).into(imageView);
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x on a byte prints two hex digits even for negative bytes, so the 16-byte
                // digest always yields 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
