/*
 * Shows the preview of whichever camera it was last handed on its own surface, and restarts that
 * preview on each surface change before telling the delegate. A change that arrives before any
 * camera is set, or whose restart throws, returns early and the delegate is not told. Destroying
 * the surface only stops the preview.
 */
package tea.macaron.instantcamera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface on which the open camera shows its preview; tells its delegate when the surface changes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private CameraDelegate delegate;
	private Camera mCamera;

	@SuppressWarnings("deprecation")
	public CameraPreview(Context context, CameraDelegate delegate)
	{
		super(context);
		this.delegate = delegate;
		// Registering itself as the holder's callback is what routes this view's own surface
		// events to the three methods below.
		getHolder().addCallback(this);
		// Needed by the camera preview before API 11.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setCamera(Camera camera)
	{
		// Only stores the camera; its preview display is bound on the next surfaceChanged.
		mCamera = camera;
	}

	public void switchCamera(Camera camera)
	{
		setCamera(camera);
		try
		{
			// Binds the new camera to the current holder at once, so it draws on the same surface
			// without waiting for a surface change.
			camera.setPreviewDisplay(getHolder());
		}
		catch (Exception e)
		{
		}
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if (mCamera == null) return;
		try
		{
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		}
		catch (Exception e)
		{
			return;
		}
		// Reached only when stop, rebind and start all succeeded.
		delegate.onSurfaceChanged();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (mCamera != null) mCamera.stopPreview();
	}
}
