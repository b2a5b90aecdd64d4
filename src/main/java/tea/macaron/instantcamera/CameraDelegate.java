/*
 * Single callback that ActMain implements to start its automatic first capture.
 */
package tea.macaron.instantcamera;

public interface CameraDelegate
{
	public void onSurfaceChanged();
}
