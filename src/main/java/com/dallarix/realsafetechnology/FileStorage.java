/*
 * Persists one Serializable object per file in the app's private storage using Java object
 * serialization, and reads it back; both methods print and swallow failures rather than throwing.
 */
package com.dallarix.realsafetechnology;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializes objects to and from app-private files.
 */
class FileStorage {

    /**
     * Overwrites any existing file of that name; an I/O error is only printed, so the caller is
     * not told.
     */
    public static <T extends Serializable> void saveObject(Context context, T object, String filename) {
        try {
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            oos.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing, unreadable or holds an unknown class; the cast is
     * unchecked, so a wrong type surfaces only where the caller assigns the result.
     */
    public static <T extends Serializable> T loadObject(Context context, String filename) {
        T object = null;
        try {
            FileInputStream fis = context.openFileInput(filename);
            ObjectInputStream ois = new ObjectInputStream(fis);
            object = (T) ois.readObject();
            ois.close();
            fis.close();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return object;
    }
}
