/*
 * Draws each JSON line object in order down A4-sized pages of 595 × 842 points. Each line's style
 * sets its size and weight, and its text is right-aligned at the right margin. A page is started
 * when the first line arrives and finished when the next line would cross the bottom margin. An
 * empty list still produces a one-page file, and the document is closed even if writing fails.
 */
package com.calsaren.finance;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes report lines as an A4 PDF, right-aligned for Persian, a new page when one is full.
 */
final class EmployerLedgerPdf {
    private static final int WIDTH = 595;
    private static final int HEIGHT = 842;
    private static final int MARGIN = 40;

    private EmployerLedgerPdf() {
    }

    static void write(JSONArray lines, OutputStream output) throws IOException {
        PdfDocument document = new PdfDocument();
        try {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.RIGHT);
            PdfDocument.Page page = null;
            int pages = 0;
            float y = 0;
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (line == null) continue;
                String style = line.optString("style");
                // Any missing or unknown style falls back to body size 11, which is also the only
                // size drawn in the regular weight.
                float size = "title".equals(style) ? 20 : "heading".equals(style) ? 16 : "subheading".equals(style) ? 14 : 11;
                paint.setTextSize(size);
                paint.setTypeface(size > 11 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                // Each line advances 1.6 × its size. A body line at 11 takes 17.6, so starting
                // from y = 40 with a limit of 802, one page holds 43 body lines.
                if (page == null || y + size * 1.6f > HEIGHT - MARGIN) {
                    if (page != null) document.finishPage(page);
                    page = document.startPage(new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, ++pages).create());
                    y = MARGIN;
                }
                y += size * 1.6f;
                page.getCanvas().drawText(line.optString("text"), WIDTH - MARGIN, y, paint);
            }
            // With no lines drawn, a blank first page is created so that finishPage and writeTo
            // still have a page to write.
            if (page == null) page = document.startPage(new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, 1).create());
            document.finishPage(page);
            document.writeTo(output);
        } finally {
            document.close();
        }
    }
}
