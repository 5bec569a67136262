// Stand-in for the app's modified android-crop module (com.soundcloud.android.crop.Crop): picks an
// image from the gallery (result 9162) and starts CropImageActivity (result 6709), which writes the
// picked image, optionally cut to its centre square, to the output URI.
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Crop {

    public static final int REQUEST_PICK = 9162;
    public static final int REQUEST_CROP = 6709;

    static final String EXTRA_SOURCE = "crop_source";
    static final String EXTRA_OUTPUT = "crop_output";
    static final String EXTRA_IS_CROP = "crop_is_crop";
    static final String EXTRA_CIRCLE = "crop_circle";

    private final Uri source;
    private Uri output;
    private boolean isCrop;
    private boolean circle;

    public Crop(Uri source) {
        this.source = source;
    }

    /** true: cut the image to its centre square; false: keep it whole. */
    public Crop setIsCrop(boolean isCrop) {
        this.isCrop = isCrop;
        return this;
    }

    public Crop output(Uri output) {
        this.output = output;
        return this;
    }

    /** true: make everything outside the centred circle transparent. */
    public Crop setCropType(boolean circle) {
        this.circle = circle;
        return this;
    }

    public void start(Activity activity) {
        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_OUTPUT, output);
        intent.putExtra(EXTRA_IS_CROP, isCrop);
        intent.putExtra(EXTRA_CIRCLE, circle);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK);
    }
}
