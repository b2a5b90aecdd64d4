/*
 * Runs ActMain as a narrated walk-through rather than a set of assertions. It reads a JPEG from
 * the path in the picture system property and installs a front camera (id 0) and a back camera (id
 * 1). It then launches the activity, creates and resizes the preview surface by hand, waits out
 * each autofocus, presses capture and then switch. After each step show prints the camera and
 * button state, any files newly handed to the media scanner, and the latest new toast.
 */
package tea.macaron.instantcamera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera.CameraInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.os.BackgroundThread;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: ActMain on a phone with a front camera (id 0) and a back one (id 1), each taking the
 * JPEG named by -Dpicture. Prints what the app shows and saves at each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	/**
	 * Captures the path after "scan " up to the first colon or whitespace.
	 */
	private static final Pattern SCANNED = Pattern.compile("scan ([^:\\s]+)");
	private ActMain app;
	/**
	 * Counts of toasts and scanner log lines already reported, so each show prints only what is
	 * new since the last step.
	 */
	private int toasts, scans;

	@Test
	public void run() throws Exception
	{
		// System.getProperty returns null when -Dpicture is not given, and Paths.get then throws.
		PictureCamera.install(Files.readAllBytes(Paths.get(System.getProperty("picture"))),
				CameraInfo.CAMERA_FACING_FRONT, CameraInfo.CAMERA_FACING_BACK);
		new File("/sdcard/dcim").mkdirs();
		app = Robolectric.buildActivity(ActMain.class).setup().get();
		View ad = ((ViewGroup)app.findViewById(R.id.ad_layout)).getChildAt(0);
		System.out.println("ad_layout holds " + ad.getClass().getSimpleName() + " " + ad.getWidth() + "x" + ad.getHeight());
		show("launched");
		FakeSurfaceHolder holder = shadowOf((SurfaceView)((ViewGroup)app.findViewById(R.id.layout_root)).getChildAt(0)).getFakeSurfaceHolder();
		// The fake holder does not send surfaceCreated by itself, so every registered callback
		// gets it here before the change, as with a real surface.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, 480, 800);
		show("surface changed");
		focus();
		app.findViewById(R.id.btn_capture).performClick();
		show("capture pressed");
		focus();
		app.findViewById(R.id.btn_switch).performClick();
		show("switch pressed");
	}

	private void focus() throws InterruptedException
	{
		// Idling the main looper for one second runs the focus callback that PictureCamera posts
		// with a 1000 ms delay; the real sleeps only pace the printed output.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		show("autofocus done");
		Thread.sleep(1000);
	}

	private void show(String step)
	{
		System.out.println(step + ": camera " + ShadowCamera.getLastOpenedCameraId()
				+ (shadowOf(PictureCamera.opened).isPreviewing() ? " previewing" : " open")
				+ ", capture button " + visibility(R.id.btn_capture) + ", switch button " + visibility(R.id.btn_switch));
		// The media scanner logs on the background thread's looper, so it must be idled before its
		// log entries can be read.
		shadowOf(BackgroundThread.get().getLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MediaScannerConnection");
		// scans is kept between calls, so each log line is parsed and printed once.
		for (; scans < logs.size(); scans++)
		{
			Matcher path = SCANNED.matcher(logs.get(scans).msg);
			if (path.find()) System.out.println("  saved " + path.group(1) + " (" + new File(path.group(1)).length() + " bytes), handed to the media scanner");
		}
		// Only the newest toast is printed, even if several appeared since the previous step.
		if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
	}

	private String visibility(int id)
	{
		View view = app.findViewById(id);
		// A null view means the button is not in the layout at all; otherwise anything other than
		// VISIBLE counts as hidden.
		return view == null ? "absent" : view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
