package mm.utils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageTiles 
{
  private Image[] tiles = null;

  public ImageTiles(String file, byte n, byte m)
  {
    this.tileHeight = m;
    this.tileWidth = n;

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

    int ids, row;
    int width = img.getWidth();
    int height = img.getHeight();

    ids = (width / n);
    row = (height / m);

    int index = 0;
    tiles = new Image[ids * row];

    // tiles are stored column by column
    for (int x = 0; x < ids; x++)
    {
      for (int y = 0; y < row; y++)
      {
        tiles[index] = Image.createImage(n, m);
        tiles[index].getGraphics().drawImage(img, -(x * n), -(y * m), Graphics.LEFT | Graphics.TOP);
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
