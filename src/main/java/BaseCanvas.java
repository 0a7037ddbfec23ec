/*
 * Empty abstract base for full-screen canvases, adding nothing to FullCanvas.
 */
import com.nokia.mid.ui.FullCanvas;

public abstract class BaseCanvas extends FullCanvas
{

}
