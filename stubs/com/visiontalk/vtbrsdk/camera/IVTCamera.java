// Stand-in for the book-recognition SDK's camera contract: the app opens and closes its camera for it.
package com.visiontalk.vtbrsdk.camera;

public interface IVTCamera {
    void openCamera();

    void closeCamera();
}
