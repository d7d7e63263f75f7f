/*
 * Stand-in for ML Kit's document scanner, Google Play services' own scanning screen, which can't
 * run here. The system's image picker plays the scanner: the start intent opens it, for several
 * images when the page limit is over one, and the picked images are the scanned pages.
 */
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.MediaStore;

import com.google.android.gms.tasks.Task;

public class GmsDocumentScanner {
    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) { this.options = options; }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        try {
            Intent pick = new Intent(MediaStore.ACTION_PICK_IMAGES);
            if (options.pageLimit > 1) pick.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, options.pageLimit);
            return Task.forResult(PendingIntent.getActivity(activity, 0, pick,
                    PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        } catch (Exception e) {
            return Task.forException(e);
        }
    }
}
