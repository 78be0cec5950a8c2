/*
 * Check-box menu item set up in one call with label, action command, accelerator, listener and an
 * optional initial state. A String accelerator is parsed by KeyStroke.getKeyStroke(String), which
 * returns null for unreadable text and so leaves no accelerator. An int accelerator is used as a
 * key code with no modifier keys.
 */
package swingGui;

import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;

public final class MJCheckBoxMenuItem extends JCheckBoxMenuItem {

    static final long serialVersionUID = 0;

    public MJCheckBoxMenuItem(String label,String actionCommand,String acc,ActionListener listener) {

        super(label);

        setActionCommand(actionCommand);
        setAccelerator(KeyStroke.getKeyStroke(acc));
        addActionListener(listener);

    }

    public MJCheckBoxMenuItem(String label,String actionCommand,String acc,ActionListener listener,boolean state) {

        this(label,actionCommand,acc,listener);

        setState(state);

    }

    public MJCheckBoxMenuItem(String label,String actionCommand,int acc,ActionListener listener) {

        super(label);

        setActionCommand(actionCommand);
        setAccelerator(KeyStroke.getKeyStroke(acc,0));
        addActionListener(listener);

    }

    public MJCheckBoxMenuItem(String label,String actionCommand,int acc,ActionListener listener,boolean state) {

        this(label,actionCommand,acc,listener);

        setState(state);

    }

}
