/*
 * Software drawing into a row-major int ARGB array of width * height pixels, addressed as x +
 * width * y. The drawing methods share one clip rectangle, with left and top inclusive and right
 * and bottom exclusive. intersectClip narrows it, and pushClip and popClip save and restore it as
 * groups of four ints. A second array of the same size, created by allocateBackup, is exchanged,
 * cross-faded or slid in by the backup methods. Colour math splits a pixel into a red-blue pair
 * and green, so two channels scale in one multiply.
 */
package unnamed;

/**
 * An ARGB pixel buffer with a stack of clip rectangles.
 */
public final class PixelLayer {
	
	/**
	 * Scratch output of splitArgb and splitArgbPremultiplied, overwritten for each colour, so
	 * drawing calls on one layer must not run at the same time.
	 */
	private final int[] channels;
	
	private final int[][] frames;

	private int clipBottom;
	private int clipLeft;
	private int clipRight;
	/**
	 * Saved clip rectangles, four ints each, pushed as left, right, top, bottom.
	 */
	private final IntList stack;
	private int clipTop;
	private int[] pixels;
	private int height;
	private int width;
	private int[] buffer;

	private int[] savedPixels;

	public PixelLayer(int width, int height, int[][] frames, int bufferSize) {
		this.stack = new IntList();
		this.channels = new int[3];
		this.savedPixels = null;
		this.width = width;
		this.height = height;
		this.frames = frames;
		this.pixels = new int[height * this.width];
		this.buffer = new int[bufferSize];
		this.resetClip();
	}

	public final void intersectClip(int x, int y, int w, int h) {
		this.clipLeft = Math.max(this.clipLeft, x);
		// This can leave right below left or bottom above top, an empty clip; only popClip or
		// resetClip widen it again.
		this.clipRight = Math.min(this.clipRight, x + w);
		this.clipTop = Math.max(this.clipTop, y);
		this.clipBottom = Math.min(this.clipBottom, y + h);
	}

	public final void allocateBackup() {
		// Allocated once; later calls keep the existing backup and its contents.
		if (this.savedPixels == null) {
			this.savedPixels = new int[this.pixels.length];
		}
	}

	// Blends the backup over the current pixels; alpha 255 shows only the backup.
	public final void blendBackup(int alpha) {
		if (savedPixels != null) {
			int length = this.pixels.length;

			while (--length >= 0) {
				int saved = savedPixels[length];
				// weight runs from 1 to 256 and inverse from 255 to 0, so alpha 0 keeps 255/256 of
				// the current pixel.
				int weight = alpha + 1;
				int savedRb = (saved & 0xff00ff) * weight >> 8;
				int savedG = (saved & 0xff00) * weight >> 8;
				int inverse = 256 - weight;
				int currentG = this.pixels[length] & 0xff00;
				int rb = savedRb + (inverse * (this.pixels[length] & 0xff00ff) >> 8);
				// By Java precedence the green sum is masked with 0xff00 before the ORs, and the
				// result is always fully opaque.
				this.pixels[length] = savedG + (inverse * currentG >> 8) & 0xff00 | rb & 0xff00ff | 0xff000000;
			}
		}

	}

	// Darkens every pixel toward black, keeping its alpha.
	public final void fadeAlpha(int alpha) {
		// Example: alpha 128 gives factor 127, so a channel of 200 becomes 200 * 127 >> 8 = 99.
		alpha = 255 - alpha;
		int length = this.pixels.length;

		while (--length >= 0) {
			int pixel = this.pixels[length];
			int green = (pixel & 0xff00) * alpha >> 8;
			this.pixels[length] = green & 0xff00 | (pixel & 0xff00ff) * alpha >> 8 & 0xff00ff | pixel & 0xff000000;
		}
	}

	public final void swapBackup() {
		if (savedPixels != null) {
			int[] pixels = this.pixels;
			// Arrays handed out earlier by getPixels now refer to the backup.
			this.pixels = this.savedPixels;
			this.savedPixels = pixels;
		}
	}

	public final int getClipBottom() {
		return clipBottom;
	}

	public final int getClipLeft() {
		return clipLeft;
	}

	public final int getClipRight() {
		return clipRight;
	}

	public final int getClipTop() {
		return clipTop;
	}

	public final int[] getPixels() {
		return pixels;
	}

	public final int getHeight() {
		return height;
	}

	public final int getWidth() {
		return width;
	}

	public final int[] getBuffer() {
		return buffer;
	}

	public final boolean isInsideClip(int x, int y, int w, int h) {
		// Comparisons are strict: with clipRight 100, x 90 and w 10, 100 < 100 fails, so the
		// rectangle does not count as inside.
		return y >= this.clipTop && x >= this.clipLeft && y + h < this.clipBottom && x + w < this.clipRight;
	}

