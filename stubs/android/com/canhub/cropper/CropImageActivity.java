/* Stand-in for the cropper's screen: asks for an image, cuts the largest centred piece of the asked aspect ratio, scales it to fit the asked size and returns it as a JPEG file. */
package com.canhub.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    static final String EXTRA_MAX_WIDTH = "max_width";
    static final String EXTRA_MAX_HEIGHT = "max_height";
    static final String EXTRA_ASPECT_X = "aspect_x";
    static final String EXTRA_ASPECT_Y = "aspect_y";
    static final String EXTRA_TITLE = "title";
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getCharSequenceExtra(EXTRA_TITLE));
        if (savedInstanceState == null) {
            // This stub opens the image picker at once and crops the centre automatically, unlike
            // the library's screen, where the user adjusts the crop window before confirming.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
        } else {
            try {
                setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, crop(data.getData())));
            } catch (Exception e) {
                setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                        new Intent().putExtra(CropImage.EXTRA_ERROR, String.valueOf(e.getMessage())));
            }
        }
        finish();
    }

    private Uri crop(Uri source) throws Exception {
        Bitmap picked;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            picked = BitmapFactory.decodeStream(in);
        }
        if (picked == null) throw new IllegalArgumentException("not an image: " + source);
        int ax = getIntent().getIntExtra(EXTRA_ASPECT_X, picked.getWidth());
        int ay = getIntent().getIntExtra(EXTRA_ASPECT_Y, picked.getHeight());
        int w = picked.getWidth(), h = picked.getHeight();
        if ((long) w * ay > (long) h * ax) w = (int) ((long) h * ax / ay); else h = (int) ((long) w * ay / ax);
        Bitmap cropped = Bitmap.createBitmap(picked, (picked.getWidth() - w) / 2, (picked.getHeight() - h) / 2, w, h);
        float scale = Math.min(1f, Math.min((float) getIntent().getIntExtra(EXTRA_MAX_WIDTH, w) / w,
                (float) getIntent().getIntExtra(EXTRA_MAX_HEIGHT, h) / h));
        if (scale < 1f) {
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        }
        File out = new File(getCacheDir(), "cropped_" + System.nanoTime() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return Uri.fromFile(out);
    }
}
