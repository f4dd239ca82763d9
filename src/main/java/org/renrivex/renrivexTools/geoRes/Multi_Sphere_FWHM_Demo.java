/*
 * Drives a demonstration with a Robot. It opens a sample stack and drags the mouse 40 px
 * diagonally from the canvas's top-left corner with the button held. It then starts
 * Multi_Sphere_FWHM on a second thread, moves the pointer onto the first button of its setup
 * dialog and clicks it. The second thread is needed because the setup dialog blocks its caller
 * until closed, while this thread keeps moving the mouse.
 */
package org.renrivex.renrivexTools.geoRes;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.io.Opener;
import ij.plugin.PlugIn;

import java.awt.AWTException;
import java.awt.Button;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public class Multi_Sphere_FWHM_Demo implements PlugIn {

	@Override
	public void run(String arg) {
		Opener opener = new Opener();
		// The relative path is resolved against the working directory.
		ImagePlus imp = opener.openZip("../TestImages/sampleStack.zip");
		imp.show();
		ImageCanvas canvas = imp.getCanvas();
		try {
			Robot robo = new Robot();
			int posX = (int) (imp.getWindow().getLocation().getX() + canvas.getLocation().getX() + 0.5);
			int posY = (int) (imp.getWindow().getLocation().getY() + canvas.getLocation().getY() + 0.5);

			robo.mouseMove(posX, posY);
			robo.delay(1000);
			robo.mousePress(InputEvent.BUTTON1_MASK);
			// i / 10 is integer division, so the pointer advances 4 px every tenth step, reaching
			// 36 px at i = 99 before the final move to 40.
			for (int i = 0; i < 100; i++) {
				robo.mouseMove(posX + 4 * (i / 10), posY + 4 * (i / 10));
				robo.delay(10);
			}
			robo.mouseMove(posX + 40, posY + 40);
			robo.delay(1000);
			robo.mouseRelease(InputEvent.BUTTON1_MASK);
			robo.delay(1000);

			PluginThread plugin = new PluginThread();
			Thread thread = new Thread(plugin);
			thread.start();

			robo.delay(1000);
			Multi_Sphere_FWHM multiS = null;
			// Busy-waits until the other thread has created the plugin; the volatile field makes
			// that assignment visible here.
			while (multiS == null)
				multiS = plugin.getMultiS();

			GenericDialog genDia = multiS.getGenDia();
			// Index 0 of GenericDialog's buttons is its OK button.
			Button button = genDia.getButtons()[0];
			Point finalPoint = new Point(
					(int) (button.getLocationOnScreen().getX() + 0.5 * button.getWidth()),
					(int) (button.getLocationOnScreen().getY() + 0.5 * button.getHeight()));
			Point currentPoint = MouseInfo.getPointerInfo().getLocation();
			slideMouse(robo, currentPoint, finalPoint);
			robo.delay(1000);
			robo.mousePress(InputEvent.BUTTON1_MASK);
			robo.mouseRelease(InputEvent.BUTTON1_MASK);

		} catch (AWTException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the pointer in 100 linear steps of 10 ms, with t running from 0 to 0.99, so the move
	 * takes about one second.
	 */
	private void slideMouse(Robot robo, Point currentPoint, Point finalPoint) {
		Vector2D startVec = new Vector2D(currentPoint.getX(), currentPoint.getY());
		Vector2D finishVec = new Vector2D(finalPoint.getX(), finalPoint.getY());
		for (double i = 0; i < 100; i++) {
			double t = i / 100;
			Vector2D newVec = startVec.scalarMultiply(1 - t).add(finishVec.scalarMultiply(t));
			robo.mouseMove((int) newVec.getX(), (int) newVec.getY());
			robo.delay(10);
		}

	}

	class PluginThread implements Runnable {
		private volatile Multi_Sphere_FWHM multiS;

		@Override
		public void run() {
			multiS = new Multi_Sphere_FWHM();
			// Calls setup and then run, the order PlugInFilter requires; both use whichever image
			// is current.
			multiS.setup(null, IJ.getImage());
			multiS.run(IJ.getImage().getProcessor());
		}

		public Multi_Sphere_FWHM getMultiS() {
			return multiS;
		}

	}

}
