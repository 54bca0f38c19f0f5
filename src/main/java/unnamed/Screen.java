/*
 * Declares the operations the program calls on the platform display: image decoding, pixel-array
 * blits, flushing, clipping, repaint requests and command labels.
 */
package unnamed;

/**
 * Platform drawing surface.
 */
public interface Screen {
	
	boolean decodeImage(byte[] data, int length, int width, int y, int height, int[] pixels);

	void drawPixelArray(int[] data, int offset, int stride, int x, int y, int width, int height);

	void flushGraphics();

	void flushGraphics(int x, int y, int width, int height);

	int getHeight();

	int getWidth();

	void repaintArea(int x, int y, int width, int height);

	void setClip(int x, int y, int width, int height);

	void setCommands(String[] labels, byte[] types);
}