	public final boolean intersectsClip(int x, int y, int w, int h) {
		// Edges are inclusive here, so rectangles that merely touch the clip count as
		// intersecting.
		return y <= this.clipBottom && x <= this.clipRight && y + h >= this.clipTop && x + w >= this.clipLeft;
	}

	public final void resetClip() {
		this.clipBottom = this.height;
		this.clipRight = this.width;
		this.clipLeft = 0;
		this.clipTop = 0;
		// Also drops every saved clip.
		this.stack.clear();
	}

	public final void popClip() {
		// Restores in reverse push order; with fewer than four saved values the clip stays as it
		// is and level 2, code 57 is reported.
		if (this.stack.size() >= 4) {
			this.clipBottom = this.stack.removeAt(this.stack.size() - 1);
			this.clipTop = this.stack.removeAt(this.stack.size() - 1);
			this.clipRight = this.stack.removeAt(this.stack.size() - 1);
			this.clipLeft = this.stack.removeAt(this.stack.size() - 1);
		} else {
			Component.getErrorReporter().notifyStatus((short) 2, (short) 57);
		}
	}

	// Moves every row left by amount and fills the freed right strip from the backup.
	public final void shiftBackupLeft(int amount, int offset) {
		if (savedPixels != null) {
			// Example: width 100, amount 10, offset 30: each row moves columns 10..99 to 0..89,
			// then fills 90..99 from backup columns 60..69. Requires amount <= width and offset <=
			// width - amount.
			int si = this.width - offset - amount;
			int fillIndex = this.width - amount;
			int srcIndex = amount;
			int dstIndex = 0;
			int count = this.width - amount;

			for (int row = 0; row < this.height; row++) {
				// arraycopy treats overlapping ranges in one array as if copied through a
				// temporary, so the in-place shift keeps pixel order.
				System.arraycopy(this.pixels, srcIndex, this.pixels, dstIndex, count);
				srcIndex += this.width;
				dstIndex += this.width;
				System.arraycopy(this.savedPixels, si, this.pixels, fillIndex, amount);
				si += this.width;
				fillIndex += this.width;
			}
		}

	}

	// Moves every row right by amount and fills the freed left strip from the backup.
	public final void shiftBackupRight(int amount, int offset) {
		if (savedPixels != null) {
			// Example: width 100, amount 10, offset 30: columns 0..89 move to 10..99, and columns
			// 0..9 are filled from backup columns 30..39.
			int si = offset;
			int fillIndex = 0;
			int srcIndex = 0;
			int dstIndex = amount;
			int count = this.width - amount;

			for (int row = 0; row < this.height; row++) {
				System.arraycopy(this.pixels, srcIndex, this.pixels, dstIndex, count);
				srcIndex += this.width;
				dstIndex += this.width;
				System.arraycopy(this.savedPixels, si, this.pixels, fillIndex, amount);
				si += this.width;
				fillIndex += this.width;
			}
		}

	}

	public final void pushClip() {
		this.stack.add(this.clipLeft);
		this.stack.add(this.clipRight);
		this.stack.add(this.clipTop);
		this.stack.add(this.clipBottom);
	}

