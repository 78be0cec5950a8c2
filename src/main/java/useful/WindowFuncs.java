/*
 * Centers a window using the screen size from the default toolkit; a window larger than the screen
 * is treated as screen-sized, so its corner never goes negative.
 */
package useful;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

public abstract class WindowFuncs{
public static void setCenter(Window w){Dimension screen=Toolkit.getDefaultToolkit().getScreenSize();Dimension my=w.getSize();
my.height=Math.min(my.height,screen.height);my.width=Math.min(my.width,screen.width);
w.setLocation((screen.width-my.width)/2,(screen.height-my.height)/2);
}
}
