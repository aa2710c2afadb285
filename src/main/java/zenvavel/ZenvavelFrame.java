/*
 * Builds the program's main window and sends every menu, toolbar, table and drag-and-drop action
 * to the shared application object from Zenvavel.getInstance(). The upper table uses the project
 * object as its model, and the lower worklist table uses the GUI work synchronizer. For each
 * generate command, the selected project items are copied on the event thread and an iterator over
 * the copies goes to a new thread, which runs the wave, direct-audio or tape-image output.
 * initCustomComponents must run after construction. UIPersistor methods save and restore layout
 * and settings through a private serializable snapshot.
 */
package zenvavel;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;

import zenvavel.config.ConfigDialog;
import zenvavel.config.Configuration;
import zenvavel.output.AudioOutput;
import zenvavel.output.TapeImageOutput;
import zenvavel.output.WaveOutput;
import zenvavel.project.ProjectItem;
import zenvavel.project.ProjectTableCellRenderer;

/**
 *  Main GUI class.
 */
public final class ZenvavelFrame extends JFrame implements UIPersistor,ListSelectionListener{

    /**
     * The direct-audio controls, menu item first and toolbar button second. They are filled in by
     * initCustomComponents and passed to AudioOutput, so the array is null until that method has
     * run.
     */
    private JComponent[] daComponents;         // Components related to direct audio actions
    /**
     * The wave-file controls, in the same menu-item-then-button order. They are filled in by
     * initCustomComponents and passed to WaveOutput.
     */
    private JComponent[] cwComponents;         // Components related to wave file creation
    /**
     * The tape-image controls, in the same order. They are filled in by initCustomComponents and
     * passed to TapeImageOutput.
     */
    private JComponent[] tiComponents;         // Components related to tape image generation
    
    /**
     * Four project-table fonts indexed by the PROJECT_FONT_* constants. initProjectFonts derives
     * them all once from the table's starting font.
     */
    private Font[] projectFonts;
    /**
     * These four values are used both as indexes into projectFonts and as the number stored in
     * PersistentData.magnification. Renumbering them changes how previously saved settings are
     * read back.
     */
    private static final int PROJECT_FONT_NORMAL=0;
    private static final int PROJECT_FONT_MEDIUM=1;
    private static final int PROJECT_FONT_LARGE=2;
    private static final int PROJECT_FONT_EXTRA_LARGE=3;
    
    /**
     * Indexes into worklistFonts and also the values persisted as workFontSize. When restored, any
     * stored value other than WORKLIST_FONT_NORMAL selects the small font.
     */
    private static final int WORKLIST_FONT_NORMAL=0;
    private static final int WORKLIST_FONT_SMALL=1;
    
    /**
     * Created lazily by getProjectFc and shared by both load and save, so each dialog opens in the
     * folder the other one last used.
     */
    private JFileChooser fcProject;
    /**
     * Folder restored from persisted data. It is applied when the chooser is first created, or at
     * once by setPersistenceData if the chooser already exists.
     */
    private String projectDirectory;
    private Font[] worklistFonts;
    
    
    /** Creates new form ZenvavelFrame */
    public ZenvavelFrame(){
        // The widgets are built before status is set and before the frame goes to the dialog
        // manager's setupFrame, so getStatusObject already returns a non-null value by then.
        initComponents();
        status = new DummyStatusDisplay();
        Zenvavel.getInstance().getDlm().setupFrame(this);
    }

