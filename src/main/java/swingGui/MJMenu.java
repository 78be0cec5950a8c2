package swingGui;

import java.awt.event.ActionListener;

import javax.swing.JMenu;

/**
 * Menu that sets its action command and listener, and optionally a mnemonic, at construction.
 */
public final class MJMenu extends JMenu {

    static final long serialVersionUID = 0;

    public MJMenu(String label,String AC,int mnemonic,ActionListener arlnr) {

        this(label,AC,arlnr);

        setMnemonic(mnemonic);

    }

    public MJMenu(String label,String AC,ActionListener arlnr) {

        super(label);

        setActionCommand(AC);
        addActionListener(arlnr);

    }

}