	// data holds left, top, right and bottom sizes, then corner images and edge colors.
	public final void drawNinePatch(int x, int y, int w, int h, int[] data, int alpha) {
		// Example layout for left 2, top 3, right 2, bottom 3: top-left corner 4..9, top edge row
		// colours 10..12, top-right corner 13..18, left column colours 19..20, right column
		// colours 21..22, middle fill 23, bottom-left corner 24..29, bottom edge 30..32,
		// bottom-right corner 33..38.
		int di = 0;
		int left = data[di++];
		int top = data[di++];
		int right = data[di++];
		int bottom = data[di++];
		int rx = x + w - right;
		int mh = h - top - bottom;
		// fillSpan does no clipping, so the middle span is clipped horizontally once here and
		// reused for each edge row and for the fill.
		int mx = Math.max(this.clipLeft, x + left);
		int mw = Math.min(rx, this.clipRight) - mx;
		if (y < this.clipBottom) {
			if (left > 0 || top > 0) {
				this.drawImageRegion(x, y, data, di, left, top, alpha, true);
			}

			int j = di + left * top;

			for (int row = 0; row < top; ++row) {
				if (y + row < this.clipBottom && y + row >= this.clipTop) {
					this.fillSpan(mx, y + row, mw, applyAlpha(data[j], alpha));
				}

				++j;
			}

			if (right > 0 || top > 0) {
				this.drawImageRegion(rx, y, data, j, right, top, alpha, true);
			}

			di = j + right * top;
		}

		int my = y + top;

		for (int col = 0; col < left; ++col) {
			if (x + col >= this.clipLeft) {
				this.fillColumn(x + col, my, mh, applyAlpha(data[di], alpha));
			}

			++di;
		}

		for (int col = 0; col < right; ++col) {
			if (rx + col < this.clipRight) {
				this.fillColumn(rx + col, my, mh, applyAlpha(data[di], alpha));
			}

			++di;
		}

		int fill = data[di++];
		int midColor = applyAlpha(fill, alpha);
		int by;
		// A zero fill leaves the middle untouched and only moves by to the row below it, capped at
		// clipBottom.
		if (fill == 0) {
			by = Math.min(this.clipBottom, my + mh);
		} else {
			// Rows above clipTop are skipped up front, and the loop stops at clipBottom, leaving
			// by on the row after the last one drawn.
			int skip = my < this.clipTop ? Math.min(this.clipTop - my, mh) : 0;
			by = my + skip;
			int rows = mh - skip;

			for (; --rows >= 0 && by < this.clipBottom; by++) {
				this.fillSpan(mx, by, mw, midColor);
			}
		}

		// The bottom block starts at by, so it is skipped when the middle reached clipBottom.
		if (by < this.clipBottom) {
			if (left > 0 || bottom > 0) {
				this.drawImageRegion(x, by, data, di, left, bottom, alpha, true);
			}

			int j = di + left * bottom;

			for (int row = 0; row < bottom; ++row) {
				if (by + row < this.clipBottom && by + row >= this.clipTop) {
					this.fillSpan(mx, by + row, mw, applyAlpha(data[j], alpha));
				}

				++j;
			}

			if (right > 0 || bottom > 0) {
				this.drawImageRegion(rx, by, data, j, right, bottom, alpha, true);
			}
		}

	}

	/**
	 * alpha is the source alpha 0..255, and rb and g are unscaled as split by splitArgb; adding 1
	 * makes it a weight out of 256, so 255 yields only the source. The result is always opaque.
	 */
	static int blendPixel(int alpha, int rb, int g, int dst) {
		++alpha;
		int ialpha = 256 - alpha;
		return (alpha * g + ialpha * (dst & 0xff00) >> 8) & 0xff00 | (alpha * rb + ialpha * (dst & 0xff00ff) >> 8) & 0xff00ff | 0xff000000;
	}

	static int blendPixelAdditive(int alpha, int rb, int g, int dst) {
		// Adds an already weighted source to dst scaled by alpha, which is the inverse weight from
		// splitArgbPremultiplied. The sum has no alpha bits, so subtracting 0x1000000 wraps the
		// top byte to 0xFF and makes the result opaque.
		return (g + (alpha * (dst & 0xff00) >> 8) & 0xff00) + ((rb + (alpha * (dst & 0xff00ff) >> 8)) & 0xff00ff) - 16777216;
	}

	static int applyAlpha(int color, int alpha) {
		// Here alpha is a fade amount: 0 returns the colour unchanged, and 255 gives black with
		// the same alpha byte.
		if (alpha == 0) {
			return color;
		} else {
			alpha = 255 - alpha;
			return (color & 0xff00) * alpha >> 8 & 0xff00 | (color & 0xff00ff) * alpha >> 8 & 0xff00ff | color & 0xff000000;
		}
	}

	static void splitArgb(int[] out, int argb) {
		out[0] = argb >>> 24;
		out[1] = argb & 0xff00ff;
		out[2] = argb & 0xff00;
	}

	static void splitArgbPremultiplied(int[] out, int argb) {
		// Example: alpha byte 0x80 gives weight 129 and out[0] 127; an opaque colour gives out[0]
		// 0, a fully transparent one 255.
		int alpha = (argb >>> 24) + 1;
		int ialpha = 256 - alpha;
		out[0] = ialpha;
		out[1] = (argb & 0xff00ff) * alpha >> 8;
		out[2] = (argb & 0xff00) * alpha >> 8;
	}

	/**
	 * Writes count pixels rightward from (x, y) without clipping, so callers must clip first.
	 */
	final void fillSpan(int x, int y, int count, int argb) {
		int index = x + this.width * y;
		int remaining;
		// Alpha byte 0 draws nothing, 0xFF copies the colour, and anything else blends through
		// blendPixelAdditive.
		if ((argb & 0xff000000) != 0) {
			if ((argb & 0xff000000) == 0xff000000) {
				remaining = count;

				while (true) {
					--remaining;
					if (remaining < 0) {
						break;
					}

					this.pixels[index++] = argb;
				}
			} else {
				splitArgbPremultiplied(this.channels, argb);
				remaining = count;

				while (true) {
					--remaining;
					if (remaining < 0) {
						break;
					}

					this.pixels[index] = blendPixelAdditive(this.channels[0], this.channels[1], this.channels[2], this.pixels[index]);
					++index;
				}
			}
		}

	}

