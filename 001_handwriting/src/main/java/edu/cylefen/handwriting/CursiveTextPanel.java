package edu.cylefen.handwriting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.Semaphore;

import javax.swing.JPanel;

/**
 * A white panel on which a word is written with the mouse: black strokes follow the mouse while it
 * is dragged. Enter in the panel ends the word.
 */
public class CursiveTextPanel extends JPanel
{
	private BufferedImage image;
	private int x0, y0;
	private Semaphore enter = new Semaphore(0);
	
	public CursiveTextPanel(int w, int h)
	{
		image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.dispose();
		
		setPreferredSize(new Dimension(w, h));
		setFocusable(true);
		
		MouseAdapter pen = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				x0 = e.getX();
				y0 = e.getY();
				requestFocusInWindow();
			}
			
			public void mouseDragged(MouseEvent e)
			{
				Graphics2D g = image.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setColor(Color.BLACK);
				g.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g.drawLine(x0, y0, e.getX(), e.getY());
				g.dispose();
				x0 = e.getX();
				y0 = e.getY();
				repaint();
			}
		};
		
		addMouseListener(pen);
		addMouseMotionListener(pen);
		addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if(e.getKeyCode() == KeyEvent.VK_ENTER)
					enter.release();
			}
		});
	}
	
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		g.drawImage(image, 0, 0, null);
	}
	
	/**
	 * The word written so far, black on white.
	 */
	public BufferedImage getImage()
	{
		return image;
	}
	
	/**
	 * Blocks the caller until Enter is pressed in the panel.
	 */
	public void waitForEnterKey()
	{
		enter.acquireUninterruptibly();
	}
}
