// Stand-in for PickiT's PickiTCallbacks (not served here), in the three-method form the app implements.
package com.hbisoft.pickit;

public interface PickiTCallbacks {
    void PickiTonStartListener();

    void PickiTonProgressUpdate(int progress);

    void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful,
            String Reason);
}
