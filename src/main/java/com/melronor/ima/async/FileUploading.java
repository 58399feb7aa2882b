/*
 * Keeps the context passed in, and uploadfile returns false for every collection id.
 */
package com.melronor.ima.async;

import android.content.Context;

public class FileUploading {
    private Context mContext;

    public FileUploading(Context mContext) {
        this.mContext = mContext;
    }

    public boolean uploadfile(String CollectioId){
        return false;
    }


}
