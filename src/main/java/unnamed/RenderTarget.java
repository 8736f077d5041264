/*
 * Contract for a surface exposing its model, frame buffer, size and render call.
 */
package unnamed;

public interface RenderTarget {

	EventRouter getModel();
	FrameBuffer getFrameBuffer();

	int getHeight();
	int getWidth();
	
	void render();
}
