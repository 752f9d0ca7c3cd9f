// A stand-in for CameraX's PreviewView (androidx.camera:camera-view), which the registries do not serve:
// a plain view that gives a Preview its surface provider and shows nothing, as the stand-in camera
// (camera/lifecycle) has no picture to preview.
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
