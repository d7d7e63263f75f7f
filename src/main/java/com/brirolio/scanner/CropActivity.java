/*
 * Loads the image whose path arrives in the intent, lets the user adjust a four-corner outline in
 * CropView, then warps that region into a page JPEG and adds it to the document named by the doc
 * extra, or to the hub's list when there is none. Detection runs on a background thread when the
 * screen opens and on each Re-detect, and the ordered quad is posted back to cropView on the UI
 * thread. Confirm does the warp, save and
 * store on a worker thread and then returns RESULT_OK, which makes CamActivity finish too. Cancel
 * or any early finish leaves the default cancelled result, which re-arms CamActivity's shutter.
 */
package com.brirolio.scanner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class CropActivity extends Activity {

    String docId;
    File src;
    Bitmap sourceBitmap;
    CropView cropView;
    /** Set while a confirmed page is being saved, so a second Confirm does not save it again. */
    boolean saving;

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        docId = getIntent().getStringExtra("doc");
        src = new File(getIntent().getStringExtra("file"));
        // If decoding fails, the screen closes before any UI is built.
        sourceBitmap = Img.decode(src, 2400);
        if (sourceBitmap == null) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff101614);

        cropView = new CropView(this);
        root.addView(cropView, new FrameLayout.LayoutParams(-1, -1));
        cropView.setBitmap(sourceBitmap);
        // Starting corners shown until the background detection posts its result.
        cropView.setQuad(Img.inset(sourceBitmap.getWidth(), sourceBitmap.getHeight()));

        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 8));
        TextView t = Ui.title(this, Ui.s("اضبط أطراف الورقة", "Adjust the page edges"));
        t.setTextColor(Color.WHITE);
        t.setTextSize(17);
        top.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        Button btnDetect = Ui.button(this, Ui.s("كشف تاني", "Re-detect"), false);
        btnDetect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                detect();
            }
        });
        top.addView(btnDetect, new LinearLayout.LayoutParams(-2, -2));
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout bot = Ui.row(this);
        bot.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 18));
        Button cancel = Ui.button(this, Ui.s("إلغاء", "Cancel"), false);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        Button confirm = Ui.button(this, Ui.s("تأكيد", "Confirm"), true);
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirm();
            }
        });
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, -2, 1);
        lp1.setMargins(0, 0, Ui.dp(this, 8), 0);
        bot.addView(cancel, lp1);
        bot.addView(confirm, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(bot, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        setContentView(root);
        // Called after the view tree is built, so cropView exists when the result is posted.
        detect();
    }

    void detect() {
        new Thread(new Runnable() {
            public void run() {
                // Runs off the UI thread; its result replaces any corners the user has already
                // dragged.
                final float[] quad = Img.detect(sourceBitmap);
                runOnUiThread(new Runnable() {
                    public void run() {
                        cropView.setQuad(Img.order(quad));
                    }
                });
            }
        }).start();
    }

    void confirm() {
        if (saving) return;
        saving = true;
        Ui.toast(this, Ui.s("بجهّز الصفحة…", "Preparing page…"));
        // A copy of the quad is taken on the UI thread before the worker starts, so later drags
        // do not affect this save.
        final float[] q = cropView.getQuad().clone();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The corners are ordered before warping, the same as in detect(), and 2200 is
                    // passed as the size argument.
                    Bitmap page = Img.warp(sourceBitmap, Img.order(q), 2200);
                    File out = File.createTempFile("page", ".jpg", getCacheDir());
                    Img.saveJpeg(page, out, 92);
                    // A crop started with no document (the hub) adds its page to the hub's list.
                    if (docId == null) DocStore.add(new DocStore.Page(out,
                            ImageProc.loadScaled(out, 400), page.getWidth(), page.getHeight()));
                    else {
                        Store.addPage(Store.load(CropActivity.this, docId), out);
                        // The temp JPEG is removed once Store.addPage has returned.
                        out.delete();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            saving = false;
                            Ui.toast(CropActivity.this, Ui.s("فشل الحفظ", "Save failed"));
                        }
                    });
                }
            }
        }).start();
    }
}
