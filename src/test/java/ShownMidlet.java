import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Graphics;

/** The game's MIDlet as the host starts it, keeping each line of text that it draws. */
public class ShownMidlet extends XBikeStunts {
    static final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

    void drawText(Graphics g, String aLine, int aY, int aAlign, int aX, boolean arrows) {
        lines.add(arrows ? "<" + aLine + ">" : aLine);
        super.drawText(g, aLine, aY, aAlign, aX, arrows);
    }
}
