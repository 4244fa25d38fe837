// Stand-in for the Android Image Cropper library (CropImageView): only its Guidelines setting is
// used, passed to CropImage's builder. The stand-in's crop screen (CropImageActivity) shows no
// crop window, so the guidelines are not drawn.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /** When the crop window shows its guidelines. */
    public enum Guidelines {
        ON
    }

    private CropImageView() {
    }
}
