// Replacement for TakePhoto's compression settings (no registry serves TakePhoto): the largest file
// size in bytes and the longest side in pixels, as Util gives them and TakePhotoBean reads them.
package com.jph.takephoto.compress;

public class CompressConfig {
	private int maxSize;
	private int maxPixel;

	public int getMaxSize() { return maxSize; }
	public int getMaxPixel() { return maxPixel; }

	public static class Builder {
		private final CompressConfig config = new CompressConfig();

		public Builder setMaxSize(int maxSize) { config.maxSize = maxSize; return this; }
		public Builder setMaxPixel(int maxPixel) { config.maxPixel = maxPixel; return this; }
		public CompressConfig create() { return config; }
	}
}