    /**
     * Shared by the three generate commands. It is shown when no project row is selected, and the
     * caller returns without starting a thread.
     */
    private void showNoFilesToGenerateFrom(){
        JOptionPane.showMessageDialog(this, "<HTML>No project items selected !<BR>To convert files, select some project items first.</HTML>","Warning",JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Hands every selected row plus the table's selection model to moveItem, with false for the
     * downward direction. An empty selection returns without calling the project.
     */
    private void onItemMoveDown(ActionEvent evt){
        int[] rows = tblProject.getSelectedRows();
        if (rows==null || rows.length<1){
            return;
        }
        Zenvavel.getInstance().getProject().moveItem(rows, tblProject.getSelectionModel(), false);
    }

    /**
     * Upward counterpart of onItemMoveDown, passing true. Both the Up button and the menu item use
     * it.
     */
    private void onItemMoveUp(ActionEvent evt){
        int[] rows = tblProject.getSelectedRows();
        if (rows==null || rows.length<1){
            return;
        }
        Zenvavel.getInstance().getProject().moveItem(rows, tblProject.getSelectionModel(), true);
    }

    /**
     * The F6 menu item forwards its event to the button handler, so menu and toolbar share one
     * selection check and one threading path.
     */
    private void jmiDirectActionPerformed(ActionEvent evt){
        jbtPlayWavActionPerformed(evt);
    }

    /**
     * The F5 menu item forwards to the toolbar handler in the same way.
     */
    private void jmiWaveActionPerformed(ActionEvent evt){
        jbtWaveGenActionPerformed(evt);
    }

    // About dialog
    private void onAbout(ActionEvent evt){
        // The dialog text comes entirely from the application object; nothing here formats it.
        String msg = Zenvavel.getInstance().getProgramInfoString();
        JOptionPane.showMessageDialog(this,msg,"About",JOptionPane.INFORMATION_MESSAGE);
    }

    // Plays generated audio
    private void jbtPlayWavActionPerformed(ActionEvent evt){
        // The iterator is built here on the event thread. It captures copies of the rows selected
        // at the moment of the click, so later table edits do not affect the playback that
        // follows.
        if (tblProject.getSelectedRowCount()==0){
            showNoFilesToGenerateFrom();
            return;
        }

        final Iterator<ProjectItem> rows = getSelectedProjectItemsIterator(tblProject.getSelectedRows());
        boolean repeat=false;
        // Repeat is turned on only when both of the two lowest modifier bits are set. A single one
        // of them, or none, plays the items once.
        if ((evt.getModifiers()&3) == 3){
            repeat = true;
        }

        // Copied into a final local because the anonymous Runnable can only capture final values,
        // and repeat is reassigned above.
        final boolean xrepeat = repeat;
        // Each click starts its own thread, and the frame keeps no reference to it. Pressing again
        // while a job runs starts a second, independent worker.
        Thread xt = new Thread(new Runnable() {
            @Override
            public void run(){
                generateAudio(rows, xrepeat);
            }
        });
        xt.start();
    }

    /**
     * Uses the same pattern as the audio command: reject an empty selection, copy the selection on
     * the event thread, then run WaveOutput on a new thread. No modifier keys are examined here.
     */
    private void jbtWaveGenActionPerformed(ActionEvent evt){
        if (tblProject.getSelectedRowCount()==0){
            showNoFilesToGenerateFrom();
            return;
        }

        final Iterator<ProjectItem> rows = getSelectedProjectItemsIterator(tblProject.getSelectedRows());
        Thread xt = new Thread(new Runnable() {
            @Override
            public void run(){
                generateWave(rows);
            }
        });
        xt.start();
    }

    /**
     * The menu entry forwards to the toolbar handler so both share the same row arithmetic.
     */
    private void jmiRemoveActionPerformed(ActionEvent evt){
        jbtRemoveActionPerformed(evt);
    }

    /**
     * The menu entry forwards to the Edit button handler.
     */
    private void jmiEditActionPerformed(ActionEvent evt){
        jbtEditActionPerformed(evt);
    }

    /**
     * The menu entry forwards to the Add button handler. The Shift check there then reads the menu
     * event's modifiers.
     */
    private void jmiAddActionPerformed(ActionEvent evt){
        jbtAddActionPerformed(evt);
    }

    /**
     * Selecting all rows fires a selection event, and valueChanged then enables the controls that
     * need a selection.
     */
    private void jbtAllActionPerformed(ActionEvent evt){
        tblProject.selectAll();
    }

    /**
     * JTable returns the selected rows in ascending order. Each index is lowered by the number of
     * rows already removed: for a selection of 2, 5 and 7, removeItem receives 2, 4 and 5. Those
     * are the original rows once each earlier removal has moved the later rows up by one place.
     */
    private void jbtRemoveActionPerformed(ActionEvent evt){
        final int[] rows = tblProject.getSelectedRows();
        if (rows.length<1){
            return;
        }

        for (int removed=0; removed<rows.length; removed++){
            Zenvavel.getInstance().getProject().removeItem(rows[removed]-removed);
        }
    }

    /**
     * getSelectedRow gives the lowest selected index, or -1 with no selection, which
     * editProjectRow rejects. Only one item is edited even when several rows are selected.
     */
    private void jbtEditActionPerformed(ActionEvent evt){
        editProjectRow(tblProject.getSelectedRow());
    }

    /**
     * Opens the record dialog and reads its last item once setVisible returns. A non-null item is
     * appended to the project; a null one adds nothing.
     */
    private void jbtAddActionPerformed(ActionEvent evt){
        // With Shift held the record dialog keeps its previous
        // contents instead of being cleared.
        boolean shift = (evt.getModifiers()&ActionEvent.SHIFT_MASK) != 0;
        if (!shift){
            Zenvavel.getInstance().getDlm().dlgRecord.clear(true, true);
        }
        // The item is read right after this call, so the dialog must be finished by the time
        // setVisible returns for the result to be meaningful.
        Zenvavel.getInstance().getDlm().dlgRecord.setVisible(true);
        ProjectItem item = Zenvavel.getInstance().getDlm().dlgRecord.getLastItem();
        if (item!=null){
            Zenvavel.getInstance().getProject().addItem(item);
        }
    }

    /**
     * Runs when the title-bar close is used, because the default close operation is
     * DO_NOTHING_ON_CLOSE. It saves dialog bounds, stops queued work and then disposes, in the
     * same order as onExit. Keep the two methods in step.
     */
    private void onWindowClosing(WindowEvent evt){
        Zenvavel.getInstance().getDlm().saveBounds();
        ((GUIWorkSynchronizer) Zenvavel.getInstance().getSync()).stopAll();
        dispose();
    }

    /**
     * The dialog manager alone decides how the merge dialog is created and shown.
     */
    private void jmiMergeActionPerformed(ActionEvent evt){
        Zenvavel.getInstance().getDlm().setMergeTransientDialogVisible();
    }

    /**
     * Same shutdown steps as onWindowClosing, reached from the Exit menu item and its Alt+F4
     * accelerator.
     */
    private void onExit(ActionEvent evt){
        Zenvavel.getInstance().getDlm().saveBounds();
        ((GUIWorkSynchronizer) Zenvavel.getInstance().getSync()).stopAll();
        dispose();
    }

    /**
     * Cancelling or closing the chooser returns without saving. Otherwise the absolute path goes
     * to saveProject, which does any writing and error reporting.
     */
    private void onSaveProject(ActionEvent evt){
        JFileChooser fc = getProjectFc();
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File f = fc.getSelectedFile();
        if (f!=null){
            Zenvavel.getInstance().saveProject(f.getAbsolutePath());
        }
    }

    /**
     * Load counterpart of onSaveProject, using the same lazily created chooser, so both dialogs
     * remember a single folder.
     */
    private void onLoadProject(ActionEvent evt){
        JFileChooser fc = getProjectFc();
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File f = fc.getSelectedFile();
        if (f!=null){
            Zenvavel.getInstance().loadProject(f.getAbsolutePath());
        }
    }

    /**
     * Tape-image counterpart of the wave command: it checks the selection, copies it on the event
     * thread and generates on a new thread.
     */
    private void jbtTapeImageActionPerformed(ActionEvent evt){
        if (tblProject.getSelectedRowCount()==0){
            showNoFilesToGenerateFrom();
            return;
        }


        final Iterator<ProjectItem> rows = getSelectedProjectItemsIterator(tblProject.getSelectedRows());
        Thread xt = new Thread(new Runnable() {
            @Override
            public void run(){
                generateTapeImage(rows);
            }
        });
        xt.start();
    }

    /**
     * The F7 menu item forwards to the toolbar handler.
     */
    private void jmiTapeImageActionPerformed(ActionEvent evt){
        jbtTapeImageActionPerformed(evt);
    }

    /**
     * Configuration.createUI fills the configuration dialog every time before it is shown. The
     * defaults check that follows decides whether it is packed and centered.
     */
    private void jmiPreferencesActionPerformed(ActionEvent evt){
        ConfigDialog cDlg = Zenvavel.getInstance().getDlm().dlgConfig;
        Configuration.createUI(cDlg);
        if (cDlg.werePersistenceDefaultsUsed()){    // no data saved previously, so lay out and center the dialog
            cDlg.pack();
            DialogManager.centerContainer(cDlg);
        }
        cDlg.setVisible(true);
    }

    /**
     * Only double clicks edit; single clicks just change the selection. rowAtPoint returns -1
     * below the last row, and editProjectRow ignores that.
     */
    private void onProjectTableClicked(MouseEvent evt){
        if (evt.getClickCount()!=2){
            return;
        }

        editProjectRow(tblProject.rowAtPoint(evt.getPoint()));
    }

    /**
     * The empty string means the wizard opens with no files filled in. Drag-and-drop uses the same
     * call with the dropped paths.
     */
    private void jbtWizardActionPerformed(ActionEvent evt){
        Zenvavel.getInstance().getDlm().setWizardLazyDialogVisible(true, "");
    }

    /**
     * F3 menu entry for the same wizard.
     */
    private void onWizardMenuItem(ActionEvent evt){
        jbtWizardActionPerformed(evt);
    }

    /**
     * The Ctrl+A menu entry reuses the All button handler.
     */
    private void jmiSelectAllActionPerformed(ActionEvent evt){
        jbtAllActionPerformed(evt);
    }

    /**
     * Builds every widget, attaches listeners that forward to the handler methods in this class,
     * and ends with pack. Fonts, drag-and-drop, the selection listener and the component arrays
     * are left to initCustomComponents.
     */
    private void initComponents(){
        bgProjectFont = new ButtonGroup();
        bgWorklistFont = new ButtonGroup();
        jmpWorklistActions = new JPopupMenu();
        jmiWorkPopOpen = new JMenuItem();
        jmiWorkPopShowFolder = new JMenuItem();
        jmiCopyFullPath = new JMenuItem();
        jSeparator1 = new JPopupMenu.Separator();
        jmiWorkPopCancel = new JMenuItem();
        jspMain = new JSplitPane();
        pProject = new JPanel();
        jspTableScroll = new JScrollPane();
        tblProject = new JTable();
        // Registered for Object.class, so it renders every column whose class has no more specific
        // renderer.
        tblProject.setDefaultRenderer(Object.class, new ProjectTableCellRenderer());
        tbItem = new JToolBar();
        jbtAdd = new JButton();
        jbtEdit = new JButton();
        jbtRemove = new JButton();
        jbtAll = new JButton();
        jbtWizard = new JButton();
        jSeparator7 = new JToolBar.Separator();
        jbtUp = new JButton();
        jbtDown = new JButton();
        jSeparator8 = new JToolBar.Separator();
        jbtWaveGen = new JButton();
        jbtPlayWav = new JButton();
        jbtTapeImage = new JButton();
        pWorkList = new JPanel();
        jspWorklistScroll = new JScrollPane();
        jtbWorklist = new JTable();
        tbWorklist = new JToolBar();
        jbtClearWork = new JButton();
        jbtStopWork = new JButton();
        jbtResumeWork = new JButton();
        jmbMainMenu = new JMenuBar();
        jmFile = new JMenu();
        jmiAdd = new JMenuItem();
        jmiEdit = new JMenuItem();
        jmiRemove = new JMenuItem();
        jSeparator15 = new JPopupMenu.Separator();
        jmiWizard = new JMenuItem();
        jmiBatchFle = new JMenuItem();
        jSeparator9 = new JPopupMenu.Separator();
        jmiLoadProject = new JMenuItem();
        jmiSaveProject = new JMenuItem();
        jSeparator3 = new JPopupMenu.Separator();
        jmiExit = new JMenuItem();
        jmEdit = new JMenu();
        jmiSelectAll = new JMenuItem();
        jmiSelectNone = new JMenuItem();
        jmiSelectInvert = new JMenuItem();
        jmiCopyToClipboard = new JMenuItem();
        jmiRandomizeProject = new JMenuItem();
        jmiToggleSideStart = new JMenuItem();
        jSeparator4 = new JPopupMenu.Separator();
        jmiMoveUp = new JMenuItem();
        jmiMoveDown = new JMenuItem();
        jmView = new JMenu();
        jmProjectFontSize = new JMenu();
        jrbiNormal = new JRadioButtonMenuItem();
        jrbiMedium = new JRadioButtonMenuItem();
        jrbiLarge = new JRadioButtonMenuItem();
        jrbiExtraLarge = new JRadioButtonMenuItem();
        jmWorkListFontSize = new JMenu();
        jrbiWorkFontNormal = new JRadioButtonMenuItem();
        jrbiWorkFontSmall = new JRadioButtonMenuItem();
        jmGenerator = new JMenu();
        jmiWave = new JMenuItem();
        jmiDirect = new JMenuItem();
        jmiTapeImage = new JMenuItem();
        jSeparator10 = new JPopupMenu.Separator();
        jmiPreviewMode = new JCheckBoxMenuItem();
        jSeparator16 = new JPopupMenu.Separator();
        jmiPostProcessingEnabled = new JCheckBoxMenuItem();
        jmiTapeImagePostProcessingEnabled = new JCheckBoxMenuItem();
        jmTools = new JMenu();
        jmiTapeImageExtractor = new JMenuItem();
        jSeparator17 = new JPopupMenu.Separator();
        jmiCreateTapeSides = new JMenuItem();
        jmiCreateDualTrack = new JMenuItem();
        jSeparator12 = new JPopupMenu.Separator();
        jmiPackBasicToBinary = new JMenuItem();
        jmiMerge = new JMenuItem();
        jSeparator13 = new JPopupMenu.Separator();
        jmiTurbo2000SFX = new JMenuItem();
        jSeparator18 = new JPopupMenu.Separator();
        jmiSignalTest = new JMenuItem();
        jSeparator14 = new JPopupMenu.Separator();
        jmiPluginManager = new JMenuItem();
        jSeparator2 = new JPopupMenu.Separator();
        jmiPreferences = new JMenuItem();
        jmHelp = new JMenu();
        jmiAbout = new JMenuItem();
        jmiDocumentation = new JMenuItem();

        // The Open, Show in folder and Copy as path entries act on the worklist row that is
        // selected, which need not be the row under the pointer when the popup opens.
        jmiWorkPopOpen.setText("Open");
        jmiWorkPopOpen.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onWorkPopOpen(evt);
            }
        });
        jmpWorklistActions.add(jmiWorkPopOpen);

