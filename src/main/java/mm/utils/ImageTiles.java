/*
 * Cuts an image resource into equal tiles, each copied into its own mutable image; if loading
 * fails the tile array stays null.
 */
package mm.utils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageTiles 
{
  private Image[] tiles = null;

  public ImageTiles(String file, byte tileWidth, byte tileHeight)
  {
    this.tileHeight = tileHeight;
    this.tileWidth = tileWidth;

    Image img = null;

    try
    {
      img = Image.createImage(file);
    }
    catch (Exception e)
    {
      System.out.println("Cannot open file: " + file);
      return;
    }

    int columns, rows;
    int width = img.getWidth();
    int height = img.getHeight();

    // Integer division drops partial edge tiles: a 50x30 image with 16x16 tiles gives 3 columns
    // and 1 row.
    columns = (width / tileWidth);
    rows = (height / tileHeight);

    int index = 0;
    tiles = new Image[columns * rows];

    // tiles are stored column by column
    for (int x = 0; x < columns; x++)
    {
      for (int y = 0; y < rows; y++)
      {
        tiles[index] = Image.createImage(tileWidth, tileHeight);
        // Shifting the source left and up puts tile (x, y) at the blank image's origin.
        tiles[index].getGraphics().drawImage(img, -(x * tileWidth), -(y * tileHeight), Graphics.LEFT | Graphics.TOP);
        index++;
      }
    }

    img = null;
    System.gc();
  }

  public Image[] getTiles()
  {
    return tiles;
  }
  private byte tileWidth = 0;
  private byte tileHeight = 0;
}
