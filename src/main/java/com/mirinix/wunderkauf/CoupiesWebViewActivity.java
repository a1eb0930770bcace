/*
 * Adds camera upload to the web view screen. A page callback named "upload_media" supplies
 * function names, the camera writes a photo to a temp file, and on return the photo is scaled
 * down, JPEG-encoded, base64-encoded and passed to the page's success function through a
 * javascript: URL. The four mCurrent fields carry one pending request from
 * startImagePickerForResult to onActivityResult, so only one request is tracked at a time. Page
 * loads show and hide the loading overlay, and page titles are ignored.
 */
package com.mirinix.wunderkauf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.mirinix.wunderkauf.utils.CimLogger;
import com.mirinix.wunderkauf.web.Callback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

public class CoupiesWebViewActivity extends WebViewActivity {
    // A constant for the switch below, far above the codes WunderkaufApplication.getNextRequestCode() hands out from 0.
    private static final int INTENT_ANDROID_CAMERA_RESULT = 1000;
    /**
     * Cap in pixels on the longer side of an uploaded image; it also bounds the page-given
     * maxWidth.
     */
    private static final int MAX_IMAGE_SIZE = 1200;
    // The callback names are run as JavaScript, so only plain (dotted) function names are taken.
    private static final String JS_FUNCTION_NAME = "[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*";

    /**
     * Set when the camera starts and read in onActivityResult; null means there is nothing to call
     * back.
     */
    private String mCurrentSuccessCallback;
    private String mCurrentErrorCallback;
    private String mCurrentMaxWidth;
    /**
     * A "file:" URI string set by createImageFile and cleared once the photo is read.
     */
    private String mCurrentPhotoPath;

    @Override
    public void onReceivedTitle(WebView webView, String urlLoaded) {
        // Page titles are not shown
    }

    @Override
    public void onPageStarted(WebView webView, String urlLoaded, Bitmap favicon) {
        showLoadingOverlay();
    }

    @Override
    public void onPageFinished(WebView webView, String urlLoaded) {
        hideLoadingOverlay();
    }

