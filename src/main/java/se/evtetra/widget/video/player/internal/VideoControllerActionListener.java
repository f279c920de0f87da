/*
 * Callbacks the controller uses to report visibility and seek start and end, and to toggle HD,
 * subtitles and rotation lock, each toggle returning the state to show.
 */
package se.evtetra.widget.video.player.internal;

public interface VideoControllerActionListener {
    public boolean onVideoControllerHdToggled();

    public void onVideoControllerPause();

    public boolean onVideoControllerRotationLockToggled();

    public void onVideoControllerSeekEnd();

    public void onVideoControllerSeekStart();

    public boolean onVideoControllerSubtitlesToggled();

    public void onVideoControllerVisibilityChange(int visibility);

}
