// Stand-in for the Android Image Cropper library (CropImageActivity): the crop screen that
// CropImage.activity(uri).start(activity) opens. It shows no crop window: it checks that the
// picked image can be opened and at once returns it uncropped as the crop result (RESULT_OK), or,
// when it cannot be opened, CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getData();
        Intent result = new Intent();
        try {
            InputStream in = getContentResolver().openInputStream(source);
            if (in == null) {
                throw new java.io.FileNotFoundException("Cannot open " + source);
            }
            in.close();
            result.putExtra(CropImage.EXTRA_RESULT_URI, source);
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }
}
