/**
 * Represents the main application window.
 */
public interface VTWindow {
	
	/**
	 * Pack the window.
	 */
	public void pack();
}
