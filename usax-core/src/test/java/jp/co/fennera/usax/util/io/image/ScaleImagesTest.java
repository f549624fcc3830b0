/*
 * Builds a 4x2 image whose columns each have their own colour. It checks that trimming by (y, x,
 * height, width) keeps just the chosen pixels in their order, and that resizing by a factor scales
 * both sides.
 */
package jp.co.fennera.usax.util.io.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * 画像のトリミングとリサイズ
 */
class ScaleImagesTest {

	@Test
	void trimsAndResizes() throws Exception {
		// 4x2: each column its own grey
		BufferedImage base = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 4; x++) {
			// Column x gets 0x111111 times x+1, so column 1 is 0x222222 and column 3 is 0x444444;
			// this lets trimmed pixels be traced to their source column.
			base.setRGB(x, 0, 0x111111 * (x + 1));
			base.setRGB(x, 1, 0x111111 * (x + 1));
		}

		// (y, x, h, w): top row, columns 1..3
		BufferedImage trim = ImageIO.read(new ByteArrayInputStream(ScaleImages.trimming(base, 0, 1, 1, 3)));
		assertEquals(3, trim.getWidth());
		assertEquals(1, trim.getHeight());
		// The trim starts at column 1, so trimmed column 0 matches base column 1 and trimmed
		// column 2 matches base column 3.
		assertEquals(base.getRGB(1, 0), trim.getRGB(0, 0));
		assertEquals(base.getRGB(3, 0), trim.getRGB(2, 0));

		// A factor of 0.5 turns 4x2 into 2x1.
		BufferedImage half = ImageIO.read(new ByteArrayInputStream(ScaleImages.resize(base, 0.5)));
		assertEquals(2, half.getWidth());
		assertEquals(1, half.getHeight());
	}
}