    @Override
    protected void registerCallbacks() {
        super.registerCallbacks();
        callbackHelper.register("upload_media", new Callback() {
            @Override
            public boolean call(Map<String, Object> params) {
                // Each value is optional but must match JS_FUNCTION_NAME: "app.onPhoto" passes,
                // while "f();g" fails and the camera is not started.
                String onError = (String)params.get("onError");
                String onSuccess = (String)params.get("onSuccess");
                String maxWidth = (String)params.get("maxWidth");
                if ((onSuccess == null || onSuccess.matches(JS_FUNCTION_NAME)) && (onError == null || onError.matches(JS_FUNCTION_NAME))) {
                    startImagePickerForResult(onSuccess, onError, maxWidth);
                }
                // The result is true even when the names are rejected.
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the camera request code is handled here.
        switch(requestCode) {
            case INTENT_ANDROID_CAMERA_RESULT: {
                if (resultCode == RESULT_OK) {
                    if (mCurrentPhotoPath != null && mCurrentSuccessCallback != null) {
                        Uri photoUri = Uri.parse(mCurrentPhotoPath);
                        // The path is cleared before reading, so a later result can't reuse it.
                        mCurrentPhotoPath = null;
                        Bitmap capturedImage = null;
                        try {
                            capturedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                        } catch (IOException e) {
                            if (AppSettings.getInstance().displayInfoLog()) {
                                CimLogger.e("Error retrieving captured image: " + e.getMessage());
                            }
                        } finally {
                            // Success clears all pending fields. If no bitmap was read, the error
                            // function is called with no arguments, and the pending fields are not
                            // cleared.
                            if (capturedImage != null) {
                                callbackJsWithImage(mCurrentSuccessCallback, capturedImage);
                                mCurrentSuccessCallback = null;
                                mCurrentErrorCallback = null;
                                mCurrentMaxWidth = null;
                            } else if (mCurrentErrorCallback != null) {
                                runJavascriptOnPage(mCurrentErrorCallback + "();");
                            }
                        }
                    }
                } else if (resultCode != RESULT_CANCELED) {
                    if (mCurrentErrorCallback != null) {
                        runJavascriptOnPage(mCurrentErrorCallback + "();");
                        mCurrentErrorCallback = null;
                        mCurrentSuccessCallback = null;
                        mCurrentMaxWidth = null;
                        mCurrentPhotoPath = null;
                    }
                }
            }
        }
    }

    private void callbackJsWithImage(String actionToExecute, Bitmap image){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //First resize
        int maxSize;
        // The page value is parsed as pixels: "800" gives 800, while "abc", "0" and "5000" all
        // fall back to 1200.
        if (mCurrentMaxWidth != null) {
            try {
                maxSize = Integer.parseInt(mCurrentMaxWidth);
            } catch (NumberFormatException e) {
                maxSize = MAX_IMAGE_SIZE;
            }
        } else {
            maxSize = MAX_IMAGE_SIZE;
        }
        if (maxSize <= 0 || maxSize > MAX_IMAGE_SIZE) {
            maxSize = MAX_IMAGE_SIZE;
        }
        image = resizeBitmap(image, maxSize);

        //convert bitmap to string
        image.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] b = baos.toByteArray();
        String encodedImage = Base64.encodeToString(b, Base64.NO_WRAP);

        encodedImage = encodedImage.trim();
        // For example, onPhoto("<base64>"); with the function name checked at registration time.
        String loadCommand = actionToExecute + "(\"" + encodedImage + "\");";
        runJavascriptOnPage(loadCommand);
    }

    /**
     * Scales the longer side down to maxSize and keeps the aspect ratio: 4000x3000 with 1200 gives
     * 1200x900, and 3000x4000 gives 900x1200. Squares take the else branch, and images already
     * within bounds are returned unchanged.
     */
    private Bitmap resizeBitmap(Bitmap image, int maxSize) {
        int origWidth = image.getWidth();
        int origHeight = image.getHeight();
        if (origHeight > maxSize || origWidth > maxSize) {
            int resizedWidth;
            int resizedHeight;
            if (origWidth > origHeight) {
                resizedWidth = maxSize;
                resizedHeight = (int) (origHeight * ((float) resizedWidth / (float) origWidth));
            } else {
                resizedHeight = maxSize;
                resizedWidth = (int) (origWidth * ((float) resizedHeight / (float) origHeight));
            }
            // The last argument false turns off bilinear filtering for the scale.
            image = Bitmap.createScaledBitmap(image, resizedWidth, resizedHeight, false);
        }
        return image;
    }

    private void runJavascriptOnPage(String command) {
        // Runs the command through the inherited webViewFragment as a javascript: URL.
        webViewFragment.loadUrl("javascript:" + command);
    }

    public void startImagePickerForResult(String onSuccess, String onError, String maxWidth) {
        // If no app can take pictures, nothing starts and no page callback runs.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // createImageFile stores the path in mCurrentPhotoPath, and the empty file is
                // deleted right away; on IOException photoFile stays null and no camera starts.
                photoFile = createImageFile();
                photoFile.delete();
            } catch (IOException ex) {
                CimLogger.v("Can't create file to take picture!");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // EXTRA_OUTPUT makes the camera write the full image to this file, which is why
                // onActivityResult reads the photo from mCurrentPhotoPath and not from the result
                // intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                mCurrentSuccessCallback = onSuccess;
                mCurrentErrorCallback = onError;
                mCurrentMaxWidth = maxWidth;
                startActivityForResult(takePictureIntent, INTENT_ANDROID_CAMERA_RESULT);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        File image = File.createTempFile("coupiesUpload", ".jpg", getExternalCacheDir());
        // The second argument false makes the file writable by everyone, not only the owner.
        image.setWritable(true,false);
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }
}
