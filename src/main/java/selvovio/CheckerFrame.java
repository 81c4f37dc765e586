/*
 * Builds the Swing window for a checker that scans one file, one directory or a directory tree of
 * binary files, and shows the checker's log. On construction the saved settings from
 * SelvoVio.loadPersistenceData are pushed into the widgets, and on close getConfig reads them back
 * out for SelvoVio.savePersistenceData. Pressing Process snapshots the widgets into a
 * SelvoVioConfig and runs BinaryCheck on a separate thread. The checker writes its output back
 * through this frame's CheckerLogger methods, which queue appends to the results text area on the
 * event dispatch thread. When the check ends, the worker shows any exception in a dialog and then
 * re-enables the buttons that Process turned off.
 */
package selvovio;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Implements CheckerLogger so that BinaryCheck, which receives this frame in
 * jbtProcessActionPerformed, can write its report into the results area without touching Swing
 * directly.
 */
public class CheckerFrame  extends javax.swing.JFrame  implements CheckerLogger
{
    /**
     * Appended after every logged line, so the log and any text copied from it use the host
     * platform's line ending.
     */
    static final String lineSep = System.getProperty("line.separator");

    /** Creates new form CheckerFrame */
    public CheckerFrame() {
        // The widgets must exist before setConfig writes into them; swapping these two calls would
        // dereference null component fields.
        initComponents();
        // Restoring selections here fires the item listeners registered in initComponents, so the
        // enabled state of dependent widgets follows the saved values.
        setConfig( SelvoVio.loadPersistenceData() );
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every component is created first and configured and placed afterwards; the fields are
        // declared in the generated variables block further down.
        fcInput = new javax.swing.JFileChooser();
        jrbgInputType = new javax.swing.ButtonGroup();
        fcCopyDirectory = new javax.swing.JFileChooser();
        pMainControls = new javax.swing.JPanel();
        pInputParameters = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jtfInputFilespec = new javax.swing.JTextField();
        jcbExtensionXEX = new javax.swing.JCheckBox();
        jcbExtensionCOM = new javax.swing.JCheckBox();
        jcbExtensionOBJ = new javax.swing.JCheckBox();
        jcbExtensionBIN = new javax.swing.JCheckBox();
        jLabel2 = new javax.swing.JLabel();
        jbtBrowse = new javax.swing.JButton();
        pInputType = new javax.swing.JPanel();
        jrbSingleFile = new javax.swing.JRadioButton();
        jrbSingleDirectory = new javax.swing.JRadioButton();
        jrbDirectoryTree = new javax.swing.JRadioButton();
        pReportedFiles = new javax.swing.JPanel();
        jcbCorrupt = new javax.swing.JCheckBox();
        jcbMonolithic = new javax.swing.JCheckBox();
        jcbBootConvertible = new javax.swing.JCheckBox();
        jcbSegmented = new javax.swing.JCheckBox();
        jcbNotUsingArea = new javax.swing.JCheckBox();
        jtfMemoryAreas = new javax.swing.JTextField();
        jcbSegmentListForCorruptOnly = new javax.swing.JCheckBox();
        pButtons = new javax.swing.JPanel();
        jbtProcess = new javax.swing.JButton();
        jbtClearLog = new javax.swing.JButton();
        jbtCopyToClipboard = new javax.swing.JButton();
        pCopying = new javax.swing.JPanel();
        jcbCopyOut = new javax.swing.JCheckBox();
        jtfCopyDirectory = new javax.swing.JTextField();
        jbtBrowseCopyDirectory = new javax.swing.JButton();
        jtabResults = new javax.swing.JTabbedPane();
        pResults = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jtaResults = new javax.swing.JTextArea();
        pStatus = new javax.swing.JPanel();
        jlbProgress = new javax.swing.JLabel();

        fcInput.setDialogTitle("Input");
        // Accepts both files and directories because the same path field serves the single file,
        // single directory and directory tree modes.
        fcInput.setFileSelectionMode(javax.swing.JFileChooser.FILES_AND_DIRECTORIES);

        // A save dialog in directories-only mode lets the user pick a target folder, including one
        // typed into the name field.
        fcCopyDirectory.setDialogType(javax.swing.JFileChooser.SAVE_DIALOG);
        fcCopyDirectory.setDialogTitle("Copy");
        fcCopyDirectory.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);

