// Replacement for the kgm library's ImageViewer, which no registry serves: only the members this project calls.
package kgm.image;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A window that shows the images added to it, one under another.
 */
public class ImageViewer extends JFrame
{
	private JPanel panel = new JPanel();
	
	public ImageViewer()
	{
		this("Image Viewer");
	}
	
	private ImageViewer(String title)
	{
		super(title);
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		add(new JScrollPane(panel));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
	
	/**
	 * Adds an argb image shown at w x h; a w or h of -1 keeps the image's own size.
	 */
	public void add(int[][] image, int w, int h, boolean refresh)
	{
		add(ImageUtility.to1D(image), image[0].length, image.length, w, h, refresh);
	}
	
	private void add(int[] argb, int w, int h, int w_shown, int h_shown, boolean refresh)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, argb, 0, w);
		Image shown = (w_shown < 0 || h_shown < 0) ? image : image.getScaledInstance(w_shown, h_shown, Image.SCALE_SMOOTH);
		panel.add(new JLabel(new ImageIcon(shown)));
		
		if(refresh)
		{
			pack();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			setSize(Math.min(getWidth(), screen.width), Math.min(getHeight(), screen.height));
			setVisible(true);
		}
	}
	
	/**
	 * Opens a window with the given title on the image, scaled down to at most max_w pixels wide.
	 */
	public static ImageViewer show(int[] argb, int w, int h, int max_w, String title)
	{
		ImageViewer viewer = new ImageViewer(title);
		double scale = Math.min(1, (double)max_w/w);
		viewer.add(argb, w, h, (int)Math.max(1, w*scale), (int)Math.max(1, h*scale), true);
		
		return viewer;
	}
}
