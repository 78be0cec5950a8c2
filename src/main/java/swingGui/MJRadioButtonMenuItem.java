/*
 * Radio-button menu item that joins the given ButtonGroup as it is built, so selecting it clears
 * the others in that group. The accelerator comes from a KeyStroke string or a modifier-free key
 * code, with an optional initial selection.
 */
package swingGui;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

public final class MJRadioButtonMenuItem extends JRadioButtonMenuItem {

    static final long serialVersionUID = 0;

    public MJRadioButtonMenuItem(ButtonGroup grp,String label,String actionCommand,String acc,ActionListener listener) {

        super(label);
        // A null group fails here with a NullPointerException.
        grp.add(this);
        setActionCommand(actionCommand);
        setAccelerator(KeyStroke.getKeyStroke(acc));
        addActionListener(listener);

    }

    public MJRadioButtonMenuItem(ButtonGroup grp,String label,String actionCommand,String acc,ActionListener listener,boolean sel) {

        this(grp,label,actionCommand,acc,listener);

        // The selection goes through the group, so selecting this item clears any earlier
        // selection in it.
        setSelected(sel);

    }

    public MJRadioButtonMenuItem(ButtonGroup grp,String label,String actionCommand,int acc,ActionListener listener) {

        super(label);

        grp.add(this);
        setActionCommand(actionCommand);
        setAccelerator(KeyStroke.getKeyStroke(acc,0));
        addActionListener(listener);

    }

    public MJRadioButtonMenuItem(ButtonGroup grp,String label,String actionCommand,int acc,ActionListener listener,boolean sel) {

        this(grp,label,actionCommand,acc,listener);

        setSelected(sel);

    }

}