        // Closing does nothing by itself; onClosing saves the settings, disposes the frame and
        // exits the process.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("DOS 2 Binary File Checker 1.0 - Demo Studio");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                onClosing(evt);
            }
        });

        pMainControls.setLayout(new java.awt.GridBagLayout());

        pInputParameters.setBorder(javax.swing.BorderFactory.createTitledBorder("Input"));
        pInputParameters.setLayout(new java.awt.GridBagLayout());

        jLabel1.setText("File/Directory:");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pInputParameters.add(jLabel1, gridBagConstraints1);

        jtfInputFilespec.setColumns(48);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = 4;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pInputParameters.add(jtfInputFilespec, gridBagConstraints1);

        // All four extension boxes start checked, but setConfig overwrites them with the saved
        // values during construction.
        jcbExtensionXEX.setSelected(true);
        jcbExtensionXEX.setText(".xex");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pInputParameters.add(jcbExtensionXEX, gridBagConstraints1);

        jcbExtensionCOM.setSelected(true);
        jcbExtensionCOM.setText(".com");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pInputParameters.add(jcbExtensionCOM, gridBagConstraints1);

        jcbExtensionOBJ.setSelected(true);
        jcbExtensionOBJ.setText(".obj");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pInputParameters.add(jcbExtensionOBJ, gridBagConstraints1);

        jcbExtensionBIN.setSelected(true);
        jcbExtensionBIN.setText(".bin");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 4;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pInputParameters.add(jcbExtensionBIN, gridBagConstraints1);

        jLabel2.setText("Extensions:");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pInputParameters.add(jLabel2, gridBagConstraints1);

        jbtBrowse.setText("Browse");
        jbtBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbtBrowseActionPerformed(evt);
            }
        });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 5;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pInputParameters.add(jbtBrowse, gridBagConstraints1);

        pInputType.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 4));

        // The three radio buttons share one ButtonGroup, so selecting one deselects the other two;
        // Directory tree is the default.
        jrbgInputType.add(jrbSingleFile);
        jrbSingleFile.setText("Single file");
        jrbSingleFile.setToolTipText("Process signle file");
        // Only Single file has a listener; choosing another mode deselects it through the group,
        // and that DESELECTED event turns the extension boxes back on.
        jrbSingleFile.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                onSingleFileStateChanged(evt);
            }
        });

        pInputType.add(jrbSingleFile);

        jrbgInputType.add(jrbSingleDirectory);
        jrbSingleDirectory.setText("Single directory");
        jrbSingleDirectory.setToolTipText("Process one directory");
        pInputType.add(jrbSingleDirectory);

        jrbgInputType.add(jrbDirectoryTree);
        jrbDirectoryTree.setSelected(true);
        jrbDirectoryTree.setText("Directory tree");
        jrbDirectoryTree.setToolTipText("Process whole directory tree");
        pInputType.add(jrbDirectoryTree);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = 5;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        pInputParameters.add(pInputType, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        pMainControls.add(pInputParameters, gridBagConstraints1);

        pReportedFiles.setBorder(javax.swing.BorderFactory.createTitledBorder("Reported binary files"));
        pReportedFiles.setLayout(new java.awt.GridBagLayout());

        jcbCorrupt.setSelected(true);
        jcbCorrupt.setText("Corrupt");
        jcbCorrupt.setToolTipText("Binary files with bad internal structure");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pReportedFiles.add(jcbCorrupt, gridBagConstraints1);

        jcbMonolithic.setSelected(true);
        jcbMonolithic.setText("Monolithic");
        jcbMonolithic.setToolTipText("Binary files with one DATA segment and at most one RUN segment");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pReportedFiles.add(jcbMonolithic, gridBagConstraints1);

        jcbBootConvertible.setSelected(true);
        jcbBootConvertible.setText("Monolithic with INIT");
        jcbBootConvertible.setToolTipText("Monolithic binary files that have also one INIT segment");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pReportedFiles.add(jcbBootConvertible, gridBagConstraints1);

        jcbSegmented.setSelected(true);
        jcbSegmented.setText("Segmented");
        jcbSegmented.setToolTipText("Binary files that have more than one segment of any kind");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pReportedFiles.add(jcbSegmented, gridBagConstraints1);

        jcbNotUsingArea.setText("Not using memory areas");
        jcbNotUsingArea.setToolTipText("Binary files with segments that do not cover a list of memory areas");
        // Starts disabled; its own listener only toggles the memory area field, and nothing shown
        // here enables the checkbox itself.
        jcbNotUsingArea.setEnabled(false);
        jcbNotUsingArea.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                onMemoryAreasChanged(evt);
            }
        });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pReportedFiles.add(jcbNotUsingArea, gridBagConstraints1);

        // The example describes the expected format: comma-separated ranges, each written as two
        // decimal addresses joined by a hyphen.
        jtfMemoryAreas.setToolTipText("<HTML>List of memory areas<BR>\nfor example: 8192-9144,40960-49152");
        jtfMemoryAreas.setEnabled(false);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pReportedFiles.add(jtfMemoryAreas, gridBagConstraints1);

        jcbSegmentListForCorruptOnly.setSelected(true);
        jcbSegmentListForCorruptOnly.setText("List segments of corrupt files only");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        // REMAINDER lets this checkbox span the rest of its row, under the two-column option on
        // the row above.
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pReportedFiles.add(jcbSegmentListForCorruptOnly, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        pMainControls.add(pReportedFiles, gridBagConstraints1);

        jbtProcess.setMnemonic('P');
        jbtProcess.setText("Process");
        jbtProcess.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbtProcessActionPerformed(evt);
            }
        });

        pButtons.add(jbtProcess);

        jbtClearLog.setText("Clear log");
        jbtClearLog.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbtClearLogActionPerformed(evt);
            }
        });

        pButtons.add(jbtClearLog);

        jbtCopyToClipboard.setMnemonic('C');
        jbtCopyToClipboard.setText("Copy log to the clipboard");
        jbtCopyToClipboard.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbtCopyToClipboardActionPerformed(evt);
            }
        });

        pButtons.add(jbtCopyToClipboard);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        pMainControls.add(pButtons, gridBagConstraints1);

        pCopying.setBorder(javax.swing.BorderFactory.createTitledBorder("Copy reported binary files"));
        pCopying.setLayout(new java.awt.GridBagLayout());

        jcbCopyOut.setText("Copy to directory:");
        jcbCopyOut.setToolTipText("Copy reported binary files to subdirectories of a given directory");
        jcbCopyOut.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                onCopyChanged(evt);
            }
        });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pCopying.add(jcbCopyOut, gridBagConstraints1);

        jtfCopyDirectory.setColumns(32);
        // The copy directory field and its Browse button start disabled and are enabled only while
        // Copy to directory is checked, through onCopyChanged.
        jtfCopyDirectory.setEnabled(false);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pCopying.add(jtfCopyDirectory, gridBagConstraints1);

        jbtBrowseCopyDirectory.setText("Browse");
        jbtBrowseCopyDirectory.setEnabled(false);
        jbtBrowseCopyDirectory.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onBrowseCopyDirectory(evt);
            }
        });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pCopying.add(jbtBrowseCopyDirectory, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(4, 4, 0, 0);
        pMainControls.add(pCopying, gridBagConstraints1);

        // Options sit at the top, the results tab fills the centre and takes all extra space when
        // the window is resized, and the status bar sits at the bottom.
        getContentPane().add(pMainControls, java.awt.BorderLayout.NORTH);

        pResults.setLayout(new java.awt.BorderLayout());

        jtaResults.setColumns(20);
        // A monospaced plain font keeps characters the same width, so columns in the log line up.
        jtaResults.setFont(new java.awt.Font("Monospaced", 0, 14));
        jtaResults.setRows(20);
        jScrollPane1.setViewportView(jtaResults);

        pResults.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jtabResults.addTab("Results", pResults);

        getContentPane().add(jtabResults, java.awt.BorderLayout.CENTER);

        pStatus.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        pStatus.add(jlbProgress);

        getContentPane().add(pStatus, java.awt.BorderLayout.SOUTH);

        // Sizes the window to the preferred sizes of its contents; the 48-column input field and
        // 20-row text area mostly set the starting size.
        pack();
    }
    // </editor-fold>//GEN-END:initComponents

    private void jbtClearLogActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jbtClearLogActionPerformed
    {//GEN-HEADEREND:event_jbtClearLogActionPerformed
        // Only clears the text shown; a check that is still running keeps adding lines afterwards.
        jtaResults.setText("");
    }//GEN-LAST:event_jbtClearLogActionPerformed

    private void jbtCopyToClipboardActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jbtCopyToClipboardActionPerformed
    {//GEN-HEADEREND:event_jbtCopyToClipboardActionPerformed
        // Selects the whole text and copies it to the system clipboard, then collapses the
        // selection to the start so no highlight is left behind.
        jtaResults.selectAll();
        jtaResults.copy();
        jtaResults.setSelectionStart(0);
        jtaResults.setSelectionEnd( 0 );
    }//GEN-LAST:event_jbtCopyToClipboardActionPerformed

    private void jbtProcessActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jbtProcessActionPerformed
    {//GEN-HEADEREND:event_jbtProcessActionPerformed
        // Both buttons stay disabled until WorkerThread's finally block runs EnablerThread, which
        // stops a second check from starting while one is running and stops the log being copied
        // half written.
        jbtProcess.setEnabled( false );
        jbtCopyToClipboard.setEnabled( false );

        // The configuration is read here on the event thread, so the worker never reads widget
        // state while the user edits options during a run.
        SelvoVioConfig cfg = getConfig();
        BinaryCheck check = new BinaryCheck( cfg, this );
        WorkerThread wt = new WorkerThread( check, this );
        // Runs the check outside the event dispatch thread so the window keeps repainting and can
        // show lines queued by addLine while the check goes on.
        Thread t = new Thread( wt );

        t.start();
    }//GEN-LAST:event_jbtProcessActionPerformed

    private void jbtBrowseActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jbtBrowseActionPerformed
    {//GEN-HEADEREND:event_jbtBrowseActionPerformed
        // Any result other than APPROVE_OPTION, such as cancel or close, leaves the path field
        // unchanged.
        int result = fcInput.showOpenDialog( this );
        if ( result != JFileChooser.APPROVE_OPTION )
            return;

        File f = fcInput.getSelectedFile();
        // A name typed into the chooser that does not exist on disk is ignored rather than copied
        // into the field.
        if ( ( f == null ) || ! f.exists() )
            return;

        jtfInputFilespec.setText( f.getAbsolutePath() );
    }//GEN-LAST:event_jbtBrowseActionPerformed

    private void onSingleFileStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_onSingleFileStateChanged
    {//GEN-HEADEREND:event_onSingleFileStateChanged
        boolean b;
        // The flag is the inverse of the event: selecting Single file disables the four extension
        // boxes, and deselecting it, which happens when another mode is chosen, enables them
        // again.
        if ( evt.getStateChange() == java.awt.event.ItemEvent.SELECTED )
            b = false;
        else
            b = true;

        jcbExtensionBIN.setEnabled( b );
        jcbExtensionCOM.setEnabled( b );
        jcbExtensionOBJ.setEnabled( b );
        jcbExtensionXEX.setEnabled( b );
    }//GEN-LAST:event_onSingleFileStateChanged

    private void onMemoryAreasChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_onMemoryAreasChanged
    {//GEN-HEADEREND:event_onMemoryAreasChanged
        // Keeps the memory area text field editable only while its checkbox is checked.
        if ( evt.getStateChange() == java.awt.event.ItemEvent.SELECTED )
            jtfMemoryAreas.setEnabled( true );
        else
            jtfMemoryAreas.setEnabled( false );
    }//GEN-LAST:event_onMemoryAreasChanged

    private void onCopyChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_onCopyChanged
    {//GEN-HEADEREND:event_onCopyChanged
        // Checking Copy to directory enables both the path field and its Browse button; unchecking
        // disables both, but the typed path is kept.
        if ( evt.getStateChange() == java.awt.event.ItemEvent.SELECTED )
        {
            jtfCopyDirectory.setEnabled( true );
            jbtBrowseCopyDirectory.setEnabled( true );
        }
        else
        {
            jtfCopyDirectory.setEnabled( false );
            jbtBrowseCopyDirectory.setEnabled( false );
        }
    }//GEN-LAST:event_onCopyChanged

    private void onBrowseCopyDirectory(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onBrowseCopyDirectory
    {//GEN-HEADEREND:event_onBrowseCopyDirectory
        // Opens a save-type chooser so a directory can be chosen or typed; cancelling leaves the
        // field as it is.
        int result = fcCopyDirectory.showSaveDialog( this );
        if ( result != JFileChooser.APPROVE_OPTION )
            return;

        File f = fcCopyDirectory.getSelectedFile();
        // Only an existing directory is accepted, so a typed path that does not exist leaves the
        // field unchanged.
        if ( ( f == null ) || ! f.isDirectory() )
            return;

        jtfCopyDirectory.setText( f.getAbsolutePath() );
    }//GEN-LAST:event_onBrowseCopyDirectory

    private void onClosing(java.awt.event.WindowEvent evt)//GEN-FIRST:event_onClosing
    {//GEN-HEADEREND:event_onClosing
        // Settings are saved first, while the widgets still hold their values; System.exit then
        // ends the whole JVM, including a worker thread that may still be checking.
        SelvoVio.savePersistenceData( getConfig() );
        dispose();
        System.exit( 0 );
    }//GEN-LAST:event_onClosing

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        try {
            // Uses Nimbus when it is installed; if it is missing, the default look and feel stays
            // and no exception is thrown.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // A failure to load the look and feel is only logged, and startup continues with the
            // default one.
            java.util.logging.Logger.getLogger(CheckerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(CheckerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(CheckerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(CheckerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        // Builds and shows the frame on the event dispatch thread, as Swing requires for component
        // creation.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new CheckerFrame().setVisible(true);
            }
        });
    }

    @Override
    public void addLine(String line)
    {
        // Called from the worker thread, so the append is wrapped in a Runnable and queued with
        // invokeLater; the queue runs in FIFO order, so lines appear in the order they were
        // logged.
        LoggerThread lt = new LoggerThread( line, null, jtaResults );

        try
        {
            SwingUtilities.invokeLater( lt );
        }
        catch( Exception e2 )
        {
            e2.printStackTrace();
        }

    }

    @Override
    public void addLines( String[] lines )
    {
        // Same path as addLine but for a batch; a null array adds nothing, and an empty array adds
        // nothing either.
        LoggerThread lt = new LoggerThread( null, lines, jtaResults );

        try
        {
            SwingUtilities.invokeLater( lt );
        }
        catch( Exception e2 )
        {
            e2.printStackTrace();
        }
    }

    @Override
    public void impulse()
    {
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JFileChooser fcCopyDirectory;
    private javax.swing.JFileChooser fcInput;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton jbtBrowse;
    private javax.swing.JButton jbtBrowseCopyDirectory;
    private javax.swing.JButton jbtClearLog;
    private javax.swing.JButton jbtCopyToClipboard;
    private javax.swing.JButton jbtProcess;
    private javax.swing.JCheckBox jcbBootConvertible;
    private javax.swing.JCheckBox jcbCopyOut;
    private javax.swing.JCheckBox jcbCorrupt;
    private javax.swing.JCheckBox jcbExtensionBIN;
    private javax.swing.JCheckBox jcbExtensionCOM;
    private javax.swing.JCheckBox jcbExtensionOBJ;
    private javax.swing.JCheckBox jcbExtensionXEX;
    private javax.swing.JCheckBox jcbMonolithic;
    private javax.swing.JCheckBox jcbNotUsingArea;
    private javax.swing.JCheckBox jcbSegmentListForCorruptOnly;
    private javax.swing.JCheckBox jcbSegmented;
    private javax.swing.JLabel jlbProgress;
    private javax.swing.JRadioButton jrbDirectoryTree;
    private javax.swing.JRadioButton jrbSingleDirectory;
    private javax.swing.JRadioButton jrbSingleFile;
    private javax.swing.ButtonGroup jrbgInputType;
    /**
     * The only log sink: addLine and addLines append to it, Clear log empties it and the copy
     * button reads it.
     */
    private javax.swing.JTextArea jtaResults;
    private javax.swing.JTabbedPane jtabResults;
    private javax.swing.JTextField jtfCopyDirectory;
    private javax.swing.JTextField jtfInputFilespec;
    private javax.swing.JTextField jtfMemoryAreas;
    private javax.swing.JPanel pButtons;
    private javax.swing.JPanel pCopying;
    private javax.swing.JPanel pInputParameters;
    private javax.swing.JPanel pInputType;
    private javax.swing.JPanel pMainControls;
    private javax.swing.JPanel pReportedFiles;
    private javax.swing.JPanel pResults;
    private javax.swing.JPanel pStatus;
    // End of variables declaration//GEN-END:variables


    SelvoVioConfig  getConfig()
    {
        // Builds a new config on every call, so later widget changes do not alter a config already
        // handed to a running BinaryCheck.
        SelvoVioConfig cfg = new SelvoVioConfig();

        cfg.checkXEX = jcbExtensionXEX.isSelected();
        cfg.checkCOM = jcbExtensionCOM.isSelected();
        cfg.checkBIN = jcbExtensionBIN.isSelected();
        cfg.checkOBJ = jcbExtensionOBJ.isSelected();

        cfg.reportCorrupt = jcbCorrupt.isSelected();
        cfg.reportMonolithic = jcbMonolithic.isSelected();
        cfg.reportMonolithicWithInit = jcbBootConvertible.isSelected();
        cfg.reportSegmented = jcbSegmented.isSelected();

        // The path is taken as typed, without checking that it exists; BinaryCheck receives it
        // unchanged.
        cfg.filespec =  jtfInputFilespec.getText();

        // Encoded as 0, 1 or 2 by getInputType, and decoded by setInputType when loading.
        cfg.inputType = getInputType();

        cfg.copyDirectory = jtfCopyDirectory.getText();
        // The directory text is saved even when copying is off, so it comes back the next time the
        // program starts.
        cfg.copyFiles = jcbCopyOut.isSelected();

        cfg.listingOnlyForCorrupt = jcbSegmentListForCorruptOnly.isSelected();

        return cfg;
    }

    void setConfig( SelvoVioConfig cfg )
    {
        // Values are copied straight from cfg, so a null cfg would throw here before anything is
        // shown.
        jcbExtensionXEX.setSelected( cfg.checkXEX );
        jcbExtensionCOM.setSelected( cfg.checkCOM );
        jcbExtensionBIN.setSelected( cfg.checkBIN );
        jcbExtensionOBJ.setSelected( cfg.checkOBJ );

        jcbCorrupt.setSelected( cfg.reportCorrupt );
        jcbMonolithic.setSelected( cfg.reportMonolithic );
        jcbBootConvertible.setSelected( cfg.reportMonolithicWithInit );
        jcbSegmented.setSelected( cfg.reportSegmented );

        // Selecting Single file here fires onSingleFileStateChanged, which greys out the extension
        // boxes whose checked state was just restored above.
        setInputType( cfg.inputType );
        jtfInputFilespec.setText( cfg.filespec );

        // Pre-selects the saved path in the input chooser, so Browse opens at the last used file
        // or directory.
        fcInput.setSelectedFile( new File( cfg.filespec ) );

        jtfCopyDirectory.setText( cfg.copyDirectory );
        // If this changes the checkbox state, its listener runs onCopyChanged, so the copy field
        // and Browse button come back enabled or disabled to match.
        jcbCopyOut.setSelected( cfg.copyFiles );

        jcbSegmentListForCorruptOnly.setSelected( cfg.listingOnlyForCorrupt );
    }

    // Input types: 0 = single file, 1 = single directory, 2 = directory tree
    private int getInputType()
    {
        // Tree is tested before single directory; if neither is selected the result is 0, single
        // file, including the case where nothing in the group is selected.
        if ( jrbDirectoryTree.isSelected() )
            return 2;
        if ( jrbSingleDirectory.isSelected() )
            return 1;

        return 0;
    }

    private void setInputType( int type )
    {
        // Values other than 0, 1 or 2 leave the current selection alone; at startup that is
        // Directory tree.
        switch ( type )
        {
            case 0:
                jrbSingleFile.setSelected( true );
                break;

            case 1:
                jrbSingleDirectory.setSelected( true );
                break;

            case 2:
                jrbDirectoryTree.setSelected( true );
                break;

            default:
                break;
        }
    }

    /**
     * Runnable that re-enables the Process and copy buttons; despite its name it is run on the
     * event dispatch thread through invokeAndWait, not as a thread of its own.
     */
    private class EnablerThread  implements Runnable
    {
        private final JButton btn1;
        private final JButton btn2;

        EnablerThread( JButton b1, JButton b2 )
        {
            btn1 = b1;
            btn2 = b2;
        }

        public void run()
        {
            btn1.setEnabled( true );
            btn2.setEnabled( true );
        }
    }


    /**
     * Runnable that shows the exception's class and message in a modal error dialog centred on the
     * given frame; it must run on the event dispatch thread.
     */
    private class MessageThread implements Runnable
    {
        private final Exception exception;
        private final JFrame frame;

        MessageThread( Exception e, JFrame parentFrame )
        {
            exception = e;
            frame = parentFrame;
        }

        public void run()
        {
            JOptionPane.showMessageDialog( frame, exception.toString(), "Processing error", JOptionPane.ERROR_MESSAGE );
        }
    }


    /**
     * Runnable that carries one line, an array of lines, or both, so the append happens on the
     * event dispatch thread.
     */
    private class LoggerThread implements Runnable
    {
        private final String message;
        private final String[] messages;
        private final JTextArea ta;

        LoggerThread( String msg, String[] messages, JTextArea ta )
        {
            this.message = msg;
            this.messages = messages;
            this.ta = ta;
        }

        public void run()
        {
            // If both are set, the single message is written first, then each array element; every
            // entry is followed by lineSep.
            if ( message != null )
            {
                ta.append( message );
                ta.append( CheckerFrame.lineSep );
            }

            if ( messages != null )
            {

                // addLines passes jtaResults as ta, so this loop writes to the same area as the
                // single message branch.
                for ( String line : messages )
                {
                    jtaResults.append( line );
                    jtaResults.append( lineSep );
                }
            }
        }
    }


    /**
     * Body of the background thread started by Process: it runs the whole check and then always
     * restores the buttons.
     */
    private class WorkerThread implements Runnable
    {
        private final BinaryCheck checker;
        private final CheckerFrame frame;

        WorkerThread( BinaryCheck checker, CheckerFrame f )
        {
            this.checker = checker;
            this.frame = f;
        }

        public void run()
        {
            try
            {
                try
                {
                    // The entire scan and report happen in this call on the worker thread; output
                    // reaches the window only through addLine and addLines.
                    checker.check();
                }
                catch( Exception e )
                {
                    // Any Exception is caught here, including runtime ones, so a failed check does
                    // not kill the thread before the finally block runs.
                    e.printStackTrace();

                    MessageThread mt = new MessageThread( e, frame  );

                    try
                    {
                        // invokeAndWait blocks the worker until the dialog is dismissed, so the
                        // buttons come back only after the user has closed the error message.
                        SwingUtilities.invokeAndWait( mt );
                    }
                    catch( InterruptedException | InvocationTargetException e2 )
                    {
                        e2.printStackTrace();
                    }
                }
            }
            finally
            {
                // Runs on success, on a caught exception and also when an Error escapes, so
                // Process is never left permanently disabled by a failed run.
                EnablerThread et = new EnablerThread( jbtProcess, jbtCopyToClipboard );

                try
                {
                    // Waits until the buttons are really enabled before the worker thread ends; an
                    // interrupt here only prints a stack trace.
                    SwingUtilities.invokeAndWait( et );
                }
                catch ( InterruptedException | InvocationTargetException e )
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
