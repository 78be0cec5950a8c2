/*
 * Menu set up in one call with label, action command and listener, optionally followed by a
 * keyboard mnemonic.
 */
package swingGui;

import java.awt.event.ActionListener;

import javax.swing.JMenu;

public final class MJMenu extends JMenu {

    static final long serialVersionUID = 0;

    public MJMenu(String label,String actionCommand,int mnemonic,ActionListener listener) {

        this(label,actionCommand,listener);

        setMnemonic(mnemonic);

    }

    public MJMenu(String label,String actionCommand,ActionListener listener) {

        super(label);

        setActionCommand(actionCommand);
        addActionListener(listener);

    }

}
