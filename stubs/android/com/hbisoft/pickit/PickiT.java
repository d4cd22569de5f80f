// Stand-in for PickiT's PickiT (not served here), in the two-argument form the app calls. Only the members the app
// calls. A file Uri gives its own path; any other Uri is copied into the app's cache and the copy's path is given.
package com.hbisoft.pickit;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PickiT {
    private final Context context;
    private final PickiTCallbacks callbacks;
    private final List<File> copies = new ArrayList<>();

    public PickiT(Context context, PickiTCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** Calls back before it returns. The API level is not needed here. */
    public void getPath(Uri uri, int apiLevel) {
        if ("file".equals(uri.getScheme())) {
            callbacks.PickiTonCompleteListener(uri.getPath(), false, false, true, "");
            return;
        }
        callbacks.PickiTonStartListener();
        try {
            File copy = File.createTempFile("pickit", "-" + uri.getLastPathSegment(), context.getCacheDir());
            copies.add(copy);
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            callbacks.PickiTonCompleteListener(copy.getPath(), false, true, true, "");
        } catch (IOException e) {
            callbacks.PickiTonCompleteListener("", false, true, false, e.toString());
        }
    }

    /** Deletes the copies made so far. */
    public void deleteTemporaryFile() {
        for (File copy : copies) {
            copy.delete();
        }
        copies.clear();
    }
}
