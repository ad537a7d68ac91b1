/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.media3.common.Player;

/** A frame that keeps what it is given: the player, the controller settings and the resize mode. */
public class PlayerView extends FrameLayout {
  private Player player;
  private boolean useController = true, controllerAutoShow = true, controllerVisible;
  private int controllerShowTimeoutMs = 5_000, resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

  public PlayerView(Context context) { this(context, null); }
  public PlayerView(Context context, AttributeSet attrs) { super(context, attrs); }

  public void setPlayer(Player player) { this.player = player; }
  public Player getPlayer() { return player; }
  public void setUseController(boolean useController) { this.useController = useController; if (!useController) controllerVisible = false; }
  public boolean getUseController() { return useController; }
  public void setControllerAutoShow(boolean autoShow) { controllerAutoShow = autoShow; }
  public void setControllerShowTimeoutMs(int timeoutMs) { controllerShowTimeoutMs = timeoutMs; }
  public void showController() { controllerVisible = useController; }
  public void hideController() { controllerVisible = false; }
  public boolean isControllerFullyVisible() { return controllerVisible; }
  public void setResizeMode(int resizeMode) { this.resizeMode = resizeMode; }
  public int getResizeMode() { return resizeMode; }
}
