/*
 * Builds a fixed-size window with the program icon on the left and, on the right, a read-only text
 * block above a row of four buttons. Two buttons open a new text window loaded from a classpath
 * resource, one asks the system browser to open the homepage, and one disposes this frame. All of
 * the work happens in the constructor; the listeners only react to clicks afterwards.
 */
package com.api.filephile.gui;

import com.api.filephile.gui.osdep.BrowserLaunch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Frame containing the About... dialog
 */
public class AboutFrame extends JFrame {

	/**
	 * Kept so the anonymous listeners can place child windows relative to this frame; inside them
	 * a plain this would refer to the listener.
	 */
	private AboutFrame _this;

	public AboutFrame()
		throws HeadlessException
	{
		super("About FilePhile");
		super.setIconImage(MainFrame.LOGO_ICON.getImage());
		// Sized explicitly to 700 by 200 rather than packed, so the layout must fit within that
		// area.
		super.setSize(700,200);
		super.setLayout(new BorderLayout());
		super.setBackground(Color.WHITE);

		_this = this;

		JPanel bp = new JPanel();
		bp.setBackground(Color.WHITE);
		bp.setLayout(new BorderLayout());
		// Empty border of 25 pixels on the left and right keeps the icon clear of the frame edge
		// and the text.
		bp.setBorder(BorderFactory.createEmptyBorder(0,25,0,25));
		JLabel label = new JLabel(com.api.filephile.gui.MainFrame.ICON);
		bp.add(label,BorderLayout.CENTER);
		super.add(bp,BorderLayout.WEST);

		bp = new JPanel();
		bp.setBackground(Color.WHITE);
		bp.setLayout(new BorderLayout());
		bp.setBorder(BorderFactory.createEmptyBorder(15,0,15,0));

		JTextArea ta = new JTextArea();
		ta.setBackground(Color.WHITE);
		ta.setForeground(Color.BLACK);
		ta.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));
		ta.setEditable(false);
		// Bold version of the label's font, so the text follows the current look-and-feel's
		// default font.
		ta.setFont(label.getFont().deriveFont(Font.BOLD));
		ta.setText(
			"FilePhile Personal File Transfer Service\n"
			+ "(c)2008 Jane Doe\n"
			+ "E-Mail: support@transfer-service.example\n"
			+ "Web: http://www.transfer-service.example/\n"
			+ "\n"
			+ "Version: 1.2");
		bp.add(ta,BorderLayout.CENTER);

		JPanel lj = new JPanel();
		lj.setBackground(Color.WHITE);
		lj.setLayout(new FlowLayout(FlowLayout.CENTER));
		JButton rnButton = new JButton("Release Notes");
		rnButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Each click builds a fresh window, so repeated clicks open several copies; the
				// path is resolved against the classpath root.
				TextResourceFrame f = new TextResourceFrame("FilePhile Release Notes","/com/api/filephile/resources/ReleaseNotes.txt",false);
				f.setLocationRelativeTo(_this);
				f.setVisible(true);
			}
		});
		lj.add(rnButton);
		JButton eulaButton = new JButton("EULA");
		eulaButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				TextResourceFrame f = new TextResourceFrame("FilePhile EULA","/com/api/filephile/resources/EULA.txt",true);
				f.setLocationRelativeTo(_this);
				f.setVisible(true);
			}
		});
		lj.add(eulaButton);
		final JButton homepageButton = new JButton("Homepage");
		homepageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Any failure to launch a browser is swallowed, so the button then does nothing
				// visible.
				try {
					BrowserLaunch.openURL("http://www.transfer-service.example/");
				} catch (Throwable t) {}
			}
		});
		lj.add(homepageButton);
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Releases the window's native resources; the frame is not reused after closing.
				AboutFrame.this.dispose();
			}
		});
		lj.add(closeButton);
		bp.add(lj,BorderLayout.SOUTH);

		super.add(bp,BorderLayout.CENTER);
	}
}
