package jp.co.fennera.usax.util.io.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * 画像のマスク(窓の内側のみ明るさを保つ)
 */
class MaskingImagesTest {

	@Test
	void keepsTheWindowBright() throws Exception {
		BufferedImage base = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				// Every pixel starts at the same grey, so only the mask changes brightness.
				base.setRGB(x, y, 0xC8C8C8);
			}
		}
		int bright = 0xFFC8C8C8;
		// getRGB adds full alpha, and outside the window each channel drops from 0xC8 to 0x64 in
		// this image.
		int dark = 0xFF646464;

		// window at (y=1, x=1), 2x2: rows and columns 1..2 stay bright, from the first row and column on
		BufferedImage win = ImageIO.read(new ByteArrayInputStream(MaskingImages.create(base, 1, 1, 2, 2)));
		assertEquals(bright, win.getRGB(1, 1));
		assertEquals(bright, win.getRGB(2, 2));
		assertEquals(dark, win.getRGB(0, 1));
		// Column 3 lies just past the window, which covers columns 1 and 2.
		assertEquals(dark, win.getRGB(3, 2));

		// a mask image placed at (0, 0): its black pixels let the base through
		BufferedImage mask = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		// The mask is black except for this one white pixel.
		mask.setRGB(1, 1, 0xFFFFFF);
		BufferedImage masked = ImageIO.read(new ByteArrayInputStream(MaskingImages.create(base, mask, 0, 0)));
		assertEquals(bright, masked.getRGB(0, 0));
		// The white pixel of the mask is darkened.
		assertEquals(dark, masked.getRGB(1, 1));
		// Pixels outside the mask image are darkened too.
		assertEquals(dark, masked.getRGB(2, 0));
	}
}
