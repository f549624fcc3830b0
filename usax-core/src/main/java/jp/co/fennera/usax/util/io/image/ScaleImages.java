package jp.co.fennera.usax.util.io.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
* イメージ・データの拡縮を行う
*/
public class ScaleImages
{
	/**
	* 画像をトリミングする
	* @param pmBase ベースのイメージデータ
	* @param pmY 上からのトリミング開始位置
	* @param pmX 左からのトリミング開始位置
	* @param pmH トリミングする縦サイズ
	* @param pmW トリミングする横サイズ
	* @return トリミングしたPNGイメージ
	* @throws IOException アクセス例外
	*/
	public static byte[] trimming(final BufferedImage pmBase, final int pmY, final int pmX, final int pmH, final int pmW) throws IOException
	{
		// getSubimage takes (x, y, w, h), while this method takes (y, x, h, w), hence the
		// reordering. A region outside the image throws RasterFormatException.
		try(
			ByteArrayOutputStream bss = new ByteArrayOutputStream();
		)
		{
			// バイナリ変換
			ImageIO.write(pmBase.getSubimage(pmX, pmY, pmW, pmH), "png", bss);
			return bss.toByteArray();
		}
	}

	/**
	* 画像をリサイズする
	* @param pmBase ベースのイメージデータ
	* @param pmSize リサイズの比率
	* @return リサイズしたPNGイメージ
	* @throws IOException アクセス例外
	*/
	public static byte[] resize(final BufferedImage pmBase, final double pmSize) throws IOException
	{
		try(
			ByteArrayOutputStream bss = new ByteArrayOutputStream();
		)
		{
			// サイズ算出
			double h = pmBase.getHeight() * pmSize;
			double w = pmBase.getWidth() * pmSize;
			// サイズ変更
			Image img = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(pmBase.getSource(), new AreaAveragingScaleFilter((int)w, (int)h)));
			BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
			// 描画処理
			Graphics2D g = bi.createGraphics();
			// Drawing into a TYPE_INT_RGB image gives a BufferedImage that ImageIO can write as
			// PNG.
			g.drawImage(img, 0, 0, null);
			g.dispose();
			// バイナリ変換
			ImageIO.write(bi, "png", bss);

			return bss.toByteArray();
		}
	}

	private ScaleImages()
	{
		// 処理なし
	}
}
