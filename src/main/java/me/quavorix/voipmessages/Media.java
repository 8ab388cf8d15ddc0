/*
 * Bitmaps are cached under the file's bare name plus "@" and the requested size, so cached() finds
 * only what bitmap() stored for the same name and size. resolve() looks for a saved file without
 * locking and otherwise calls download() under the class lock. download() fetches the bytes
 * according to the url's prefix, saves them under a SHA-1 name, and records the name, MIME type
 * and pixel size in Store. prepare() works independently on outgoing photos.
 */
package me.quavorix.voipmessages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;

/**
 Media attachments:

 • Incoming files are downloaded on demand: {@link #resolve} ties a message's
 media item to a local file. They are fetched once, saved by content
 fingerprint, and reused after that.

 • Outgoing photos are shrunk: {@link #prepare} scales a picked photo down
 until it is small enough to send.

 <p>Decoded bitmaps are kept in a memory cache bounded by bytes.
 */
abstract class Media {
    /** decoded bitmaps, bounded by bytes */
    private static final LruCache cache = new LruCache(25165824) {
        @Override
        protected final int sizeOf(Object key, Object value) {
            // Sizing each entry by getByteCount turns the cache limit of 25165824 into a 24 MiB
            // byte budget, with least-recently-used bitmaps evicted beyond it.
            return ((Bitmap)value).getByteCount();
        }
    };

    /** cached bitmap (or null) for a media item, without decoding or fetching */
    static Bitmap cached(JSONObject item, int size) {
        String file;
        // Does no decoding or file I/O, and returns null for items that have no "file" value yet.
        return (file = item.optString("file", "")).isEmpty() ? null : (Bitmap)cache.get((new File(file)).getName() + "@" + size);
    }

    /** subsampled decode by powers of two down to about the given size, cached */
    static Bitmap bitmap(File file, int size) {
        // The same file decoded at different sizes occupies separate cache entries.
        String key = file.getName() + "@" + size;
        Bitmap cachedBitmap = (Bitmap)cache.get(key);
        if (cachedBitmap != null) {
            return cachedBitmap;
        } else {
            BitmapFactory.Options bounds;
            (bounds = new BitmapFactory.Options()).inJustDecodeBounds = true;
            // Reads only the dimensions, without allocating pixels. An unreadable file leaves
            // outWidth and outHeight at -1, so the loop keeps sample at 1.
            BitmapFactory.decodeFile(file.getPath(), bounds);

            int sample;
            // Halves while the halved image would still reach size, so a larger image ends with
            // its longer side in [size, 2·size). For example, 8000×6000 at size 2048 stops at
            // sample 2, giving 4000×3000.
            for(sample = 1; Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size; sample *= 2) {
            }

            BitmapFactory.Options options;
            (options = new BitmapFactory.Options()).inSampleSize = sample;
            Bitmap decoded;
            if ((decoded = BitmapFactory.decodeFile(file.getPath(), options)) != null) {
                // Failed decodes are not cached, so a later call reads the file again.
                cache.put(key, decoded);
            }

            return decoded;
        }
    }

    static File dir(Context context) {
        File dir;
        (dir = new File(context.getFilesDir(), "media")).mkdirs();
        return dir;
    }

    /** the local file for a message's media item, downloading it if needed, or null */
    static File resolve(Context context, long id, int index) {
        File found = null;
        Store.Msg message = Store.get(context).getMessage(id);
        List media;
        if (message == null) {
            media = null;
        } else {
            media = message.media();
        }

        // An index beyond the media list, or an item with no saved file, falls through to
        // download().
        if (media != null && index < media.size()) {
            String file;
            if (!(file = ((JSONObject)media.get(index)).optString("file", "")).isEmpty()) {
                File local;
                if ((local = new File(dir(context), (new File(file)).getName())).exists()) {
                    found = local;
                }
            }
        }

        if (found != null) {
            return found;
        } else {
            // One download at a time; a file saved by an earlier one is found first.
            synchronized(Media.class) {
                return download(context, id, index);
            }
        }
    }

