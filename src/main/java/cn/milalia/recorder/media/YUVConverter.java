/*
 * Converts each RGB565 pixel to BT.601 limited-range luma, and takes one chroma pair per 2x2 block
 * from its top-left pixel. Reads and writes use absolute indexes, so the positions of src and dst
 * are ignored. For even sizes, dst needs width*|height|*3/2 bytes.
 */
package cn.milalia.recorder.media;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 把RGB565画面（每像素2字节，本机字节序）转换为I420或NV12（BT.601）。
 * 高度为负数时上下翻转。结果从目标缓冲区的0位置写起。
 */
public class YUVConverter {

	public static void convertToI420(ByteBuffer src, ByteBuffer dst, int width, int height) {
		convert(src, dst, width, height, false);
	}

	public static void convertToNv12(ByteBuffer src, ByteBuffer dst, int width, int height) {
		convert(src, dst, width, height, true);
	}

	private static void convert(ByteBuffer src, ByteBuffer dst, int width, int height, boolean interleaved) {
		boolean flip = height < 0;
		int h = Math.abs(height);
		ByteBuffer in = src.duplicate().order(ByteOrder.nativeOrder());
		int ySize = width * h;
		int cw = width / 2;
		int uBase = ySize;
		// I420 places V after the whole U plane. NV12 interleaves the two, starting at ySize with
		// V one byte after U and a step of 2.
		int vBase = interleaved ? ySize + 1 : ySize + cw * (h / 2);
		int cStep = interleaved ? 2 : 1;
		for (int y = 0; y < h; y++) {
			int row = (flip ? h - 1 - y : y) * width;
			for (int x = 0; x < width; x++) {
				int p = in.getShort((row + x) * 2) & 0xffff;
				int r = (p >> 11) & 0x1f;
				int g = (p >> 5) & 0x3f;
				int b = p & 0x1f;
				// Widens 5 and 6 bits to 8 by repeating the top bits, so 31 and 63 both become
				// 255.
				r = (r << 3) | (r >> 2);
				g = (g << 2) | (g >> 4);
				b = (b << 3) | (b >> 2);
				// For example, white (255, 255, 255) gives ((220*255+128)>>8)+16 = 219+16 = 235.
				dst.put(y * width + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
				if ((y & 1) == 0 && (x & 1) == 0 && x / 2 < cw) {
					int c = ((y / 2) * cw + x / 2) * cStep;
					dst.put(uBase + c, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
					dst.put(vBase + c, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
				}
			}
		}
	}
}
