/*
 * Runs the Windows program windowsEXEs/sliceexpand.exe once for each DICOM image with pixel data
 * under a folder the user picks. run checks for Windows and calls walk(). walk() shows a folder
 * chooser, can strip spaces from every file and folder name below it with SpaceRemover, and then
 * walks the tree through this class's handleDirectory and handleFile. Each image gets an
 * <image>_res folder next to it as the program's output folder. The shared Gui window counts
 * successes and lists messages, and failed runs have their output folder deleted.
 */
package org.renrivex.nccpmtools.utils;

import ij.IJ;
import ij.plugin.PlugIn;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.dcm4che.data.Tag;
import org.renrivex.common.dicomUtils.DicomUtils;

public class TomoExpander extends DirectoryWalker implements PlugIn{
    public static final String version = "1.3";
    /**
     * Gui's constructor shows the frame, so every TomoExpander instance opens a window; run
     * walks with this instance's window, and closes it where the walk can't run.
     */
    private final Gui gui = new Gui();

    /**
     * Picks the root folder and asks whether to remove spaces first; Cancel in either dialog stops
     * before any file is touched. Closing the confirm dialog returns neither YES nor CANCEL, so
     * the walk then runs with names unchanged.
     */
    public void walk(){
        JFileChooser jChoose = new JFileChooser();
        jChoose.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (jChoose.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            gui.setText("Finished - you cancelled the run");
            return;
        }
        int option = JOptionPane.showConfirmDialog(gui, "To run successfully, gexpand.exe needs spaces removed from filepaths.\n" +
                    "If you would like this to be done automatically, click yes.\n" +
                    "Else, click no and the program will run and fail on any images with spaces in their filepath.\n" +
                    "Cancel will prevent any action.", "WARNING!", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

        File root = jChoose.getSelectedFile();
        // YES removes the spaces before the walk. NO walks with the names unchanged.
        if (option == JOptionPane.YES_OPTION) {
            gui.setText("removing spaces...");
            gui.setWorking(true);
            SpaceRemover rm = new SpaceRemover(root.getAbsolutePath());
            rm.removeSpaces();
            // The chosen folder itself loses its spaces too.
            root = new File(rm.rootPath);
        }

        if (option != JOptionPane.CANCEL_OPTION) {
            gui.setWorking(true);
            try {
                // walk(File, Collection) comes from DirectoryWalker and calls back handleDirectory
                // and handleFile below; no results are collected.
                walk(root, null);
            } catch (IOException e) {
                gui.addMessage("ERROR: " + e.getMessage());
            }
            // Stops the indeterminate bar and shows the success count.
            gui.setWorking(false);
        } else {
            gui.setText("Finished - you cancelled the run");
        }
    }
    
    /**
     * Drains one output stream of the child process on its own thread and collects the text so it
     * can be printed after the process ends.
     */
    class ProcessStreamReader extends Thread {
    StringBuffer stream;
    java.io.InputStreamReader in;
    static final int BUFFER_SIZE = 2048;
    
    ProcessStreamReader(java.io.InputStream in) {
        this.in = new java.io.InputStreamReader(in);
        stream = new StringBuffer();
    }
    
    public void run() {
        int read;
        try {
            char[] c = new char[BUFFER_SIZE];
            // Reads at most BUFFER_SIZE-1 characters per call, until the end of the stream.
            while((read = in.read(c, 0, BUFFER_SIZE-1)) > 0) {
                stream.append(c, 0, read);
            }
        }
        catch(java.io.IOException e) {}
    }
    
    String getString() {
        return stream.toString();
    }
}
 
    @Override
    protected boolean handleDirectory(File directory, int depth,Collection results) {
        // A folder named results, in any letter case, is skipped with all its contents; returning
        // true lets the walker enter a folder.
        if(directory.getName().toLowerCase().equals("results"))
            return false;
        return true;
    }

    @Override
    protected void handleFile(File file,int depth,Collection results) {
        // Names starting with a dot are ignored; other files are processed only if DicomUtils
        // finds pixel data in them.
        if(file.getName().startsWith("."))
            ;
        else if(DicomUtils.isDicomObject(file, Tag.PixelData)){
            gui.setText("Processing " + file.getName());
            //
            // Gets root directory and extracts image filenames,
            // trims down the root directory to folder, makes result directory with same name and
            // has results matched to result directory 
            //
            String sourceFile = file.getAbsolutePath();
            String sourceFileParent = new File(sourceFile).getParent();
            if(sourceFileParent == null)
                sourceFileParent = ""; 
            else 
                sourceFileParent = sourceFileParent + File.separator;
            // Example: C:\scans\img.dcm gives C:\scans\img.dcm_res\. The next lines turn that into
            // C:/scans/img.dcm_res/ for the command and back to Windows separators for the folder
            // checks.
            String destFolder = sourceFileParent  + file.getName() +  "_res" +File.separator;
            // destFolder should be "/some/folder/image_res/" now
            destFolder = FilenameUtils.normalize(destFolder); // normalize - gets rid of double /'s etc
            destFolder = FilenameUtils.separatorsToUnix(destFolder); //ensure unix path separators
            String absResPath = FilenameUtils.separatorsToWindows(new File(destFolder).getAbsolutePath());
            try{
                //
                // create the results folder explicitly
                //
                if(!new File(absResPath).exists() || !new File(absResPath).isDirectory())
                    FileUtils.forceMkdir(new File(absResPath));
                int exitCode = -1;
                // Both paths are wrapped in quotes, and destFolder is passed with forward slashes.
                String command="windowsEXEs/sliceexpand.exe \"" + sourceFile + "\" \""+ destFolder + "\"";
                System.out.println("running " + command);
                Process p = Runtime.getRuntime().exec(command);
                // Both output streams are read on separate threads while waitFor blocks, so the
                // child cannot stall on a full pipe. join ensures all text has been read before it
                // is printed.
                ProcessStreamReader psr_stdout = new ProcessStreamReader(p.getInputStream());  
		ProcessStreamReader psr_stderr = new ProcessStreamReader(p.getErrorStream());
                psr_stdout.start();
                psr_stderr.start();
                p.waitFor();
                psr_stdout.join(); psr_stderr.join();
                p.getInputStream().close(); p.getErrorStream().close(); p.getOutputStream().close();
                exitCode = p.exitValue();
                System.out.println("result: " + psr_stdout.getString());
		System.out.println("error: " + psr_stderr.getString());
                // A nonzero exit code becomes an exception so it takes the same path as other
                // failures: it is counted as a failure, and the result folder is deleted with its
                // contents.
                if(exitCode != 0)
                    throw new Exception();
                gui.addMessage("Successfully expanded " + file.getName());
                gui.addRunStatus(true);
            }catch(Exception e){
                gui.addMessage("There was an error working on " + file.getName() + " - deleting created dir");
                gui.addRunStatus(false);
                if (new File(absResPath).exists()) {
                    try {
                        FileUtils.deleteDirectory(new File(absResPath));
                    } catch (IOException e1) {
                        gui.addMessage("  Could not remove empty dir for " + file.getName());
                    }
                }
            }
        }
    }
    
    /**
     * Removes every space from the names of files and folders below rootPath, and from the root
     * folder's own name; rootPath follows the root when it is renamed.
     */
    private class SpaceRemover extends DirectoryWalker<Object>{
        String rootPath;
        boolean allOK;
        
        public SpaceRemover(String rootPath){
            this.rootPath = rootPath;
        }
        
        /**
         * Walks repeatedly until a pass renames no directory. A renamed directory returns false,
         * so its subtree is skipped and then visited under the new name on the next pass; a
         * renamed root is walked from its new path. A directory whose new name is taken keeps its
         * name. File renames do not force another pass.
         */
        public void removeSpaces(){
            allOK = false;
            while(!allOK){
                allOK = true;
                try {
                    walk(new File(rootPath), null);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected boolean handleDirectory(File directory, int depth,
                Collection results) {
            String originalName = directory.getName();
            if (originalName.indexOf(" ")>=0) {
                // Example: "scan 01 a" becomes "scan01a", moved within the same parent folder.
                String newName = originalName.replaceAll(" ", "");
                String parentDir = directory.getParent();
                try {
                    FileUtils.moveDirectory(directory,
                            new File(parentDir + File.separator + newName));
                    if (depth == 0)
                        rootPath = parentDir + File.separator + newName;
                    allOK = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // false is returned even when the move fails. allOK then stays as it was, so the
                // contents of that folder are never visited and keep their spaces.
                return false;
            } else {
                return true;
            }
        }

        @Override
        protected void handleFile(File file, int depth, Collection results) {
            if (file.getName().indexOf(" ")>=0) {
                String originalName = file.getName();
                String newName =  originalName.replace(" ", "");
                String path = file.getParent();
                if(path == null)
                    path = "";
                else
                    path = path + File.separator;
                try {
                    // A file whose new name is already taken keeps its name, and the error is only
                    // printed.
                    FileUtils.moveFile(file.getAbsoluteFile(), new File (path+newName));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Status window with a label, a progress bar and a scrolling message list. They are stacked by
     * their gridy values rather than by add order, and successes and total count the results
     * reported through addRunStatus.
     */
    private class Gui extends JFrame{
        
        private final JLabel progressLabel = new JLabel();
        private final JProgressBar bar;
        private final DefaultListModel model;
        private int successes;
        private int total;
        
        public Gui(){
            super("ExpandTomo V1.3 RENRIVEX");
            progressLabel.setText("Initialising...");
            bar = new JProgressBar();
            model = new DefaultListModel();
            JList list = new JList(model);
            list.setLayoutOrientation(JList.VERTICAL);
            JScrollPane sp = new JScrollPane(list,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            sp.setPreferredSize(new Dimension(500,150)); //resizes the list, dont want this to change size of window, have to explicity set
            GridBagLayout gbl = new GridBagLayout();
            setLayout(gbl);
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            gbl.setConstraints(progressLabel, c);
            c.gridy = 1;
            gbl.setConstraints(bar, c);
            c.gridy = 2;
            gbl.setConstraints(sp, c);
            add(bar);
            add(progressLabel);
            add(sp);
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
        }
        
        public void addRunStatus(boolean succeeded){
            total++;
            if(succeeded)
                successes++;
        }
        
        /**
         * true makes the bar indeterminate; false stops it and shows, for example, "Completed -
         * successfully expanded 3/4 images".
         */
        public void setWorking(boolean isWorking){
            bar.setIndeterminate(isWorking);
            if(!isWorking)
                setText("Completed - successfully expanded " + successes + "/" + total + " images");
        }

        public void addMessage(String message) {
            model.addElement(message);
            // pack resizes the frame to fit each new message or label text.
            pack();
            repaint();
        }
        
        public void setText(String text){
            progressLabel.setText(text);
            pack();
            repaint();
        }
    }
    
    @Override
    public void run(String arg){
         System.out.println( "Yep");
        // The external program is a Windows executable; on other systems the window opened by the
        // gui field is disposed and an error is shown.
        if(IJ.isWindows()){
           
            walk();
        }
        else{
            gui.dispose();
            IJ.error("Windows OS needed");            
        }
        
    }
}
