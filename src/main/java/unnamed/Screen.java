package unnamed;

/**
 * Platform drawing surface.
 */
public interface Screen {
	
	boolean decodeImage(byte[] srcData, int srcOffset, int srcLength, int targetTileGapHistory, int targetTileGapActive, int[] targetPixels);

	void drawPixelArray(int[] data, int offset, int stride, int x, int y, int width, int height);

	void flushGraphics();

	void flushGraphics(int x, int y, int width, int height);

	int getHeight();

	int getWidth();

	void setClip(int x, int y, int width, int height);

	void fillRect(int x, int y, int width, int height);

	void loadTable(String[] rows, byte[] columns);
}
