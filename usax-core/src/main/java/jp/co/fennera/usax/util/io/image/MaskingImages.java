package jp.co.fennera.usax.util.io.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
* イメージ・データをマスクする
*/
public class MaskingImages
{
	/**
	* イメージ・データをマスクする<br/>
	* マスクの一部を透過させる
	* @param pmBase ベースのイメージデータ
	* @param pmMask マスクのイメージデータ
	* @param pmY 上からのマスキング開始位置
	* @param pmX 左からのマスキング開始位置
	* @return マスクしたPNGイメージ
	* @throws IOException アクセス例外
	*/
	public static byte[] create(final BufferedImage pmBase, final BufferedImage pmMask, final int pmY, final int pmX) throws IOException
	{
		// Mask pixels are read relative to the start position (pmX, pmY); every pixel that is not
		// a black mask pixel gets darkened.
		int mh = pmMask.getHeight();
		int mw = pmMask.getWidth();

		int ih = pmBase.getHeight();
		int iw = pmBase.getWidth();
		// The output is opaque RGB, so any alpha in the base image is dropped.
		BufferedImage bi = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);

		for(int y=0; y<ih; y++)
		{
			for(int x=0; x<iw; x++)
			{
				// RGB
				int rgb = pmBase.getRGB(x, y);
				int r = (rgb & 0xFF0000) >> 16;
				int g = (rgb & 0x00FF00) >> 8;
				int b = (rgb & 0x0000FF);

				// マスキング
				boolean flg = true;

				// Pixels outside this region keep flg true and are darkened.
				if(pmY <= y && pmX <= x)
				{
					// マスク開始位置からの相対位置
					int my = y - pmY;
					int mx = x - pmX;

					// This bounds check keeps the mask lookup inside the mask image, because
					// getRGB throws for coordinates out of range.
					if(my < mh && mx < mw)
					{
						// 黒の場合は透過させる
						flg = !(pmMask.getRGB(mx, my) == 0xFF000000);
					}
				}

				// 画像データ出力
				if(flg)
				{
					// Halving darkens each channel by integer division, e.g. 200 becomes 100 and
					// 255 becomes 127.
					r /= 2;
					g /= 2;
					b /= 2;
				}

				// The channels are repacked with full alpha, since the target type is
				// TYPE_INT_RGB.
				r = ((r << 16) & 0x00FF0000);
				g = ((g << 8) & 0x0000FF00);
				b = (b & 0x000000FF);

				bi.setRGB(x, y, 0xFF000000 | r | g | b);
			}
		}

		try(
			ByteArrayOutputStream bss = new ByteArrayOutputStream();
		)
		{
			// バイナリ変換
			ImageIO.write(bi, "png", bss);
			// The stream is in memory only, so closing it releases nothing external.
			return bss.toByteArray();
		}
	}

	/**
	* イメージ・データをマスクする<br/>
	* 指定範囲のみ透過させる
	* @param pmBase ベースのイメージデータ
	* @param pmY 上からのマスキング開始位置
	* @param pmX 左からのマスキング開始位置
	* @param pmH マスキングする縦サイズ
	* @param pmW マスキングする横サイズ
	* @return マスクしたPNGイメージ
	* @throws IOException アクセス例外
	*/
	public static byte[] create(final BufferedImage pmBase, final int pmY, final int pmX, final int pmH, final int pmW) throws IOException
	{
		int ih = pmBase.getHeight();
		int iw = pmBase.getWidth();
		BufferedImage bi = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);

		for(int y=0; y<ih; y++)
		{
			for(int x=0; x<iw; x++)
			{
				// RGB
				int rgb = pmBase.getRGB(x, y);
				int r = (rgb & 0xFF0000) >> 16;
				int g = (rgb & 0x00FF00) >> 8;
				int b = (rgb & 0x0000FF);

				// マスキング
				boolean flg = true;

				// Pixels inside the pmH by pmW window keep full brightness; all other pixels are
				// halved.
				if(pmY <= y && pmX <= x)
				{
					// マスク開始位置からの相対位置
					int my = y - pmY;
					int mx = x - pmX;

					// 範囲内の場合は透過させる
					flg = (my >= pmH || mx >= pmW);
				}

				// 画像データ出力
				if(flg)
				{
					r /= 2;
					g /= 2;
					b /= 2;
				}

				r = ((r << 16) & 0x00FF0000);
				g = ((g << 8) & 0x0000FF00);
				b = (b & 0x000000FF);

				bi.setRGB(x, y, 0xFF000000 | r | g | b);
			}
		}

		try(
			ByteArrayOutputStream bss = new ByteArrayOutputStream();
		)
		{
			// バイナリ変換
			ImageIO.write(bi, "png", bss);
			return bss.toByteArray();
		}
	}

	/**
	* イメージ・データをマスクする<br/>
	* 透過なし
	* @param pmBase ベースのイメージデータ
	* @return マスクしたPNGイメージ
	* @throws IOException アクセス例外
	*/
	public static byte[] create(final BufferedImage pmBase) throws IOException
	{
		// With -1 for start and size, my and mx are always at least 1, which is >= -1, so every
		// pixel is darkened.
		return create(pmBase, -1, -1, -1, -1);
	}

	private MaskingImages()
	{
		// 処理なし
	}
}
