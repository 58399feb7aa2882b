/*
 * Lets the user draw a signature and save it as a JPEG in the public Pictures/SignaturePad folder.
 * The pad's listener turns the Save and Clear buttons on after drawing and off when the pad is
 * cleared. Save takes the pad's bitmap and passes it to addSignatureToGallery, which builds a
 * timestamped file, has saveBitmapToJPG flatten and compress the image, then broadcasts a media
 * scan so the gallery can list it; a toast reports whether the save worked.
 */
package com.melronor.ima.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.support.signaturepad.SignaturePad;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SignaturePadFragment extends Fragment {

    private SignaturePad mSignaturePad;
    View mainView;
    private Button mClearButton;
    private Button mSaveButton;

    public SignaturePadFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_signature_pad,
                container, false);
        mSignaturePad = (SignaturePad) mainView.findViewById(R.id.signature_pad);
        // The listener uses mSaveButton and mClearButton, which are assigned just below, so it
        // depends on no callback firing before those assignments.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onSigned() {
                // Enable Save and Clear buttons once something is drawn.
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                // Disable Save and Clear buttons when the pad is empty.
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });
        mClearButton = (Button) mainView.findViewById(R.id.clear_button);
        mSaveButton = (Button) mainView.findViewById(R.id.save_button);
        mClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSignaturePad.clear();
            }
        });
        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bitmap bmp = mSignaturePad.getSignatureBitmap();
                if (addSignatureToGallery(bmp)) {
                    Toast.makeText(ImaApplication.mContext, "Signature saved into the Gallery",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ImaApplication.mContext, "Unable to store the signature",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        return mainView;
    }

    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs also returns false when the folder already exists, so this message is logged on
        // every save after the first and the folder is still returned.
        if (!file.mkdirs()) {
            LogUtils.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        // JPEG stores no alpha channel, so the signature is drawn onto a new bitmap filled with
        // white first.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        // Quality 80; compress returns false on failure, which becomes an IOException after the
        // stream is closed so the caller reports the save as failed.
        boolean written = newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
        if (!written) {
            throw new IOException("Signature not written: " + photo);
        }
    }

    public boolean addSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            // The file name uses the current time in milliseconds, for example
            // Signature_123456789.jpg.
            File photo = new File(getAlbumStorageDir("SignaturePad"),
                    String.format("Signature_%d.jpg", System.currentTimeMillis()));
            saveBitmapToJPG(signature, photo);
            // The broadcast asks the media scanner to index the new file so gallery apps can show
            // it.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(photo);
            mediaScanIntent.setData(contentUri);
            ImaApplication.mContext.sendBroadcast(mediaScanIntent);
            result = true;
        } catch (IOException e) {
            LogUtils.e("Exception", e.getMessage());
            result = false;
        }
        return result;
    }
}