    private static File download(Context context, long id, int index) {
        Store store = Store.get(context);
        Store.Msg message;
        List media;
        if ((message = store.getMessage(id)) == null) {
            return null;
        } else if ((media = message.media()).size() <= index) {
            return null;
        } else {
            JSONObject item;
            if (!(item = (JSONObject)media.get(index)).optString("file", "").isEmpty()) {
                File local;
                if ((local = new File(dir(context), (new File(item.optString("file", ""))).getName())).exists()) {
                    return local;
                }
            }

            String url;
            // With no "url" there is nothing to fetch, and the item stays unresolved.
            if ((url = item.optString("url", "")).isEmpty()) {
                return null;
            } else {
                try {
                    byte[] bytes;
                    String mime;
                    if (url.startsWith("mmspart:")) {
                        // An "mmspart:" url names a part in the system MMS content provider, and
                        // its type comes from the item's own "mime" value.
                        try (InputStream stream = context.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + url.substring("mmspart:".length())))) {
                            if (stream == null) {
                                return null;
                            }
                            bytes = Pdu.readAll(stream);
                        }
                        mime = item.optString("mime", "application/octet-stream");
                    } else if (url.startsWith("gv:")) {
                        // Strips the 3-character "gv:" prefix; the result array carries the bytes
                        // and then the MIME type.
                        Object[] result = (new GVoice(Config.get(context))).download(url.substring(3));
                        bytes = (byte[])result[0];
                        mime = (String)result[1];
                    } else {
                        Http.Response response;
                        // Any status below 400 is accepted and its body is saved.
                        if ((response = Pdu.request("GET", url, null, null, 60000)).status >= 400) {
                            return null;
                        }

                        bytes = response.body;
                        mime = response.contentType();
                    }

                    if (mime != null) {
                        // Drops parameters, so "image/jpeg; charset=binary" becomes "image/jpeg".
                        mime = mime.split(";")[0].trim();
                    }
                    // An HTML response counts as a failure; nothing is saved or recorded.
                    if ("text/html".equals(mime)) {
                        return null;
                    } else {
                        // A missing or generic type falls back to the item's stored "mime" value.
                        if (mime == null || mime.equals("application/octet-stream")) {
                            mime = item.optString("mime", "application/octet-stream");
                        }

                        String name = save(context, bytes, mime);
                        BitmapFactory.Options bounds;
                        (bounds = new BitmapFactory.Options()).inJustDecodeBounds = true;
                        // For non-image bytes this bounds-only decode leaves the width and height
                        // at -1, and those values are recorded as they are.
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                        store.setMediaFile(id, index, name, mime, bounds.outWidth, bounds.outHeight);
                        return new File(dir(context), name);
                    }
                } catch (Exception ignored) {
                    return null;
                }
            }
        }
    }

    /**
     Save downloaded bytes to the media dir, named by content fingerprint so the
     same file is one file no matter how many messages carry it.
     */
    static String save(Context context, byte[] bytes, String mime) throws IOException {
        String name;
        try {
            // Identical bytes always hash to the same name, which lets one file serve every
            // message that carries them.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Formatter prints each byte as two lowercase hex digits of its unsigned value,
                // giving a 40-character name before the extension.
                hex.append(String.format("%02x", b));
            }

            name = hex + "." + ext(mime);
        } catch (Exception e) {
            throw new IOException(e);
        }

        File file;
        // A file that already exists under this name holds the same content, so it is not
        // rewritten.
        if (!(file = new File(dir(context), name)).exists()) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
        }

        return name;
    }

    static String ext(String mime) {
        if (mime == null) {
            return "bin";
        } else {
            switch (mime) {
                case "image/jpeg":
                    return "jpg";
                case "image/webp":
                    return "webp";
                case "image/gif":
                    return "gif";
                case "image/png":
                    return "png";
                case "audio/mp4":
                    return "m4a";
                case "video/mp4":
                    return "mp4";
                case "audio/mpeg":
                    return "mp3";
                default:
                    int slash;
                    // The subtype is used with everything except a–z and 0–9 removed,
                    // so "video/3gpp" gives "3gpp" and "audio/x-wav" gives "xwav". A type with no
                    // slash, or one starting with a slash, gives "bin".
                    return (slash = mime.indexOf('/')) > 0 ? mime.substring(slash + 1).replaceAll("[^a-z0-9]", "") : "bin";
            }
        }
    }

    /** Prepares a picked photo, saves it in the media dir and returns it for the tray. */
    static Sender.Photo stage(ChatActivity activity, Uri uri) throws IOException {
        Object[] prepared = prepare(activity, uri);
        byte[] bytes = (byte[]) prepared[0];
        String type = (String) prepared[1];
        String saved = save(activity, bytes, type);
        // Read only the image dimensions, without decoding the pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return new Sender.Photo(saved, type, options.outWidth, options.outHeight);
    }

    // ────────── outgoing photo compression ──────────

    /**
     * Turn a picked photo into something of at most 921600 bytes: returns
     * {@code [bytes, mime]}. Already-small JPEG/PNG/GIF pass through untouched;
     * everything else is scaled and recompressed as JPEG, walking quality then
     * dimensions down until it fits.
     */
    static Object[] prepare(ChatActivity activity, Uri uri) throws IOException {
        String type = activity.getContentResolver().getType(uri);
        byte[] bytes;
        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                throw new IOException("Couldn't open that photo.");
            }
            bytes = Pdu.readAll(stream);
        }

        // Only these three types may be sent unchanged, and only when they are already within the
        // limit.
        boolean passThrough = "image/jpeg".equals(type) || "image/png".equals(type) || "image/gif".equals(type);
        if (passThrough && bytes.length <= 921600) {
            return new Object[]{bytes, type};
        }

        // Decodes at full resolution; null means the bytes are not an image BitmapFactory can
        // read.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException("That file isn't a photo the Rabbit can read.");
        }
        // Tries every quality at one size before moving to the next smaller size: 2048 at 85, 72
        // and 60, then 1600, and so on. The first result that fits wins, after at most 18
        // attempts.
        int[] sizes = new int[]{2048, 1600, 1280, 1024, 800, 640};
        int[] qualities = new int[]{85, 72, 60};

        for(int i = 0; i < sizes.length; ++i) {
            // The ratio is capped at 1, so images are never enlarged. For example, 4000×3000 at
            // 2048 gives 0.512 and a 2048×1536 bitmap.
            float ratio = Math.min(1.0F, (float)sizes[i] / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            Bitmap scaled = ratio < 1.0F ? Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true) : bitmap;

            for(int j = 0; j < qualities.length; ++j) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, qualities[j], out);
                if (out.size() <= 921600) {
                    return new Object[]{out.toByteArray(), "image/jpeg"};
                }
            }
        }

        // Reached only when even 640 pixels at quality 60 exceeds 921600 bytes.
        throw new IOException("That photo is too big to send, even shrunk.");
    }
}
