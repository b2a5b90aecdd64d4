/*
 * Robolectric camera shadow for the tests. install replaces the static camera list with one
 * CameraInfo per facing, numbered in order, and sets the bytes every picture returns. open rejects
 * ids at or beyond the camera count and remembers the last camera opened. autoFocus reports
 * success on the main looper 1000 ms later unless the camera has been released. takePicture hands
 * the stored bytes straight to the jpeg callback and ignores the shutter and raw callbacks.
 */
package tea.macaron.instantcamera;

import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The phone's cameras under Robolectric: each picture holds the given JPEG's bytes, the lens
 * focuses a second after it is asked, and a camera that is not there can't be opened.
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera
{
	/**
	 * Static, so the value carries over between tests until install or a test overwrites it.
	 */
	static byte[] picture;
	/**
	 * Reassigned on every successful open and never cleared on release.
	 */
	static Camera opened;
	@RealObject private Camera camera;

	static void install(byte[] jpeg, int... facings)
	{
		// Cleared first so cameras from an earlier install do not remain.
		clearCameraInfo();
		for (int i = 0; i < facings.length; i++)
		{
			CameraInfo info = new CameraInfo();
			info.facing = facings[i];
			addCameraInfo(i, info);
		}
		picture = jpeg;
	}

	@Implementation
	protected static Camera open()
	{
		return open(0);
	}

	@Implementation
	protected static Camera open(int id)
	{
		// With no cameras installed every open throws, which is how a test makes startup fail.
		if (id >= getNumberOfCameras()) throw new RuntimeException("Fail to connect to camera service");
		return opened = ShadowCamera.open(id);
	}

	@Implementation
	protected void autoFocus(AutoFocusCallback callback)
	{
		super.autoFocus(callback);
		// super records the request and callback before the delayed success is posted.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			// A camera released during the delay, for example by a pause, never gets the callback.
			if (!isReleased()) invokeAutoFocusCallback(true, camera);
		}, 1000);
	}

	@Implementation
	protected void takePicture(ShutterCallback shutter, PictureCallback raw, PictureCallback jpeg)
	{
		// Delivered synchronously, so the app's jpeg handler has run before takePicture returns.
		jpeg.onPictureTaken(picture, camera);
	}
}
