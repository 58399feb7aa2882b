/*
 * Answers every query with a single row whose MediaStore data column holds the path of the static
 * picture, so code that resolves a picked image's content URI reads that file. Inserts, deletes
 * and updates change nothing.
 */
package com.melronor.ima;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/** The phone's gallery: MediaStore's answer for the picked picture is its file. */
public class Gallery extends ContentProvider {
    /**
     * Must be set before any query, since query calls getPath on it and a null picture throws a
     * NullPointerException.
     */
    public static File picture;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        cursor.addRow(new Object[]{picture.getPath()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
