/*
 * Runs a full-screen camera screen that, once the preview surface is first ready, takes two JPEG
 * shots in a row: one at once and one after an autofocus pass. The buttons stay hidden until that
 * sequence ends. onResume opens the chosen camera and onPause releases it, so the Camera handle is
 * held only while the activity is in the foreground. Each saved file's path is queued in
 * completedPath and the media scanner connection is started. The scanner callbacks then scan the
 * queued paths one at a time and disconnect when the queue is empty.
 */
package tea.macaron.instantcamera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class ActMain extends Activity implements CameraDelegate, MediaScannerConnection.MediaScannerConnectionClient
{
	private CameraPreview mPreview;
	private MediaScannerConnection msc;
	/**
	 * Paths of saved pictures waiting for a media scan, oldest first. Access is locked on the list
	 * itself because both savePicture and the scanner callbacks change it.
	 */
	private List<String> completedPath;
	/**
	 * Directory for new pictures, ending in a slash, or null when no storage folder could be found
	 * or created.
	 */
	private String root_path;
	private ImageButton btn_capture, btn_switch;
	
	private boolean multicamera_supported = false;
	private int camera_count = 0;
	/**
	 * Index passed to Camera.open when several cameras exist. It starts at a back-facing camera
	 * and switchCamera advances it.
	 */
	private int camera_id = 0;
	private Camera mCamera;
	/**
	 * Set by the first onSurfaceChanged, so the automatic capture happens only once per activity
	 * instance.
	 */
	private boolean first_captured = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		root_path = getExternalPath();
		msc = new MediaScannerConnection(getApplicationContext(), this);
		completedPath = new LinkedList<String>();

		btn_capture = findViewById(R.id.btn_capture);
		btn_switch = findViewById(R.id.btn_switch);
		
		// The preview is added at index 0, so it is drawn beneath the other children of the root
		// layout.
		mPreview = new CameraPreview(this, this);
		((FrameLayout)findViewById(R.id.layout_root)).addView(mPreview, 0);

		// Camera.getNumberOfCameras needs API 9. Older devices keep camera_count at 0 and use the
		// single default camera.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			camera_count = Camera.getNumberOfCameras();
			if (camera_count > 1) multicamera_supported = true;
		}
		if (multicamera_supported)
		{
			CameraInfo cameraInfo = new CameraInfo();
			// The loop does not stop at the first match, so the last back-facing index wins. If no
			// camera faces back, camera_id stays 0.
			for (int i = 0; i < camera_count; i++)
			{
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK)
				{
					camera_id = i;
				}
			}
		}
		else
		{
			// With one camera the switch button is removed and nulled, which is why every later
			// use checks btn_switch for null.
			btn_switch.setVisibility(View.GONE);
			((FrameLayout)findViewById(R.id.layout_root)).removeView(btn_switch);
			btn_switch = null;
		}

		btn_capture.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				captureCamera();
			}
		});
		if (btn_switch != null)
		{
			btn_switch.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					switchCamera();
				}
			});
		}

		// Ad for AdMob
		AdView adView = new AdView(this, AdSize.BANNER, getString(R.string.admob_code));
		((FrameLayout)findViewById(R.id.ad_layout)).addView(adView);
		adView.loadAd(new AdRequest());
	}

	protected void onResume()
	{
		super.onResume();

		// Any failure while opening or attaching the camera shows a toast and ends the activity.
		try
		{
			if (multicamera_supported)
			{
				mCamera = Camera.open(camera_id);
			}
			else
			{
				mCamera = Camera.open();
			}
			mPreview.setCamera(mCamera);
			btn_capture.setVisibility(View.VISIBLE);
			if (btn_switch != null) btn_switch.setVisibility(View.VISIBLE);
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), R.string.init_failed, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	protected void onPause()
	{
		super.onPause();
		// The camera is released on every pause, and onResume opens it again.
		releaseCamera();
	}
	protected void onDestroy()
	{
		super.onDestroy();
		mPreview = null;
		msc.disconnect();
		msc = null;
		root_path = null;
		btn_capture = null;
		btn_switch = null;
		first_captured = false;

		if (completedPath != null)
		{
			completedPath.clear();
		}
		completedPath = null;
	}
	/**
	 * Only the first surface change starts the automatic capture. Later changes, such as returning
	 * from the background, find first_captured already true.
	 */
	public void onSurfaceChanged()
	{
		if (!first_captured)
		{
			first_captured = true;
			captureCamera();
		}
	}
	
	/**
	 * Stops the preview and detaches the camera from the view before releasing it. Exceptions are
	 * swallowed, so pausing continues even if the camera is in a bad state.
	 */
	private void releaseCamera()
	{
		try
		{
			if (mCamera != null)
			{
				mCamera.stopPreview();
				mPreview.setCamera(null);
				mCamera.release();
				mCamera = null;
			}
		}
		catch (Exception e)
		{
		}
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void switchCamera()
	{
		if (multicamera_supported == false)
		{
			Toast.makeText(getApplicationContext(), R.string.camera_nosupport, Toast.LENGTH_SHORT).show();
			return;
		}

		releaseCamera();

		// Cycles through the indices: with 2 cameras, 0 becomes 1 and 1 becomes 0.
		camera_id = (camera_id + 1) % camera_count;
		try
		{
			mCamera = Camera.open(camera_id);
			mPreview.switchCamera(mCamera);
			mCamera.startPreview();
		}
		catch (Exception e1)
		{
			// fall back to the default camera
			try
			{
				mCamera = Camera.open();
				mPreview.switchCamera(mCamera);
				mCamera.startPreview();
			}
			catch (Exception e2)
			{
				finish();
			}
			finally
			{
				// The switch_failed toast runs in finally, so it shows whether or not the default
				// camera reopened. If the reopen failed, the activity also finishes.
				Toast.makeText(getApplicationContext(), R.string.switch_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Hides the buttons so no second capture or switch starts mid-sequence. jpegCallback shows
	 * them again on a failed save, and jpegCallback2 shows them at the end.
	 */
	private void captureCamera()
	{
		btn_capture.setVisibility(View.GONE);
		if (btn_switch != null) btn_switch.setVisibility(View.GONE);
		mCamera.takePicture(null, null, jpegCallback);
	}
	
	private void captureSecondPicture()
	{
		mCamera.autoFocus(autoFocusCallback);
	}

	/**
	 * Scans only the oldest queued path. onScanCompleted calls back here for the next one, so
	 * paths are scanned one after another on one connection.
	 */
	public void onMediaScannerConnected()
	{
		synchronized (completedPath)
		{
			if (completedPath.size() > 0)
			{
				String path = completedPath.remove(0);
				msc.scanFile(path, null);
			}
		}
	}
	public void onScanCompleted(String path, Uri uri)
	{
		// A scan that was running when onDestroy disconnected still reports here.
		if (msc == null) return;
		synchronized (completedPath)
		{
			if (completedPath.size() > 0)
			{
				onMediaScannerConnected();
			}
			else
			{
				msc.disconnect();
			}
		}
	}

	/**
	 * First shot: saves the bytes, then restarts the preview, which stops after takePicture. Only
	 * a successful save goes on to the autofocused second shot; a failed save shows the buttons
	 * again.
	 */
	private PictureCallback jpegCallback = new PictureCallback()
	{
		public void onPictureTaken(byte[] data, Camera camera)
		{
			boolean result = saveJpegPicture(data);

			try
			{
				camera.startPreview();
			}
			catch (Exception e)
			{
				// If the preview cannot restart, the save result is still reported before the
				// activity finishes.
				if (result)
				{
					Toast.makeText(getApplicationContext(), R.string.capture_completed, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.capture_failed, Toast.LENGTH_SHORT).show();
				}
				Toast.makeText(getApplicationContext(), R.string.init_failed, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			if (result)
			{
				captureSecondPicture();
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.capture_failed, Toast.LENGTH_SHORT).show();
				btn_capture.setVisibility(View.VISIBLE);
				if (btn_switch != null) btn_switch.setVisibility(View.VISIBLE);
			}
		}
	};
	private AutoFocusCallback autoFocusCallback = new AutoFocusCallback()
	{
		// The second picture is taken whether or not focusing succeeded.
		public void onAutoFocus(boolean success, Camera camera)
		{
			mCamera.takePicture(null, null, jpegCallback2);
		}
	};
	/**
	 * Second shot: reports the save result, restarts the preview and shows the buttons again,
	 * which ends the sequence.
	 */
	private PictureCallback jpegCallback2 = new PictureCallback()
	{
		public void onPictureTaken(byte[] data, Camera camera)
		{
			boolean result = saveJpegPicture(data);
			if (result)
			{
				Toast.makeText(getApplicationContext(), R.string.capture_completed, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.capture_failed, Toast.LENGTH_SHORT).show();
			}

			try
			{
				camera.startPreview();
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.init_failed, Toast.LENGTH_SHORT).show();
				finish();
			}

			btn_capture.setVisibility(View.VISIBLE);
			if (btn_switch != null) btn_switch.setVisibility(View.VISIBLE);
		}
	};
	
	private boolean saveJpegPicture(byte []buffer)
	{
		return savePicture(buffer, "jpg");
	}
	/**
	 * Writes the buffer to a new file named by getFilename, then queues the path and connects the
	 * scanner. Any exception returns false.
	 */
	private boolean savePicture(byte []buffer, String ext)
	{
		try
		{
			String file_path = getFilename(ext);
			FileOutputStream fos = new FileOutputStream(new File(file_path));
			try
			{
				// Writes in chunks of at most 512 bytes: a 1300-byte buffer goes out as 512, 512
				// and 276.
				for (int i = 0; i < buffer.length;)
				{
					int len = 512;
					if (i + len > buffer.length)
					{
						len = buffer.length - i;
					}
					fos.write(buffer, i, len);
					i += len;
				}
			}
			finally
			{
				fos.close();
			}

			// The path is queued before connect, so onMediaScannerConnected finds it waiting.
			synchronized (completedPath)
			{
				completedPath.add(file_path);
			}
			msc.connect();
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Picks the first of two fixed mount points that is a non-empty directory, then makes sure the
	 * picture folder exists below it. Returns null if neither mount point qualifies.
	 */
	private String getExternalPath()
	{
		String []paths = new String[] {"/mnt/sdcard", "/sdcard"};
		String return_path = null;

		for (String str:paths)
		{
			File file = new File(str);
			if (file != null && file.exists() && file.isDirectory() && file.list() != null && file.list().length > 0)
			{
				return_path = str;
				break;
			}
		}

		if (return_path != null)
		{
			return_path = initializeFolder(return_path);
		}
		
		return return_path;
	}
	/**
	 * Creates parent/dcim and then the app-named folder inside it as needed. Returns the app-named
	 * folder's path with a trailing slash, so getFilename can append a name directly. Returns null
	 * if either mkdir fails.
	 */
	private String initializeFolder(String parent_path)
	{
		boolean completed = true;
		
		String tmp_path;
		File file;
		tmp_path = parent_path + "/dcim";
		file = new File(tmp_path);
		if (!file.exists())
		{
			completed = file.mkdir();
		}
		
		if (completed)
		{
			tmp_path = parent_path + "/dcim/" + getString(R.string.app_name) + "/";
			file = new File(tmp_path);
			if (!file.exists())
			{
				completed = file.mkdir();
			}
		}
		
		return completed?parent_path + "/dcim/" + getString(R.string.app_name) + "/":null;
	}

	private String getFilename(String extension)
	{
		Calendar calc = Calendar.getInstance();
		
		// Names have one-second resolution, e.g. 20240305-091502.jpg; a later shot in the same
		// second gets a counter, e.g. 20240305-091502-1.jpg, so it doesn't overwrite the first.
		String filename = twoString(calc.get(Calendar.YEAR)) +
			twoString(calc.get(Calendar.MONTH) + 1) +
			twoString(calc.get(Calendar.DAY_OF_MONTH)) +
			"-" +
			twoString(calc.get(Calendar.HOUR_OF_DAY)) +
			twoString(calc.get(Calendar.MINUTE)) +
			twoString(calc.get(Calendar.SECOND));

		String file_path = root_path + filename + "." + extension;
		for (int i = 1; new File(file_path).exists(); i++)
		{
			file_path = root_path + filename + "-" + i + "." + extension;
		}
		return file_path;
	}
	/**
	 * Pads single digits with a zero: 5 gives 05, 12 stays 12, and a four-digit year passes
	 * through unchanged.
	 */
	private String twoString(int value)
	{
		return value > 9 ? String.valueOf(value):("0" + value);
	}
}
