package swingGui;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Menu item that sets its action command, listener and optional accelerator at construction.
 */
public final class MJMenuItem extends JMenuItem {

    static final long serialVersionUID = 0;

    public MJMenuItem(String label,String AC,String acc,ActionListener arlnr) {

        this(label,AC,arlnr);

        setAccelerator(KeyStroke.getKeyStroke(acc));

    }

    public MJMenuItem(String label,String AC,int acc,ActionListener arlnr) {

        this(label,AC,arlnr);

        // The int form is a key code with no modifiers.
        setAccelerator(KeyStroke.getKeyStroke(acc,0));

    }

    public MJMenuItem(String label,String AC,ActionListener arlnr) {

        super(label);

        setActionCommand(AC);
        addActionListener(arlnr);

    }

}