        jmiWorkPopShowFolder.setText("Show in folder");
        jmiWorkPopShowFolder.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onWorkPopShowFolder(evt);
            }
        });
        jmpWorklistActions.add(jmiWorkPopShowFolder);

        jmiCopyFullPath.setMnemonic('p');
        jmiCopyFullPath.setText("Copy as path");
        jmiCopyFullPath.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onWorkCopyAsPath(evt);
            }
        });
        jmpWorklistActions.add(jmiCopyFullPath);
        jmpWorklistActions.add(jSeparator1);

        // No listener is attached, so choosing Cancel only closes the popup.
        jmiWorkPopCancel.setText("Cancel");
        jmpWorklistActions.add(jmiWorkPopCancel);

        // The window listener added below handles closing, so bounds are saved and work is stopped
        // before dispose.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(Zenvavel.getInstance().getVersionString());
        setIconImage(new ImageIcon(getClass().getResource("/zenvavel/resources/windowicon.png")).getImage());
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt){
                onWindowClosing(evt);
            }
        });
        // The 4-pixel vertical gap separates the split pane from whatever shares the content
        // pane's other regions.
        getContentPane().setLayout(new BorderLayout(0, 4));

        jspMain.setBorder(BorderFactory.createEmptyBorder(2, 2, 4, 2));
        jspMain.setDividerSize(8);
        jspMain.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // The split pane's own F6 binding (focus toggle) would swallow the F6 accelerator of "Generate AUDIO directly".
        jspMain.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), "none");
        // The project side gets three quarters of any extra height when the window grows; the
        // worklist gets the rest.
        jspMain.setResizeWeight(0.75);
        pProject.setLayout(new BorderLayout());

        // The project object itself is the table model. No row sorter is installed, so view rows
        // equal model rows, and the handlers pass table row numbers directly to the project.
        tblProject.setModel(Zenvavel.getInstance().getProject());
        // With auto-resize off, columns keep their individual widths and the scroll pane scrolls
        // horizontally. This is what lets persisted column widths take effect.
        tblProject.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tblProject.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt){
                onProjectTableClicked(evt);
            }
        });
        jspTableScroll.setViewportView(tblProject);

        pProject.add(jspTableScroll, BorderLayout.CENTER);

        jbtAdd.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_add.png")));
        jbtAdd.setText("Add");
        jbtAdd.setToolTipText("Add item to project");
        jbtAdd.setHorizontalTextPosition(SwingConstants.CENTER);
        jbtAdd.setVerticalTextPosition(SwingConstants.BOTTOM);
        // Entering the button fills its content area and leaving clears it again. The same pair of
        // handlers is attached to every project toolbar button.
        jbtAdd.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt){
                onButtonsMouseEntered(evt);
            }
            @Override
            public void mouseExited(MouseEvent evt){
                onButtonsMouseExited(evt);
            }
        });
        jbtAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jbtAddActionPerformed(evt);
            }
        });
        tbItem.add(jbtAdd);

        jbtEdit.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_edit.png")));
        jbtEdit.setText("Edit");
        jbtEdit.setToolTipText("Edit selected project item");
        jbtEdit.setHorizontalTextPosition(SwingConstants.CENTER);
        jbtEdit.setVerticalTextPosition(SwingConstants.BOTTOM);
        jbtEdit.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt){
                onButtonsMouseEntered(evt);
            }
            @Override
            public void mouseExited(MouseEvent evt){
                onButtonsMouseExited(evt);
            }
        });
        jbtEdit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jbtEditActionPerformed(evt);
            }
        });
        tbItem.add(jbtEdit);

        jbtRemove.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_delete.png")));
        jbtRemove.setText("Remove");
        jbtRemove.setToolTipText("Remove selected project items");
        jbtRemove.setHorizontalTextPosition(SwingConstants.CENTER);
        jbtRemove.setVerticalTextPosition(SwingConstants.BOTTOM);
        jbtRemove.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt){
                onButtonsMouseEntered(evt);
            }
            @Override
            public void mouseExited(MouseEvent evt){
                onButtonsMouseExited(evt);
            }
        });
        jbtRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jbtRemoveActionPerformed(evt);
            }
        });
        tbItem.add(jbtRemove);

        jbtAll.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_all.png")));
        jbtAll.setText("All");
        jbtAll.setToolTipText("Select all project items");
        jbtAll.setHorizontalTextPosition(SwingConstants.CENTER);
        jbtAll.setVerticalTextPosition(SwingConstants.BOTTOM);
        jbtAll.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt){
                onButtonsMouseEntered(evt);
            }
            @Override
            public void mouseExited(MouseEvent evt){
                onButtonsMouseExited(evt);
            }
        });
        jbtAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jbtAllActionPerformed(evt);
            }
        });
        tbItem.add(jbtAll);

        jbtWizard.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_wiz.png")));
        jbtWizard.setText("Wizard");
        jbtWizard.setToolTipText("Wizard for files");
        jbtWizard.setHorizontalTextPosition(SwingConstants.CENTER);
        jbtWizard.setVerticalTextPosition(SwingConstants.BOTTOM);
        jbtWizard.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt){
                onButtonsMouseEntered(evt);
            }
            @Override
            public void mouseExited(MouseEvent evt){
                onButtonsMouseExited(evt);
            }
        });
        jbtWizard.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jbtWizardActionPerformed(evt);
            }
        });
        tbItem.add(jbtWizard);
        tbItem.add(jSeparator7);

        jbtUp.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_up.png")));
        jbtUp.setText("Up");
        jbtUp.setToolTipText("Move project items up");
        jbtUp.setHorizontalTextPosition(SwingConstants.CENTER);
        jbtUp.setVerticalTextPosition(SwingConstants.BOTTOM);
        jbtUp.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt){
                onButtonsMouseEntered(evt);
            }
            @Override
            public void mouseExited(MouseEvent evt){
                onButtonsMouseExited(evt);
            }
        });
        jbtUp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onItemMoveUp(evt);
            }
        });
        tbItem.add(jbtUp);

        jbtDown.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_down.png")));
        jbtDown.setText("Down");
        jbtDown.setToolTipText("Move project items down");
        jbtDown.setHorizontalTextPosition(SwingConstants.CENTER);
        jbtDown.setVerticalTextPosition(SwingConstants.BOTTOM);
        jbtDown.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt){
                onButtonsMouseEntered(evt);
            }
            @Override
            public void mouseExited(MouseEvent evt){
                onButtonsMouseExited(evt);
            }
        });
        jbtDown.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onItemMoveDown(evt);
            }
        });
        tbItem.add(jbtDown);
        tbItem.add(jSeparator8);

        jbtWaveGen.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_wave.png")));
        // The mnemonics on the WAVE, Audio and Tape image buttons work while the window has focus,
        // separately from the F5, F6 and F7 menu accelerators.
        jbtWaveGen.setMnemonic('W');
        jbtWaveGen.setText("WAVE");
        jbtWaveGen.setToolTipText("Generate WAVE file");
        jbtWaveGen.setHorizontalTextPosition(SwingConstants.CENTER);
        jbtWaveGen.setVerticalTextPosition(SwingConstants.BOTTOM);
        jbtWaveGen.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt){
                onButtonsMouseEntered(evt);
            }
            @Override
            public void mouseExited(MouseEvent evt){
                onButtonsMouseExited(evt);
            }
        });
        jbtWaveGen.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jbtWaveGenActionPerformed(evt);
            }
        });
        tbItem.add(jbtWaveGen);

        jbtPlayWav.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_direct.png")));
        jbtPlayWav.setMnemonic('d');
        jbtPlayWav.setText("Audio");
        jbtPlayWav.setToolTipText("Generate AUDIO directly");
        jbtPlayWav.setHorizontalTextPosition(SwingConstants.CENTER);
        jbtPlayWav.setVerticalTextPosition(SwingConstants.BOTTOM);
        jbtPlayWav.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt){
                onButtonsMouseEntered(evt);
            }
            @Override
            public void mouseExited(MouseEvent evt){
                onButtonsMouseExited(evt);
            }
        });
        jbtPlayWav.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jbtPlayWavActionPerformed(evt);
            }
        });
        tbItem.add(jbtPlayWav);

        jbtTapeImage.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_instructions.png")));
        jbtTapeImage.setMnemonic('i');
        jbtTapeImage.setText("Tape image");
        jbtTapeImage.setToolTipText("Generate tape image");
        jbtTapeImage.setHorizontalTextPosition(SwingConstants.CENTER);
        jbtTapeImage.setVerticalTextPosition(SwingConstants.BOTTOM);
        jbtTapeImage.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt){
                onButtonsMouseEntered(evt);
            }
            @Override
            public void mouseExited(MouseEvent evt){
                onButtonsMouseExited(evt);
            }
        });
        jbtTapeImage.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jbtTapeImageActionPerformed(evt);
            }
        });
        tbItem.add(jbtTapeImage);

        pProject.add(tbItem, BorderLayout.NORTH);

        jspMain.setLeftComponent(pProject);

        pWorkList.setLayout(new BorderLayout());

        // The vertical scrollbar is always shown, so the table's width does not jump when rows are
        // added beyond the visible area.
        jspWorklistScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jspWorklistScroll.setPreferredSize(new Dimension(462, 200));

        // This synchronizer is the same object on which stopAll and clearCompleted are called, and
        // it also renders column 2 once initCustomComponents runs.
        jtbWorklist.setModel((GUIWorkSynchronizer) Zenvavel.getInstance().getSync());
        jtbWorklist.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // The popup opens on the platform's popup gesture. The mouse listener below handles only
        // double clicks.
        jtbWorklist.setComponentPopupMenu(jmpWorklistActions);
        jtbWorklist.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt){
                onWorklistClicked(evt);
            }
        });
        jspWorklistScroll.setViewportView(jtbWorklist);

        pWorkList.add(jspWorklistScroll, BorderLayout.CENTER);

        // The vertical toolbar sits on the west edge of the worklist panel.
        tbWorklist.setOrientation(SwingConstants.VERTICAL);

        jbtClearWork.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/edit-trash.png")));
        jbtClearWork.setToolTipText("Remove completed");
        // The worklist buttons take no focus, so clicking them leaves keyboard focus and selection
        // in the tables.
        jbtClearWork.setFocusable(false);
        jbtClearWork.setHorizontalTextPosition(SwingConstants.CENTER);
        jbtClearWork.setVerticalTextPosition(SwingConstants.BOTTOM);
        jbtClearWork.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onClearWork(evt);
            }
        });
        tbWorklist.add(jbtClearWork);

        jbtStopWork.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/media-playback-stop.png")));
        jbtStopWork.setToolTipText("Stop");
        // Stop and Resume start disabled and get no listener here. Other code reaches them through
        // getStopWorkButton and getResumeWorkButton.
        jbtStopWork.setEnabled(false);
        jbtStopWork.setFocusable(false);
        jbtStopWork.setHorizontalTextPosition(SwingConstants.CENTER);
        jbtStopWork.setVerticalTextPosition(SwingConstants.BOTTOM);
        tbWorklist.add(jbtStopWork);

        jbtResumeWork.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/progress-resume.png")));
        jbtResumeWork.setToolTipText("Resume");
        jbtResumeWork.setEnabled(false);
        jbtResumeWork.setFocusable(false);
        jbtResumeWork.setHorizontalTextPosition(SwingConstants.CENTER);
        jbtResumeWork.setVerticalTextPosition(SwingConstants.BOTTOM);
        tbWorklist.add(jbtResumeWork);

        pWorkList.add(tbWorklist, BorderLayout.WEST);
        jspMain.setRightComponent(pWorkList);

        getContentPane().add(jspMain, BorderLayout.CENTER);

        jmbMainMenu.setBorder(null);

        jmFile.setMnemonic('F');
        jmFile.setText("File");
        jmFile.setHorizontalTextPosition(SwingConstants.LEADING);

        // Alt+A, Alt+E and Alt+R mirror the Add, Edit and Remove toolbar buttons.
        jmiAdd.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.ALT_DOWN_MASK));
        jmiAdd.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/document-new.png")));
        jmiAdd.setMnemonic('A');
        jmiAdd.setText("Add item...");
        jmiAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jmiAddActionPerformed(evt);
            }
        });
        jmFile.add(jmiAdd);

        jmiEdit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK));
        jmiEdit.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/document-open.png")));
        jmiEdit.setMnemonic('E');
        jmiEdit.setText("Edit item...");
        jmiEdit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jmiEditActionPerformed(evt);
            }
        });
        jmFile.add(jmiEdit);

        jmiRemove.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_DOWN_MASK));
        jmiRemove.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/edit-delete.png")));
        jmiRemove.setMnemonic('R');
        jmiRemove.setText("Remove selected items");
        jmiRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jmiRemoveActionPerformed(evt);
            }
        });
        jmFile.add(jmiRemove);
        jmFile.add(jSeparator15);

        // The function keys in use are F1 for documentation, F3 for the wizard, and F5, F6 and F7
        // for the generate commands.
        jmiWizard.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        jmiWizard.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_wiz_small.png")));
        jmiWizard.setMnemonic('W');
        jmiWizard.setText("Wizard for files...");
        jmiWizard.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onWizardMenuItem(evt);
            }
        });
        jmFile.add(jmiWizard);

        // Batch, load, save, copy, extractor, embed, merge and preferences all use Ctrl+Shift plus
        // a letter, so a new entry needs a letter not already taken.
        jmiBatchFle.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        jmiBatchFle.setMnemonic('b');
        jmiBatchFle.setText("Process batch file...");
        jmiBatchFle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onProcessBatchFile(evt);
            }
        });
        jmFile.add(jmiBatchFle);
        jmFile.add(jSeparator9);

        jmiLoadProject.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        jmiLoadProject.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/document-open.png")));
        jmiLoadProject.setMnemonic('L');
        jmiLoadProject.setText("Load project...");
        jmiLoadProject.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onLoadProject(evt);
            }
        });
        jmFile.add(jmiLoadProject);

        jmiSaveProject.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        jmiSaveProject.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/document-save.png")));
        jmiSaveProject.setMnemonic('S');
        jmiSaveProject.setText("Save project...");
        jmiSaveProject.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onSaveProject(evt);
            }
        });
        jmFile.add(jmiSaveProject);
        jmFile.add(jSeparator3);

        jmiExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_DOWN_MASK));
        jmiExit.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/system-log-out.png")));
        jmiExit.setMnemonic('X');
        jmiExit.setText("Exit");
        jmiExit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onExit(evt);
            }
        });
        jmFile.add(jmiExit);

        jmbMainMenu.add(jmFile);

        jmEdit.setMnemonic('E');
        jmEdit.setText("Edit");

        jmiSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));
        jmiSelectAll.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_all_small.png")));
        jmiSelectAll.setMnemonic('i');
        jmiSelectAll.setText("Select all items");
        jmiSelectAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jmiSelectAllActionPerformed(evt);
            }
        });
        jmEdit.add(jmiSelectAll);

        jmiSelectNone.setMnemonic('n');
        jmiSelectNone.setText("Select none");
        jmiSelectNone.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onSelectNone(evt);
            }
        });
        jmEdit.add(jmiSelectNone);

        jmiSelectInvert.setMnemonic('I');
        jmiSelectInvert.setText("Invert selection");
        jmiSelectInvert.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onSelectionInvert(evt);
            }
        });
        jmEdit.add(jmiSelectInvert);

        jmiCopyToClipboard.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        jmiCopyToClipboard.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/edit-copy.png")));
        jmiCopyToClipboard.setMnemonic('C');
        jmiCopyToClipboard.setText("Copy project to the clipboard");
        jmiCopyToClipboard.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jmiCopyToClipboardActionPerformed(evt);
            }
        });
        jmEdit.add(jmiCopyToClipboard);

        jmiRandomizeProject.setText("Randomize project");
        jmiRandomizeProject.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onRandomizeProject(evt);
            }
        });
        jmEdit.add(jmiRandomizeProject);

        jmiToggleSideStart.setMnemonic('g');
        jmiToggleSideStart.setText("Toggle tape side start");
        jmiToggleSideStart.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onToggleSideStart(evt);
            }
        });
        jmEdit.add(jmiToggleSideStart);
        jmEdit.add(jSeparator4);

        jmiMoveUp.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_up_small.png")));
        jmiMoveUp.setMnemonic('u');
        jmiMoveUp.setText("Move project items up");
        jmiMoveUp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onItemMoveUp(evt);
            }
        });
        jmEdit.add(jmiMoveUp);

        jmiMoveDown.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_down_small.png")));
        jmiMoveDown.setMnemonic('w');
        jmiMoveDown.setText("Move project items down");
        jmiMoveDown.setToolTipText("");
        jmiMoveDown.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onItemMoveDown(evt);
            }
        });
        jmEdit.add(jmiMoveDown);

        jmbMainMenu.add(jmEdit);

        jmView.setMnemonic('V');
        jmView.setText("View");

        jmProjectFontSize.setMnemonic('f');
        jmProjectFontSize.setText("Project font size");

        // Ctrl+0 through Ctrl+3 select the four project font sizes.
        jrbiNormal.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.CTRL_DOWN_MASK));
        bgProjectFont.add(jrbiNormal);
        jrbiNormal.setMnemonic('N');
        // setSelected runs before the item listener is added, so no event fires while projectFonts
        // is still null. The worklist Normal item below follows the same order.
        jrbiNormal.setSelected(true);
        jrbiNormal.setText("Normal");
        jrbiNormal.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt){
                onZoomChanged(evt);
            }
        });
        jmProjectFontSize.add(jrbiNormal);

        jrbiMedium.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK));
        bgProjectFont.add(jrbiMedium);
        jrbiMedium.setMnemonic('M');
        jrbiMedium.setText("Medium");
        jrbiMedium.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt){
                onZoomChanged(evt);
            }
        });
        jmProjectFontSize.add(jrbiMedium);

        jrbiLarge.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_DOWN_MASK));
        bgProjectFont.add(jrbiLarge);
        jrbiLarge.setMnemonic('L');
        jrbiLarge.setText("Large");
        jrbiLarge.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt){
                onZoomChanged(evt);
            }
        });
        jmProjectFontSize.add(jrbiLarge);

        jrbiExtraLarge.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_DOWN_MASK));
        bgProjectFont.add(jrbiExtraLarge);
        jrbiExtraLarge.setMnemonic('E');
        jrbiExtraLarge.setText("Extra large");
        jrbiExtraLarge.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt){
                onZoomChanged(evt);
            }
        });
        jmProjectFontSize.add(jrbiExtraLarge);

        jmView.add(jmProjectFontSize);

        jmWorkListFontSize.setMnemonic('W');
        jmWorkListFontSize.setText("Worklist font size");

        // The worklist font choices have no accelerators; they are reachable only from the menu.
        bgWorklistFont.add(jrbiWorkFontNormal);
        jrbiWorkFontNormal.setMnemonic('N');
        jrbiWorkFontNormal.setSelected(true);
        jrbiWorkFontNormal.setText("Normal");
        jrbiWorkFontNormal.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt){
                onWorkFontChange(evt);
            }
        });
        jmWorkListFontSize.add(jrbiWorkFontNormal);

        bgWorklistFont.add(jrbiWorkFontSmall);
        jrbiWorkFontSmall.setMnemonic('S');
        jrbiWorkFontSmall.setText("Small");
        jrbiWorkFontSmall.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt){
                onWorkFontChange(evt);
            }
        });
        jmWorkListFontSize.add(jrbiWorkFontSmall);

        jmView.add(jmWorkListFontSize);

        jmbMainMenu.add(jmView);

        jmGenerator.setMnemonic('G');
        jmGenerator.setText("Generator");
        jmGenerator.setHorizontalTextPosition(SwingConstants.LEADING);

        jmiWave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        jmiWave.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/media-playback-start.png")));
        jmiWave.setMnemonic('W');
        jmiWave.setText("Generate WAVE file");
        jmiWave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jmiWaveActionPerformed(evt);
            }
        });
        jmGenerator.add(jmiWave);

        jmiDirect.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
        jmiDirect.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/audio-card.png")));
        jmiDirect.setMnemonic('D');
        jmiDirect.setText("Generate AUDIO directly");
        jmiDirect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jmiDirectActionPerformed(evt);
            }
        });
        jmGenerator.add(jmiDirect);

        jmiTapeImage.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
        jmiTapeImage.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/action_instructions_small.png")));
        jmiTapeImage.setMnemonic('t');
        jmiTapeImage.setText("Generate tape image");
        jmiTapeImage.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jmiTapeImageActionPerformed(evt);
            }
        });
        jmGenerator.add(jmiTapeImage);
        jmGenerator.add(jSeparator10);

        // Preview mode has no listener. Its state is read by each generate method when the worker
        // thread calls the output, and it is not persisted.
        jmiPreviewMode.setMnemonic('v');
        jmiPreviewMode.setText("Preview mode");
        jmiPreviewMode.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/document-print-preview.png")));
        jmGenerator.add(jmiPreviewMode);
        jmGenerator.add(jSeparator16);

        // This flag is read only by generateWave; the tape-image flag below is read only by
        // generateTapeImage. Both are saved and restored in PersistentData.
        jmiPostProcessingEnabled.setMnemonic('p');
        jmiPostProcessingEnabled.setText("WAVE postprocessing");
        jmGenerator.add(jmiPostProcessingEnabled);

        jmiTapeImagePostProcessingEnabled.setMnemonic('s');
        jmiTapeImagePostProcessingEnabled.setText("Tape image postprocessing");
        jmGenerator.add(jmiTapeImagePostProcessingEnabled);

        jmbMainMenu.add(jmGenerator);

        jmTools.setMnemonic('o');
        jmTools.setText("Tools");
        jmTools.setHorizontalTextPosition(SwingConstants.LEADING);

        jmiTapeImageExtractor.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        jmiTapeImageExtractor.setMnemonic('T');
        jmiTapeImageExtractor.setText("Tape image extractor...");
        jmiTapeImageExtractor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onTapeImageExtractor(evt);
            }
        });
        jmTools.add(jmiTapeImageExtractor);
        jmTools.add(jSeparator17);

        jmiCreateTapeSides.setText("Create tape sides...");
        jmiCreateTapeSides.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onCreateTapeSides(evt);
            }
        });
        jmTools.add(jmiCreateTapeSides);

        jmiCreateDualTrack.setText("Create dual track...");
        jmiCreateDualTrack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onCreateDualTrack(evt);
            }
        });
        jmTools.add(jmiCreateDualTrack);
        jmTools.add(jSeparator12);

        jmiPackBasicToBinary.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        jmiPackBasicToBinary.setMnemonic('B');
        jmiPackBasicToBinary.setText("Embed BASIC in binary file...");
        jmiPackBasicToBinary.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onEmbedBasicToBinary(evt);
            }
        });
        jmTools.add(jmiPackBasicToBinary);

        jmiMerge.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        jmiMerge.setMnemonic('M');
        jmiMerge.setText("Create monolithic binary file...");
        jmiMerge.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jmiMergeActionPerformed(evt);
            }
        });
        jmTools.add(jmiMerge);
        jmTools.add(jSeparator13);

        // Disabled while nothing is selected. When chosen, the dialog receives copies of the
        // selected items.
        jmiTurbo2000SFX.setText("Create Tape Self-Extractors...");
        jmiTurbo2000SFX.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onCreateTurbo2000SFX(evt);
            }
        });
        jmTools.add(jmiTurbo2000SFX);
        jmTools.add(jSeparator18);

        jmiSignalTest.setMnemonic('o');
        jmiSignalTest.setText("Pilot tone test...");
        jmiSignalTest.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onSignalTest(evt);
            }
        });
        jmTools.add(jmiSignalTest);
        jmTools.add(jSeparator14);

        jmiPluginManager.setText("Manage plugins...");
        jmiPluginManager.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onManagePlugins(evt);
            }
        });
        jmTools.add(jmiPluginManager);
        jmTools.add(jSeparator2);

        jmiPreferences.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        jmiPreferences.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/preferences-system.png")));
        jmiPreferences.setMnemonic('p');
        jmiPreferences.setText("Preferences...");
        jmiPreferences.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                jmiPreferencesActionPerformed(evt);
            }
        });
        jmTools.add(jmiPreferences);

        jmbMainMenu.add(jmTools);

        jmHelp.setMnemonic('H');
        jmHelp.setText("Help");

        jmiAbout.setIcon(new ImageIcon(getClass().getResource("/zenvavel/resources/help-browser.png")));
        jmiAbout.setMnemonic('A');
        jmiAbout.setText("About...");
        jmiAbout.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onAbout(evt);
            }
        });
        jmHelp.add(jmiAbout);

        jmiDocumentation.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        jmiDocumentation.setMnemonic('D');
        jmiDocumentation.setText("Documentation");
        jmiDocumentation.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt){
                onShowDocumentation(evt);
            }
        });
        jmHelp.add(jmiDocumentation);

        jmbMainMenu.add(jmHelp);

        setJMenuBar(jmbMainMenu);

        // Sizes the frame to its preferred layout. setPersistenceDefaults packs again and centers
        // when no saved bounds exist.
        pack();
    }

    /**
     * The cast assumes the event came from a JButton, which holds because this handler is attached
     * only to toolbar buttons.
     */
    private void onButtonsMouseEntered(MouseEvent evt){
        JButton b = (JButton) evt.getSource();
        b.setContentAreaFilled(true);
    }

    private void onButtonsMouseExited(MouseEvent evt){
        JButton b = (JButton) evt.getSource();
        b.setContentAreaFilled(false);
    }

    private void onEmbedBasicToBinary(ActionEvent evt){
        Zenvavel.getInstance().getDlm().setEmbedBasicTransientDialogVisible();
    }

    private void onTapeImageExtractor(ActionEvent evt){
        Zenvavel.getInstance().getDlm().setExtractorTransientDialogVisible();
    }

    /**
     * A change in the radio group delivers events both for the item losing selection and for the
     * one gaining it. Only SELECTED passes, so the font work runs once per change.
     */
    private void onZoomChanged(ItemEvent evt){
        if (evt.getStateChange()!=ItemEvent.SELECTED){
            return;
        }
        
        // The default is PROJECT_FONT_NORMAL, which is what jrbiNormal maps to.
        int magnification = PROJECT_FONT_NORMAL;
        if (evt.getSource()==jrbiMedium){
            magnification = PROJECT_FONT_MEDIUM;
        }
        else if(evt.getSource()==jrbiLarge){
            magnification = PROJECT_FONT_LARGE;
        }
        else if(evt.getSource()==jrbiExtraLarge){
            magnification = PROJECT_FONT_EXTRA_LARGE;
        }
        
        // The metrics come from the table's graphics after the new font is set. Rows become one
        // pixel taller than the font's line height and the header two pixels taller: a line height
        // of 17 gives rows of 18 and a header of 19.
        tblProject.setFont(projectFonts[magnification]);
        FontMetrics fm = tblProject.getGraphics().getFontMetrics();
        tblProject.setRowHeight(fm.getHeight()+1);
        
        // Only the header's height is replaced; its preferred width is kept.
        JTableHeader th = tblProject.getTableHeader();
        th.setFont(projectFonts[magnification]);
        FontMetrics fmh = th.getGraphics().getFontMetrics();
        Dimension d = th.getPreferredSize();
        d.setSize(d.width, fmh.getHeight()+2);
        th.setPreferredSize(d);
    }
    

    /**
     * The true argument is passed through to the dialog manager unchanged.
     */
    private void onProcessBatchFile(ActionEvent evt){
        Zenvavel.getInstance().getDlm().setBatchTransientDialogVisible(true);
    }

    /**
     * Passing the Alt state lets the project choose between its two CSV layouts.
     */
    private void jmiCopyToClipboardActionPerformed(ActionEvent evt){
        // The Alt modifier selects the files-only CSV variant.
        boolean inFilesOnly = (evt.getModifiers() & ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK;
        Zenvavel.getInstance().getProject().copyToClipBoardAsCsv(inFilesOnly);
    }

    /**
     * The PDF path is built from the application's directory prefix. Any exception is logged at
     * INFO and shown in an error dialog. That includes the one Desktop throws when desktop actions
     * are unsupported, or an open failure.
     */
    private void onShowDocumentation(ActionEvent evt){
        try{
            Desktop desktop = Desktop.getDesktop();
            desktop.open(new File(Zenvavel.getInstance().getDirPrefix() + "doc" + Zenvavel.SP + "zenvavel_doc.pdf"));
        }
        catch (Exception e){
            Zenvavel.getLog().log(Level.INFO, e.getMessage(), e);
            JOptionPane.showMessageDialog(this, ZenvavelUtils.getExceptionMessage(e), "Unable to display documentation", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The dialog manager alone creates and shows the pilot tone dialog.
     */
    private void onSignalTest(ActionEvent evt){
        Zenvavel.getInstance().getDlm().setSignalTestDialogTransientDialogVisible();
    }

    /**
     * The table itself is passed so the dialog can read its selection.
     */
    private void onCreateTapeSides(ActionEvent evt){
        Zenvavel.getInstance().getDlm().setTapeSideDialogTransientDialogVisible(tblProject);
    }
    
    /**
     * Clearing fires valueChanged, which disables every selection-dependent control.
     */
    private void onSelectNone(ActionEvent evt){
        tblProject.getSelectionModel().clearSelection();
    }

    /**
     * Each selected row goes to flipForceNewSide together with its index, in ascending order. With
     * no selection the loop does nothing.
     */
    private void onToggleSideStart(ActionEvent evt){
        int[] selectedIndices = tblProject.getSelectedRows();
        for (int index=0; index<selectedIndices.length; index++){
            ProjectItem item = Zenvavel.getInstance().getProject().getItem(selectedIndices[index]);
            Zenvavel.getInstance().getProject().flipForceNewSide(item, selectedIndices[index]);
        }
    }

    /**
     * The synchronizer decides which worklist rows count as completed.
     */
    private void onClearWork(ActionEvent evt){
        ((GUIWorkSynchronizer) Zenvavel.getInstance().getSync()).clearCompleted();
    }

    /**
     * Same pattern as onZoomChanged, with two fonts instead of four. Only the SELECTED event
     * applies a font, and row and header heights are recomputed from it.
     */
    private void onWorkFontChange(ItemEvent evt){
        if (evt.getStateChange()!=ItemEvent.SELECTED){
            return;
        }
        
        int font = WORKLIST_FONT_NORMAL;
        if (evt.getSource() == jrbiWorkFontSmall) {
            font = WORKLIST_FONT_SMALL;
        }
        
        jtbWorklist.setFont(worklistFonts[font]);
        FontMetrics fmt = jtbWorklist.getGraphics().getFontMetrics();
        jtbWorklist.setRowHeight(fmt.getHeight()+1);
        
        JTableHeader th = jtbWorklist.getTableHeader();
        th.setFont(worklistFonts[font]);
        FontMetrics fmh = th.getGraphics().getFontMetrics();
        Dimension d = th.getPreferredSize();
        d.setSize(d.width, fmh.getHeight()+2);
        th.setPreferredSize(d);
    }
    
    /**
     * A left double click opens the output file. The popup covers the other actions, and a row of
     * -1 from a click below the rows is rejected in doWorklistOpen.
     */
    private void onWorklistClicked(MouseEvent evt){
        int clickCount = evt.getClickCount();
        int button = evt.getButton();
        int row = jtbWorklist.rowAtPoint(evt.getPoint());
        if (button==MouseEvent.BUTTON1 && clickCount == 2){
            doWorklistOpen(row, false);
        }
    }

    /**
     * Looks up the output file for a worklist row. A negative index, or a null or empty path,
     * returns silently. With inFolder false the file opens in its associated application. With
     * true it is shown in the file browser, or its parent folder is opened if that action is
     * unsupported. Failures are logged at SEVERE with no dialog.
     */
    private void doWorklistOpen(int index, boolean inFolder){
        if (index<0) return;
        
        GUIWorkSynchronizer sync = (GUIWorkSynchronizer) Zenvavel.getInstance().getSync();
        String outFile = sync.getOutputFileAt(index);
        if (outFile==null || outFile.isEmpty()) return;
        
        try{
            Desktop desktop = Desktop.getDesktop();
            if (!inFolder){
                desktop.open(new File(outFile));
            }
            else{
                // browseFileDirectory needs platform support, so the check picks between revealing
                // the file and opening its parent directory.
                if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
                    desktop.browseFileDirectory(new File(outFile));
                }
                else{
                    desktop.open(new File(outFile).getParentFile());
                }
            }
        }
        catch (Exception e){
            Zenvavel.getLog().log(Level.SEVERE, e.getMessage(), e);
        }
    }
    
    /**
     * Acts on the selected worklist row. Without a selection the popup entry does nothing.
     */
    private void onWorkPopOpen(ActionEvent evt){
        int index = jtbWorklist.getSelectedRow();
        if (index < 0) return;
        doWorklistOpen(index, false);
    }

    /**
     * Same as onWorkPopOpen, but reveals the file's folder instead of opening the file.
     */
    private void onWorkPopShowFolder(ActionEvent evt){
        int index = jtbWorklist.getSelectedRow();
        if (index < 0) return;
        doWorklistOpen(index, true);
    }
    
    
    /**
     * The table is passed so the dialog can use the current project selection.
     */
    private void onCreateDualTrack(ActionEvent evt){
        Zenvavel.getInstance().getDlm().setDualTrackTransientDialogVisible(tblProject);
    }

    /**
     * The dialog manager alone creates and shows the plugin manager.
     */
    private void onManagePlugins(ActionEvent evt){
        Zenvavel.getInstance().getDlm().setPluginManagerDialogVisible();
    }

    /**
     * Copies the selected row's output path. A path with a space is wrapped in double quotes, so
     * out dir/a.wav is copied as "out dir/a.wav" while a path without spaces is copied as is.
     */
    private void onWorkCopyAsPath(ActionEvent evt){
        int index = jtbWorklist.getSelectedRow();
        if (index < 0) return;
        
        GUIWorkSynchronizer sync = (GUIWorkSynchronizer) Zenvavel.getInstance().getSync();
        String outFile = sync.getOutputFileAt(index);
        if (outFile==null || outFile.isEmpty()) return;
        
        if (outFile.contains(" ")){
            outFile = "\"" + outFile + "\"";
        }
        
        //Copies the string to the clipboard through a temporary text field
        JTextField tf = new JTextField();
        tf.setText(outFile);
        tf.selectAll();
        // The text component's copy puts the selected text on the system clipboard, so no
        // clipboard object is handled here.
        tf.copy();
    }

    
    /**
     * Example with four rows and rows 1 and 3 selected: the flags become true, false, true, false,
     * so rows 0 and 2 end up selected and rows 1 and 3 are cleared. With an empty table nothing
     * changes.
     */
    private void onSelectionInvert(ActionEvent evt){
        //Collecting currently selected table rows
        int[] selectedIndexes = tblProject.getSelectionModel().getSelectedIndices();
        
        //Creating arrays of booleans mapped to table rows
        int totalItems = tblProject.getModel().getRowCount();
        // Starting every flag as true means any row not listed as selected gets selected.
        boolean[] selections = new boolean[totalItems];
        for (int i=0; i<selections.length; i++){
            selections[i] = true;
        }
        
        for (int oneIndex:selectedIndexes){
            selections[oneIndex] = false;
        }
        
        //Selecting/deselecting rows according to the flags
        for (int row=0; row<selections.length; row++){
            if (selections[row]==true){
                tblProject.getSelectionModel().addSelectionInterval(row, row);
            }
            else{
                tblProject.getSelectionModel().removeSelectionInterval(row, row);
            }
        }
    }

    
    /**
     * Copies of the selected items are passed, so edits made in the dialog do not change the
     * project rows.
     */
    private void onCreateTurbo2000SFX(ActionEvent evt) {
        int[] selectedRows = tblProject.getSelectedRows();
        Zenvavel.getInstance().getDlm().setTurbo2000SFXDialogVisible(getSelectedProjectItems(selectedRows));
    }

    /**
     * The project model decides the new order; the table follows it because the project is the
     * table's model.
     */
    private void onRandomizeProject(ActionEvent evt) {
        Zenvavel.getInstance().getProject().randomizeProject();
    }
        
    /**
     * Shared by the Edit button, the Edit menu item and double clicks. The range check rejects -1
     * and any index past the last row. If prepareEdit fails, an error names the item's plugin
     * class. A null result leaves the row unchanged; otherwise replaceItem puts the edited item at
     * the same index.
     */
    private void editProjectRow(int index){
        if (index<0 || index>=tblProject.getRowCount()){
            return;
        }

        ProjectItem item = Zenvavel.getInstance().getProject().getItem(index);
        if (!Zenvavel.getInstance().getDlm().dlgRecord.prepareEdit(item)) {
            JOptionPane.showMessageDialog(this, "Unable to edit project item. Plugin " + item.getPluginClass() + " is not loaded.", "Unable to edit project item", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Zenvavel.getInstance().getDlm().dlgRecord.setVisible(true);
        ProjectItem editedItem = Zenvavel.getInstance().getDlm().dlgRecord.getLastItem();
        if (editedItem != null) {
            Zenvavel.getInstance().getProject().replaceItem(index, editedItem);
        }
    }

    /**
     *  Program entry point
     */
    public static void main(String args[]){
        // The frame is created on the event dispatch thread, as Swing components must be.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run(){
                new ZenvavelFrame().setVisible(true);
            }
        });
    }

    /**
     * Runs on the worker thread and reads both checkboxes at that moment, so toggling them after
     * the click but before this point still counts. The null argument means no external sync
     * object.
     */
    private void generateWave(Iterator<ProjectItem> rows){
        WaveOutput.getInstance().processProjectItems(rows, cwComponents, status,
            jmiPostProcessingEnabled.isSelected(),
            jmiPreviewMode.isSelected(),
            null);  // no external sync object
    }

    /**
     * The repeat flag takes the argument position that the post-processing flag has in
     * generateWave.
     */
    private void generateAudio(Iterator<ProjectItem> rows, boolean repeat){
        AudioOutput.getInstance().processProjectItems(rows, daComponents, status,
            repeat,
            jmiPreviewMode.isSelected(),
            null);  // no external sync object
    }

    /**
     * Uses the tape-image post-processing flag and preview mode, plus an extra false argument that
     * the other two outputs do not take.
     */
    private void generateTapeImage(Iterator<ProjectItem> rows){
        TapeImageOutput.getInstance().processProjectItems(rows, tiComponents, status,
            jmiTapeImagePostProcessingEnabled.isSelected(),
            jmiPreviewMode.isSelected(),
            null  // no external sync object
            ,false
          );
    }
    
    /**
     * Returns the DummyStatusDisplay created in the constructor, typed as StatusDisplay. The same
     * object is passed to every output.
     */
    public StatusDisplay getStatusObject(){
        return status;
    }
    
    /**
     * The chooser and the popup are not in the frame's component tree, because the chooser is
     * created lazily and the popup is attached only while shown. A look-and-feel change must
     * update them here, and the chooser may still be null.
     */
    void updateFileDialogUI(){
        if (fcProject != null) {
            SwingUtilities.updateComponentTreeUI(fcProject);
        }
        SwingUtilities.updateComponentTreeUI(jmpWorklistActions);
    }
    
    /**
     * Package-private access to the worklist buttons that this class leaves disabled and unwired.
     */
    JButton getResumeWorkButton(){
        return jbtResumeWork;
    }
    
    JButton getStopWorkButton(){
        return jbtStopWork;
    }

    /**
     * Serializable snapshot of window and menu state. It has no explicit serialVersionUID, so Java
     * derives one from the class structure. Adding, removing or renaming fields changes that id,
     * and snapshots saved in the old shape then fail to deserialize.
     */
    private static class PersistentData implements Serializable{
        Rectangle frameBounds;
        int frameExtendedState;
        String fcProjectPath;
        int[] columnSizes;
        int dividerLocation;
        boolean postProcessingEnabled;
        boolean tapeImagePostProcessingEnabled;
        boolean fineTuningOfPulsesEnabled;
        int magnification;
        String fcBatchFilePath;
        int[] workColumnSizes;
        int workFontSize;
    }
    
    /**
     * When the chooser was opened this session, its current folder replaces the restored
     * projectDirectory. Otherwise the restored value is saved back unchanged. Column widths are
     * captured in view order for both tables.
     */
    @Override
    public Object getPersistenceData(){
        PersistentData pd = new PersistentData();
        pd.frameBounds = getBounds();
        pd.frameExtendedState = getExtendedState();
        pd.fcProjectPath = projectDirectory;
        if (fcProject!=null){
            pd.fcProjectPath = fcProject.getCurrentDirectory().getAbsolutePath();
        }
        // Each column is fetched by the identifier matching its header name, then its current
        // width is recorded.
        int projectColumnCount = tblProject.getColumnCount();
        int[] projectColumnSizes = new int[projectColumnCount];
        for (int column = 0; column < projectColumnCount; column++) {
            projectColumnSizes[column] = tblProject.getColumn(tblProject.getColumnName(column)).getWidth();
        }
        pd.columnSizes = projectColumnSizes;

        int worklistColumnCount = jtbWorklist.getColumnCount();
        int[] worklistColumnSizes = new int[worklistColumnCount];
        for (int column = 0; column < worklistColumnCount; column++) {
            worklistColumnSizes[column] = jtbWorklist.getColumn(jtbWorklist.getColumnName(column)).getWidth();
        }
        pd.workColumnSizes = worklistColumnSizes;
        
        // The divider location is saved in pixels and restored as an absolute position.
        pd.dividerLocation = jspMain.getDividerLocation();
        pd.postProcessingEnabled = jmiPostProcessingEnabled.isSelected();
        pd.tapeImagePostProcessingEnabled = jmiTapeImagePostProcessingEnabled.isSelected();
        pd.magnification = getMagnification();
        pd.workFontSize = getWorkFontSize();
        return pd;
    }

    /**
     * Bounds are set before the extended state, so a maximized state wins over the stored
     * rectangle. Both sets of column widths are applied, then the divider and flags, and finally
     * the font choices.
     */
    @Override
    public void setPersistenceData(Object data) throws Exception{
        PersistentData pd = (PersistentData) data;
        setBounds(pd.frameBounds);
        setExtendedState(pd.frameExtendedState);
        projectDirectory = pd.fcProjectPath;
        if (fcProject!=null){
            // This only happens when the chooser already exists; otherwise getProjectFc applies
            // projectDirectory when it creates the chooser.
            fcProject.setCurrentDirectory(new File(projectDirectory));
        }
        int[] projectColumnSizes = pd.columnSizes;
        for (int column = 0; column < projectColumnSizes.length; column++) {
            // Width and preferred width are both set because, with auto-resize off, the table lays
            // columns out from preferred widths.
            tblProject.getColumn(tblProject.getColumnName(column)).setWidth(projectColumnSizes[column]);
            tblProject.getColumn(tblProject.getColumnName(column)).setPreferredWidth(projectColumnSizes[column]);
        }
        int[] worklistColumnSizes = pd.workColumnSizes;
        for (int column = 0; column < worklistColumnSizes.length; column++) {
            jtbWorklist.getColumn(jtbWorklist.getColumnName(column)).setWidth(worklistColumnSizes[column]);
            jtbWorklist.getColumn(jtbWorklist.getColumnName(column)).setPreferredWidth(worklistColumnSizes[column]);
        }
        jspMain.setDividerLocation(pd.dividerLocation);
        jmiPostProcessingEnabled.setSelected(pd.postProcessingEnabled);
        jmiTapeImagePostProcessingEnabled.setSelected(pd.tapeImagePostProcessingEnabled);
        // Selecting a different radio item fires the item listener, which applies the font. If the
        // saved choice equals the current one, no event fires and the current font stays.
        setMagnification(pd.magnification);
        setWorkFontSize(pd.workFontSize);
    }

    /**
     * The class name is the key under which this frame's snapshot is stored.
     */
    @Override
    public String getPersistenceId(){
        return getClass().getName();
    }

    /**
     * Used when no saved snapshot exists: it packs the frame to its natural size and centers it.
     */
    @Override
    public void setPersistenceDefaults(){
        pack();
        DialogManager.centerContainer(this);
    }
    
    /**
     * Iterator over the copied items, as handed to the generation threads.
     */
    Iterator<ProjectItem> getSelectedProjectItemsIterator(int[] rows){
        return getSelectedProjectItems(rows).iterator();
    }
    
    // Creates a list of copied ProjectItems so the original project items are not affected by modifications (if any)
    // made in the list.
    public List<ProjectItem> getSelectedProjectItems(int[] rows){
        // Rows are read in the order given, and each item goes through ProjectItem.getCopy before
        // being added.
        ArrayList<ProjectItem> itemList = new ArrayList<>(rows.length);
        for (int row = 0; row < rows.length; row++) {
            ProjectItem clonedItem = ProjectItem.getCopy(Zenvavel.getInstance().getProject().getItem(rows[row]));
            itemList.add(clonedItem);
        }
        return itemList;
    }
    
    /**
     * This method is for custom UI initialization that is not done using a form editor.
     */
    public void initCustomComponents(){
        // Setup drag'n'drop of files
        pProject.setTransferHandler(transferHandler);

        // Column 2 of the worklist is rendered by the synchronizer, so the worklist model must
        // have at least three columns.
        jtbWorklist.getColumnModel().getColumn(2).setCellRenderer((GUIWorkSynchronizer) Zenvavel.getInstance().getSync());
        
        // Both tables ask for a 480 by 100 viewport. The split pane and resize weight then share
        // out the actual height.
        tblProject.setPreferredScrollableViewportSize(new Dimension(480, 100));
        jtbWorklist.setPreferredScrollableViewportSize(new Dimension(480, 100));
        tbItem.setFloatable(false);
        tbWorklist.setFloatable(false);
        
        // The frame listens to the project table's selection; valueChanged turns the dependent
        // controls on and off.
        tblProject.getSelectionModel().addListSelectionListener(this);
        
        // The font arrays are derived from the tables' fonts at this point, so a later
        // look-and-feel font change does not alter them.
        initProjectFonts();
        initWorklistFonts();
        
        // Everything starts disabled because nothing is selected yet; valueChanged enables the
        // controls on the first selection.
        setSelectionDependentComponentsEnabled(false);
        // The arrays must be filled before any generate command runs, because the output calls
        // receive them.
        daComponents = new JComponent[2];
        daComponents[0] = jmiDirect;
        daComponents[1] = jbtPlayWav;

        cwComponents = new JComponent[2];
        cwComponents[0] = jmiWave;
        cwComponents[1] = jbtWaveGen;

        tiComponents = new JComponent[2];
        tiComponents[0] = jmiTapeImage;
        tiComponents[1] = jbtTapeImage;
    }

    /**
     * Lists every control that needs a project selection. A new selection-based command should be
     * added here to be enabled and disabled with the others.
     */
    private void setSelectionDependentComponentsEnabled(boolean enabled){
        jmiEdit.setEnabled(enabled);
        jmiRemove.setEnabled(enabled);
        jbtEdit.setEnabled(enabled);
        jbtRemove.setEnabled(enabled);
        
        jmiWave.setEnabled(enabled);
        jbtWaveGen.setEnabled(enabled);
        jmiDirect.setEnabled(enabled);
        jbtPlayWav.setEnabled(enabled);
        jmiTapeImage.setEnabled(enabled);
        jbtTapeImage.setEnabled(enabled);
        
        jbtUp.setEnabled(enabled);
        jbtDown.setEnabled(enabled);
        jmiMoveUp.setEnabled(enabled);
        jmiMoveDown.setEnabled(enabled);
        
        jmiToggleSideStart.setEnabled(enabled);
        jmiCreateDualTrack.setEnabled(enabled);
        jmiTurbo2000SFX.setEnabled(enabled);
    }
    
    /**
     * Events fired while a selection is still being adjusted, such as during a mouse drag, are
     * ignored. Only the settled selection toggles the controls.
     */
    @Override
    public void valueChanged(ListSelectionEvent lse){
        if (lse.getValueIsAdjusting()){
            return;
        }

        boolean hasSelection = true;
        if (tblProject.getSelectionModel().isSelectionEmpty()){
            hasSelection = false;
        }

        setSelectionDependentComponentsEnabled(hasSelection);
    }
    
    /**
     * Fonts are derived from the table's starting size: a base of 12 gives 12, 13, 14 and 16
     * points for normal, medium, large and extra large.
     */
    private void initProjectFonts(){
        projectFonts = new Font[4];
        
        int size=tblProject.getFont().getSize();
        Font normalFont = tblProject.getFont();
        projectFonts[PROJECT_FONT_NORMAL] = normalFont;
        projectFonts[PROJECT_FONT_MEDIUM] = normalFont.deriveFont(size+1f);
        projectFonts[PROJECT_FONT_LARGE] = normalFont.deriveFont(size+2f);
        projectFonts[PROJECT_FONT_EXTRA_LARGE] = normalFont.deriveFont(size+4f);
        
    }
    
    /**
     * The small font is two points below the normal one but never under 7: a base of 12 gives 10,
     * and a base of 8 gives 7 rather than 6.
     */
    private void initWorklistFonts(){
        worklistFonts = new Font[2];
        
        Font normalFont = jtbWorklist.getFont();
        worklistFonts[WORKLIST_FONT_NORMAL] = normalFont;
        
        int derivedSize = normalFont.getSize()-2;
        if (derivedSize<7) derivedSize = 7;
        worklistFonts[WORKLIST_FONT_SMALL] = normalFont.deriveFont((float)derivedSize);
    }
    
    /**
     * Returns the index of the selected project font item. If none of the first three is selected,
     * the result is extra large.
     */
    private int getMagnification(){
        if (jrbiNormal.isSelected()) return PROJECT_FONT_NORMAL;
        if (jrbiMedium.isSelected()) return PROJECT_FONT_MEDIUM;
        if (jrbiLarge.isSelected()) return PROJECT_FONT_LARGE;

        return PROJECT_FONT_EXTRA_LARGE;
    }
    
    /**
     * Any state other than Normal being selected reads as the small font.
     */
    private int getWorkFontSize(){
        if (jrbiWorkFontNormal.isSelected()) return WORKLIST_FONT_NORMAL;
        return WORKLIST_FONT_SMALL;
    }

    /**
     * Selecting the radio item, rather than setting the font directly, lets onWorkFontChange apply
     * the font and row heights.
     */
    private void setWorkFontSize(int size){
        if (size == WORKLIST_FONT_NORMAL){
            jrbiWorkFontNormal.setSelected(true);
        }
        else {
            jrbiWorkFontSmall.setSelected(true);
        }
    }
    
    /**
     * A value outside the four constants matches no case and leaves the current selection
     * unchanged.
     */
    private void setMagnification(int m){
        switch (m){
            case PROJECT_FONT_NORMAL: jrbiNormal.setSelected(true); break;
            case PROJECT_FONT_MEDIUM: jrbiMedium.setSelected(true); break;
            case PROJECT_FONT_LARGE: jrbiLarge.setSelected(true); break;
            case PROJECT_FONT_EXTRA_LARGE: jrbiExtraLarge.setSelected(true); break;
        }
    }
    
    /**
     * The chooser is created on first use. The restored folder and the title are set only at
     * creation; afterwards the chooser keeps whatever folder the user last visited.
     */
    private JFileChooser getProjectFc(){
        if (fcProject==null){
            fcProject = new JFileChooser();
            if (projectDirectory != null){
                fcProject.setCurrentDirectory(new File(projectDirectory));
            }
            fcProject.setDialogTitle("Select project file");
        }
        return fcProject;
    }
    
    /**
     * The transfer handler that mediates DnD between this component and the rest of the world.
     */
    private final TransferHandler transferHandler = new TransferHandler() {
        // Only file-list transfers are accepted. The drop action is forced to COPY, so the dragged
        // files are never moved.
        @Override
        public boolean canImport(TransferHandler.TransferSupport support){
            if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return false;
            }
            // Allow only copy of files.
            //
            support.setDropAction(COPY);
            return true;
        }

        // Re-checks canImport, then collects the dropped paths. If at least one file survives the
        // filter, the paths go to the wizard; the method returns false for unsupported data or
        // when no file survives.
        @Override
        public boolean importData(TransferHandler.TransferSupport support){
            // If we can't handle the import, bail.
            //
            if (!canImport(support)) {
                return false;
            }
            // Fetch the Transferable and its data.
            //
            Transferable t = support.getTransferable();
            try{
                List<?> list = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
                ArrayList<File> validFiles = new ArrayList<>();
                // Keeps only existing regular files whose lower-cased names end in .xex, .com,
                // .obj or .cas. Directories and other files are skipped silently.
                for (Object o : list) // Filter out only the supported extensions, ignore everything else
                {
                    File f = (File) o;
                    if (f.exists() && f.isFile()) {
                        String name = f.getName().toLowerCase();
                        if (name.endsWith(".xex") || name.endsWith(".com") || name.endsWith(".obj") || name.endsWith(".cas")) validFiles.add(f);
                    }
                }
                if (validFiles.isEmpty()) return false;
                
                // One file is passed as its bare path. Several get a "$LIST$ " prefix and a
                // semicolon after each path, so a.xex and b.cas become $LIST$ followed by each
                // absolute path and a semicolon.
                boolean multiFile = validFiles.size()>1;
                
                StringBuilder sb = new StringBuilder(8);
                if (multiFile) {
                    sb.append("$LIST$ ");
                }

                for (File f: validFiles){
                    sb.append(f.getAbsolutePath());
                    if (multiFile) {
                        sb.append(";");
                    }
                }
                // The wizard receives the string built above as its initial input, the same call
                // the Wizard button makes with an empty string.
                Zenvavel.getInstance().getDlm().setWizardLazyDialogVisible(true, sb.toString());
                return true;
            } 
            catch (UnsupportedFlavorException | IOException e) {
                // A failure to read the dragged data rejects the drop without logging or showing a
                // dialog.
                return false;
            }
        }
    };
  
   
    private ButtonGroup bgProjectFont;
    private ButtonGroup bgWorklistFont;
    private JPopupMenu.Separator jSeparator1;
    private JPopupMenu.Separator jSeparator10;
    private JPopupMenu.Separator jSeparator12;
    private JPopupMenu.Separator jSeparator13;
    private JPopupMenu.Separator jSeparator14;
    private JPopupMenu.Separator jSeparator15;
    private JPopupMenu.Separator jSeparator16;
    private JPopupMenu.Separator jSeparator17;
    private JPopupMenu.Separator jSeparator18;
    private JPopupMenu.Separator jSeparator2;
    private JPopupMenu.Separator jSeparator3;
    private JPopupMenu.Separator jSeparator4;
    private JToolBar.Separator jSeparator7;
    private JToolBar.Separator jSeparator8;
    private JPopupMenu.Separator jSeparator9;
    private JButton jbtAdd;
    private JButton jbtAll;
    private JButton jbtClearWork;
    private JButton jbtDown;
    private JButton jbtEdit;
    private JButton jbtPlayWav;
    private JButton jbtRemove;
    private JButton jbtResumeWork;
    private JButton jbtStopWork;
    private JButton jbtTapeImage;
    private JButton jbtUp;
    private JButton jbtWaveGen;
    private JButton jbtWizard;
    private JMenu jmEdit;
    private JMenu jmFile;
    private JMenu jmGenerator;
    private JMenu jmHelp;
    private JMenu jmProjectFontSize;
    private JMenu jmTools;
    private JMenu jmView;
    private JMenu jmWorkListFontSize;
    private JMenuBar jmbMainMenu;
    private JMenuItem jmiAbout;
    private JMenuItem jmiAdd;
    private JMenuItem jmiBatchFle;
    private JMenuItem jmiCopyFullPath;
    private JMenuItem jmiCopyToClipboard;
    private JMenuItem jmiCreateDualTrack;
    private JMenuItem jmiCreateTapeSides;
    private JMenuItem jmiDirect;
    private JMenuItem jmiDocumentation;
    private JMenuItem jmiEdit;
    private JMenuItem jmiExit;
    private JMenuItem jmiLoadProject;
    private JMenuItem jmiMerge;
    private JMenuItem jmiMoveDown;
    private JMenuItem jmiMoveUp;
    private JMenuItem jmiPackBasicToBinary;
    private JMenuItem jmiPluginManager;
    private JCheckBoxMenuItem jmiPostProcessingEnabled;
    private JMenuItem jmiPreferences;
    private JCheckBoxMenuItem jmiPreviewMode;
    private JMenuItem jmiRandomizeProject;
    private JMenuItem jmiRemove;
    private JMenuItem jmiSaveProject;
    private JMenuItem jmiSelectAll;
    private JMenuItem jmiSelectInvert;
    private JMenuItem jmiSelectNone;
    private JMenuItem jmiSignalTest;
    private JMenuItem jmiTapeImage;
    private JMenuItem jmiTapeImageExtractor;
    private JCheckBoxMenuItem jmiTapeImagePostProcessingEnabled;
    private JMenuItem jmiToggleSideStart;
    private JMenuItem jmiTurbo2000SFX;
    private JMenuItem jmiWave;
    private JMenuItem jmiWizard;
    private JMenuItem jmiWorkPopCancel;
    private JMenuItem jmiWorkPopOpen;
    private JMenuItem jmiWorkPopShowFolder;
    private JPopupMenu jmpWorklistActions;
    private JRadioButtonMenuItem jrbiExtraLarge;
    private JRadioButtonMenuItem jrbiLarge;
    private JRadioButtonMenuItem jrbiMedium;
    private JRadioButtonMenuItem jrbiNormal;
    private JRadioButtonMenuItem jrbiWorkFontNormal;
    private JRadioButtonMenuItem jrbiWorkFontSmall;
    private JSplitPane jspMain;
    private JScrollPane jspTableScroll;
    private JScrollPane jspWorklistScroll;
    private JTable jtbWorklist;
    private JPanel pProject;
    private JPanel pWorkList;
    private JToolBar tbItem;
    private JToolBar tbWorklist;
    private JTable tblProject;
    private DummyStatusDisplay status;
}
