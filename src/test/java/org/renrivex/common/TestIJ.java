package org.renrivex.common;

import ij.IJ;
import ij.ImageJ;
import ij.gui.GenericDialog;
import ij.gui.MessageDialog;
import ij.text.TextPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * ImageJ for the tests: started with its main window, its Results window read, and the dialogs
 * of a job answered from another thread.
 */
public class TestIJ
{
	public static void start()
	{
		if(IJ.getInstance() == null)
			new ImageJ();
	}
	
	/**
	 * The Results window's column headings, then each line, split at the tabs.
	 */
	public static List<String[]> results()
	{
		TextPanel panel = IJ.getTextPanel();
		List<String[]> lines = new ArrayList<String[]>();
		lines.add(panel.getColumnHeadings().split("\t"));
		for(int i = 0; i < panel.getLineCount(); i++)
			lines.add(panel.getLine(i).split("\t"));
		return lines;
	}
	
	/**
	 * Answers, in this order, the dialogs that show: a File is chosen in a JFileChooser, and
	 * JFileChooser.CANCEL_SELECTION cancels one, a String[]
	 * fills a GenericDialog's numeric fields before OK, an Integer answers a JOptionPane, and a String
	 * closes ImageJ's message of that title. Interrupting the thread drops the answers left.
	 */
	public static Thread answer(Object... answers)
	{
		final LinkedList<Object> left = new LinkedList<Object>(Arrays.asList(answers));
		Thread thread = new Thread()
		{
			public void run()
			{
				long end = System.currentTimeMillis() + 60000;
				while(!left.isEmpty() && System.currentTimeMillis() < end)
				{
					for(Window window : Window.getWindows())
						if(!left.isEmpty() && window.isShowing() && answer(window, left.peek()))
							left.poll();
					try
					{
						sleep(200);
					}
					catch(InterruptedException e)
					{
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
	
	private static boolean answer(final Window window, final Object answer)
	{
		final JFileChooser chooser = find(window, JFileChooser.class);
		final JOptionPane pane = find(window, JOptionPane.class);
		Runnable action = null;
		if(answer instanceof File && chooser != null)
			action = new Runnable()
			{
				public void run()
				{
					chooser.setSelectedFile((File) answer);
					chooser.approveSelection();
				}
			};
		else if(JFileChooser.CANCEL_SELECTION.equals(answer) && chooser != null)
			action = new Runnable()
			{
				public void run()
				{
					chooser.cancelSelection();
				}
			};
		else if(answer instanceof Integer && pane != null)
			action = new Runnable()
			{
				public void run()
				{
					pane.setValue(answer);
				}
			};
		else if(answer instanceof String[] && window instanceof GenericDialog)
			action = new Runnable()
			{
				public void run()
				{
					GenericDialog dialog = (GenericDialog) window;
					String[] values = (String[]) answer;
					for(int i = 0; i < values.length; i++)
						((TextField) dialog.getNumericFields().get(i)).setText(values[i]);
					dialog.actionPerformed(new ActionEvent(dialog.getButtons()[0], ActionEvent.ACTION_PERFORMED, "OK"));
				}
			};
		else if(answer instanceof String && window instanceof MessageDialog && answer.equals(((MessageDialog) window).getTitle()))
			action = new Runnable()
			{
				public void run()
				{
					window.dispose();
				}
			};
		if(action == null)
			return false;
		try
		{
			SwingUtilities.invokeAndWait(action);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		return true;
	}
	
	public static <T> T find(Component component, Class<T> type)
	{
		if(type.isInstance(component))
			return type.cast(component);
		if(component instanceof Container)
			for(Component child : ((Container) component).getComponents())
			{
				T found = find(child, type);
				if(found != null)
					return found;
			}
		return null;
	}
}
