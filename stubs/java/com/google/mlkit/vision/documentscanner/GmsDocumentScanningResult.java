/*
 * Stand-in for ML Kit's scanning result, which no registry here serves. The pages are the image
 * Uris that the picker standing in for the scanner returned: its ClipData, or the single data Uri.
 */
package com.google.mlkit.vision.documentscanner;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {
    public static class Page {
        private final Uri uri;

        Page(Uri uri) { this.uri = uri; }

        public Uri getImageUri() { return uri; }
    }

    private final List<Page> pages = new ArrayList<>();

    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        if (data == null) return null;
        GmsDocumentScanningResult r = new GmsDocumentScanningResult();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) r.pages.add(new Page(clip.getItemAt(i).getUri()));
        } else if (data.getData() != null) {
            r.pages.add(new Page(data.getData()));
        }
        return r;
    }

    public List<Page> getPages() { return pages; }
}
