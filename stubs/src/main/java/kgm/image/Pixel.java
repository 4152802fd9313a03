// Replacement for the kgm library's Pixel, which no registry serves: only the members this project calls.
package kgm.image;

public class Pixel
{
	public int x;
	public int y;
	
	public Pixel(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
