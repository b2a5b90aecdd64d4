/*
 * Robolectric tests that drive ActMain through the PictureCamera camera shadow. Each test installs
 * a camera list by facing, then builds and sets up the activity with launch. It then fakes surface
 * changes, clicks and looper idling, and checks the camera shadow, the files under
 * /sdcard/dcim/InstantCamera, the toasts and the button visibility. Pictures are random bytes, so
 * savedPath can find a saved file by comparing its contents.
 */
package tea.macaron.instantcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.os.BackgroundThread;
import com.google.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActMainTest
{
	private static final File FOLDER = new File("/sdcard/dcim/InstantCamera");
	private ActivityController<ActMain> controller;
	private ActMain app;

	/**
	 * Runs before each test: the parent folder is created, and the app's folder is emptied and
	 * removed, so savedPath sees only files from this test.
	 */
	@Before
	public void clearFolder()
	{
		new File("/sdcard/dcim").mkdirs();
		removeFolder();
	}

	@Test
	public void launchPreviewsLastBackCameraAndShowsSwitchOnlyForSeveral()
	{
		// Ids 0 and 1 face back and 2 faces front; the expected id 1 is the back camera with the
		// highest id.
		launch(CameraInfo.CAMERA_FACING_BACK, CameraInfo.CAMERA_FACING_BACK, CameraInfo.CAMERA_FACING_FRONT);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shown(R.id.btn_capture) && shown(R.id.btn_switch));
		assertTrue(((ViewGroup)app.findViewById(R.id.ad_layout)).getChildAt(0) instanceof AdView);
		// With one camera the switch button is absent from the layout, not merely hidden, so
		// findViewById returns null.
		launch(CameraInfo.CAMERA_FACING_BACK);
		assertNull(app.findViewById(R.id.btn_switch));
	}

	@Test
	public void firstSurfaceChangeTakesPairThenNoMore() throws Exception
	{
		launch(CameraInfo.CAMERA_FACING_BACK);
		byte[] first = takeNewPicture();
		// The first surface change saves the first shot at once and hides the capture button, then
		// requests autofocus before the second shot.
		surfaceChanged();
		String path = savedPath(first);
		assertTrue(path, path.matches("/sdcard/dcim/InstantCamera/\\d{8}-\\d{6}\\.jpg"));
		assertFalse(shown(R.id.btn_capture));
		assertTrue(camera().hasRequestedAutoFocus());
		// The media scanner log line only appears once the background looper has run.
		shadowOf(BackgroundThread.get().getLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("MediaScannerConnection").get(0).msg.contains(path));
		byte[] second = takeNewPicture();
		// Idling the main looper for a second fires PictureCamera's delayed focus callback, which
		// takes the second shot of the pair.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNotNull(savedPath(second));
		assertEquals(path, savedPath(first));
		assertToast(R.string.capture_completed);
		assertTrue(shown(R.id.btn_capture));
		// A later surface change must not start another pair: no focus request and still only one
		// toast.
		surfaceChanged();
		assertFalse(camera().hasRequestedAutoFocus());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void captureButtonTakesPair() throws Exception
	{
		launch(CameraInfo.CAMERA_FACING_BACK);
		byte[] picture = takeNewPicture();
		app.findViewById(R.id.btn_capture).performClick();
		assertNotNull(savedPath(picture));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertToast(R.string.capture_completed);
	}

	@Test
	public void switchOpensNextCameraOnSamePreview()
	{
		launch(CameraInfo.CAMERA_FACING_FRONT, CameraInfo.CAMERA_FACING_BACK);
		// The activity starts on back camera 1, so the first switch opens 0 and the second wraps
		// back to 1.
		for (int id : new int[] {0, 1})
		{
			Camera before = PictureCamera.opened;
			app.findViewById(R.id.btn_switch).performClick();
			assertEquals(id, ShadowCamera.getLastOpenedCameraId());
			assertTrue(shadowOf(before).isReleased() && camera().isPreviewing());
			assertSame(preview().getHolder(), camera().getPreviewDisplay());
		}
	}

	@Test
	public void cameraThatCannotOpenFinishes()
	{
		launch();
		assertToast(R.string.init_failed);
		assertTrue(app.isFinishing());
	}

	@Test
	public void pictureThatCannotBeSavedBringsButtonsBack()
	{
		launch(CameraInfo.CAMERA_FACING_BACK);
		// The folder is removed after launch so that saving the picture fails.
		removeFolder();
		surfaceChanged();
		assertToast(R.string.capture_failed);
		assertFalse(camera().hasRequestedAutoFocus());
		assertTrue(shown(R.id.btn_capture));
	}

	@Test
	public void pauseReleasesAndResumeReopens()
	{
		launch(CameraInfo.CAMERA_FACING_BACK);
		Camera first = PictureCamera.opened;
		// Pausing must release the camera; resuming must open a new Camera object, not reuse the
		// released one.
		controller.pause();
		assertTrue(shadowOf(first).isReleased());
		controller.resume();
		assertNotSame(first, PictureCamera.opened);
		assertFalse(camera().isReleased());
	}

	private void launch(int... facings)
	{
		// Pictures are empty until takeNewPicture sets real bytes.
		PictureCamera.install(new byte[0], facings);
		controller = Robolectric.buildActivity(ActMain.class).setup();
		app = controller.get();
	}

	private byte[] takeNewPicture()
	{
		// 1300 random bytes make each picture's contents distinct; the assignment also makes it
		// the bytes the camera returns next.
		byte[] picture = new byte[1300];
		new Random().nextBytes(picture);
		return PictureCamera.picture = picture;
	}

	private String savedPath(byte[] picture) throws Exception
	{
		for (File file : FOLDER.listFiles())
		{
			if (Arrays.equals(picture, Files.readAllBytes(file.toPath()))) return file.getPath();
		}
		return null;
	}

	private void removeFolder()
	{
		// Only files directly inside are deleted; File.delete on the folder fails while it still
		// holds anything.
		if (FOLDER.exists()) for (File file : FOLDER.listFiles()) file.delete();
		FOLDER.delete();
	}

	private SurfaceView preview()
	{
		// The preview is expected to be the first child of layout_root.
		return (SurfaceView)((ViewGroup)app.findViewById(R.id.layout_root)).getChildAt(0);
	}

	private void surfaceChanged()
	{
		// The fake holder passes the change to every callback registered on it, which is how the
		// preview hears about it.
		shadowOf(preview()).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 480, 800);
	}

	private ShadowCamera camera()
	{
		// Always the most recently opened camera, even after it has been released.
		return shadowOf(PictureCamera.opened);
	}

	private boolean shown(int id)
	{
		return app.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void assertToast(int text)
	{
		assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
	}
}
