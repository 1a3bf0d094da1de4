/* Stand-in for the com.canhub.cropper CropImage.activity() API (the served 4.5+ dropped it): only the options the app passes. */
package com.canhub.cropper;

public class CropImageView {
    public enum RequestSizeOptions {
        RESIZE_FIT
    }

    public enum Guidelines {
        ON_TOUCH
    }
}
