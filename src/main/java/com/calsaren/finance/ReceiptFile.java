package com.calsaren.finance;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * A file picked for an entry: its display name, content type and bytes, sent under its slot.
 */
final class ReceiptFile {
    /**
     * Largest attachment read from the picker or the server, 10 MB.
     */
    static final int LIMIT = 10 * 1024 * 1024;
    final String name;
    final String type;
    final byte[] bytes;

    private ReceiptFile(String name, String type, byte[] bytes) {
        this.name = name;
        this.type = type;
        this.bytes = bytes;
    }

    /**
     * Reads the picked document through the content resolver; runs off the UI thread.
     */
    static ReceiptFile select(MainActivity ui, Uri uri) throws IOException {
        ContentResolver resolver = ui.getContentResolver();
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        if (name == null) name = uri.getLastPathSegment();
        if (name == null) name = "file";
        String type = resolver.getType(uri);
        if (type == null) type = URLConnection.guessContentTypeFromName(name);
        if (type == null) type = "application/octet-stream";
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new IOException("فایل خوانده نشد.");
            return new ReceiptFile(name, type, read(input, LIMIT));
        }
    }

    /**
     * Reads the whole stream, refusing one longer than limit bytes.
     */
    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            if (output.size() + count > limit) throw new IOException("حجم فایل بیش از حد مجاز است.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