	final void drawImageRegion(int dx, int dy, int[] data, int offset, int w, int h, int alpha, boolean trans) {
		// On the right and bottom, clipping only shortens the copy; on the left and top it also
		// advances offset, so source and destination stay aligned.
		int right = Math.min(dx + w, this.clipRight);
		int bottom = Math.min(dy + h, this.clipBottom);
		if (dx < this.clipLeft) {
			// Example: dx -3, clipLeft 0, w 10: offset skips 3 source pixels and dx becomes 0; sw
			// is then at most 7, and sstep jumps the clipped columns of each source row.
			offset += this.clipLeft - dx;
			dx = this.clipLeft;
		}

		if (dy < this.clipTop) {
			offset += (this.clipTop - dy) * w;
			dy = this.clipTop;
		}

		int di = dx + this.width * dy;
		int sw = right - dx;
		int sh = bottom - dy;
		int dstep = this.width - sw;
		int sstep = w - sw;
		int dl;
		int dc;
		int color;
		// A nonzero alpha fades each source pixel through applyAlpha. With trans, each pixel's own
		// alpha decides: 255 is copied, 0 skipped and the rest blended. Without trans, pixels are
		// copied as they are.
		if (alpha == 0) {
			if (trans) {
				dl = sh;

				while (true) {
					--dl;
					if (dl < 0) {
						break;
					}

					dc = sw;

					while (true) {
						--dc;
						if (dc < 0) {
							break;
						}

						color = data[offset++];
						splitArgb(this.channels, color);
						if (this.channels[0] == 255) {
							this.pixels[di] = color;
						} else if (this.channels[0] != 0) {
							this.pixels[di] = blendPixel(this.channels[0], this.channels[1], this.channels[2], this.pixels[di]);
						}

						++di;
					}

					di += dstep;
					offset += sstep;
				}
			} else {
				dl = sh;

				while (true) {
					--dl;
					if (dl < 0) {
						break;
					}

					dc = sw;

					while (true) {
						--dc;
						if (dc < 0) {
							break;
						}

						this.pixels[di++] = data[offset++];
					}

					di += dstep;
					offset += sstep;
				}
			}
		} else if (trans) {
			dl = sh;

			while (true) {
				--dl;
				if (dl < 0) {
					break;
				}

				dc = sw;

				while (true) {
					--dc;
					if (dc < 0) {
						break;
					}

					color = applyAlpha(data[offset++], alpha);
					splitArgb(this.channels, color);
					if (this.channels[0] == 255) {
						this.pixels[di] = color;
					} else if (this.channels[0] != 0) {
						this.pixels[di] = blendPixel(this.channels[0], this.channels[1], this.channels[2], this.pixels[di]);
					}

					++di;
				}

				di += dstep;
				offset += sstep;
			}
		} else {
			dl = sh;

			while (true) {
				--dl;
				if (dl < 0) {
					break;
				}

				dc = sw;

				while (true) {
					--dc;
					if (dc < 0) {
						break;
					}

					this.pixels[di] = applyAlpha(data[offset++], alpha);
					++di;
				}

				di += dstep;
				offset += sstep;
			}
		}

	}

	final void fillColumn(int x, int y, int h, int color) {
		if (x >= this.clipLeft && x < this.clipRight) {
			// The column is clipped vertically here; when it lies outside the clip, length is zero
			// or less and the loop does nothing.
			int bottom = Math.min(y + h, this.clipBottom);
			int top = Math.max(this.clipTop, y);
			int length = bottom - top;
			int index = x + this.width * top;
			splitArgbPremultiplied(this.channels, color);
			int remaining = length;

			while (true) {
				--remaining;
				if (remaining < 0) {
					break;
				}

				// channels[0] is the inverse weight: 0 means the colour is opaque and is copied,
				// and 255 means it is fully transparent and skipped.
				if (this.channels[0] == 0) {
					this.pixels[index] = color;
				} else if (this.channels[0] != 255) {
					this.pixels[index] = blendPixelAdditive(this.channels[0], this.channels[1], this.channels[2], this.pixels[index]);
				}

				index += this.width;
			}
		}

	}

	final int[] getFrame(int id) {
		// Out-of-range ids give null rather than throwing.
		return id < 0 || id >= this.frames.length ? null : this.frames[id];
	}
}
