package zenvavel.dualtrack;

import javax.swing.JDialog;

/**
 * The dual track dialog.
 * <p>
 * INTERIM: issue 9 (tools) writes the dialog; only the member {@link DualTrackCreation} calls is
 * here.
 */
class DualTrackDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Enables the controls that must not be used while a dual track is being created.
     *
     * @param enabled new state
     */
    void setForegroundControlsEnabled(boolean enabled) {
        // Interim: issue 9 has the controls to enable.
        throw new UnsupportedOperationException("Dual track comes with issue 9");
    }
}
