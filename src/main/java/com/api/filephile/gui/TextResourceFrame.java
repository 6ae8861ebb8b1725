/*
 * Opens a read-only window that shows the text of a classpath resource, with a Close button
 * beneath it. The constructor sizes the window from the monospaced font and reads the whole
 * resource into a byte array. It builds the scroll area and button only if reading succeeds; on an
 * IOException the frame is disposed with nothing added.
 */
package com.api.filephile.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextResourceFrame extends JFrame
{

    public TextResourceFrame(final String name, final String resource, final boolean wrap) throws HeadlessException
    {
        super(name);
        super.setIconImage(MainFrame.LOGO_ICON.getImage());

        final JTextArea area = new JTextArea();
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        // Width is 82 times the width of '=' in the 12-point monospaced font. With a 7-pixel glyph
        // the frame is 574 pixels wide, and a non-positive width falls back to 8, giving 656.
        int fontWidth = super.getFontMetrics(area.getFont()).charWidth('=');

        if (fontWidth <= 0) fontWidth = 8;

        super.setSize(82 * fontWidth, 480);
        super.setLayout(new BorderLayout());

        try
        {
            // A relative name is resolved against this class's package, so the resource should be
            // given as an absolute path starting with "/".
            final URLConnection c = TextResourceFrame.class.getResource(resource).openConnection();

            // The buffer is sized from the connection's reported content length, and the loop
            // below stops when the buffer is full or read returns -1 at end of stream.
            final byte[] contents = new byte[c.getContentLength()];
            final InputStream in = c.getInputStream();

            // A single read may return only part of the resource.
            int offset = 0, count;
            while (offset < contents.length && (count = in.read(contents, offset, contents.length - offset)) > 0)
            {
                offset += count;
            }
            in.close();

            area.setEditable(false);
            area.setWrapStyleWord(wrap);
            area.setLineWrap(wrap);
            // The bytes are decoded with the platform default charset.
            area.setText(new String(contents));

            final JScrollPane scroll = new JScrollPane(area);
            scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

            // Moving the caret to 0 after setText keeps the view at the top of the text.
            area.setCaretPosition(0);

            super.add(scroll, BorderLayout.CENTER);

            final JButton closeButton = new JButton("Close");
            closeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(final ActionEvent e)
                {
                    TextResourceFrame.this.dispose();
                }
            });

            super.add(closeButton, BorderLayout.SOUTH);
        }
        catch (final IOException e)
        {
            this.dispose();
        }
    }
}
