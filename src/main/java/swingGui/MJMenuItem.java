/*
 * Plain menu item set up in one call. Both accelerator constructors delegate to the three-argument
 * one and then set the accelerator, either parsed from a KeyStroke string or from a key code with
 * no modifiers.
 */
package swingGui;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public final class MJMenuItem extends JMenuItem {

    static final long serialVersionUID = 0;

    public MJMenuItem(String label,String actionCommand,String acc,ActionListener listener) {

        this(label,actionCommand,listener);

        setAccelerator(KeyStroke.getKeyStroke(acc));

    }

    public MJMenuItem(String label,String actionCommand,int acc,ActionListener listener) {

        this(label,actionCommand,listener);

        setAccelerator(KeyStroke.getKeyStroke(acc,0));

    }

    public MJMenuItem(String label,String actionCommand,ActionListener listener) {

        super(label);

        setActionCommand(actionCommand);
        addActionListener(listener);

    }

}
