package maze2;

import java.awt.Color;
import java.awt.Graphics;

/**
 * This class manages time and have responsibility to draw a timer.
 * A timer is drawn if it is enabled, or when time is running out.
 * Time is computed and limited even if the timer is not shown.
 */
public final class TimeManager implements GameVariables {
    /**
     * Five hours, in milliseconds.
     */
    public static final long TIME_LIMIT = 5 * 60 * 60 * 1000L;

    private long time_;
    private int dTime_;
    private boolean showTimer_;

    public void initialize() {
        time_ = 0;
    }

    public void count(int times) {
        // Each tick adds dTime_ milliseconds times the tick count.
        time_ += dTime_ * times;
    }

    /**
     * Sets whether the timer should be shown or not.
     *
     * @param showTimer  if true, a timer will be appeared.
     */
    public void setShowTimer(boolean showTimer) {
        showTimer_ = showTimer;
    }

    public boolean getShowTimer() {
        return showTimer_;
    }

    public void setTimer(long millisec) {
        time_ = millisec;
    }

    public long getTimer() {
        return time_;
    }

    public void setIncrementTime(double time) {
        // The increment is never below 1 ms and is truncated to an integer; 16.7 becomes 16.
        dTime_ = (int) ((time > 1.0) ? time : 1.0);
    }

    /**
     * Adds time by millisec.
     */
    public void addTime(int millisec) {
        time_ += millisec;
        // Negative additions can take time away but never below zero.
        if (time_ < 0)
            time_ = 0;
    }

    /**
     * Returns true if the time has exceeded the limit.
     */
    public boolean isTimeup() {
        return time_ > TIME_LIMIT;
    }

    /**
     * Returns true if the time has got almost the limit.
     */
    private boolean _isTimeupSoon() {
        // The timer is shown during the last 800000 ms, about 13 minutes, even when it is hidden.
        return time_ > TIME_LIMIT - 800000L;
    }

    public void save(SaveData save) {
        save.setTime(time_);
    }

    public void load(SaveData save) {
        time_ = save.getTime();
    }

    public void paint(Graphics gr) {
        if (showTimer_ || _isTimeupSoon()) {
            // The ratio grows from 0 to 1 as time is used up; past the limit it goes above 1.
            double ratio = time_ / (double)TIME_LIMIT;
            int cX = 28;
            int cY = 408;
            int wd = 40;
            int hg = 70;
            int offsetX = wd / 2;
            int offsetY = hg / 2;
            int edge = 5;
            int w = 3;
            int offsetG = 3;
            // The shape is an hourglass centred on (cX, cY), 40 wide and 70 high. Outline points
            // are built relative to the centre and moved into place further down.
            int upperTop = - offsetY - edge / 2 + cY;
            int lowerTop = offsetY - edge / 2 - 1 + cY;
            int[][] leftEdge = { { -offsetX + offsetG, -offsetX + offsetG + w, -offsetX + offsetG + w, -offsetX + offsetG + w / 2, -offsetX + offsetG + w, -offsetX + offsetG + w, -offsetX + offsetG, -offsetX + offsetG, -offsetX + offsetG + w / 2, -offsetX + offsetG },
                             { -offsetY + edge / 2, -offsetY + edge / 2, -2, 0, 2, offsetY - edge / 2, offsetY - edge / 2, 2, 0, -2 } };
            int[][] rightEdge = { { offsetX - offsetG - w, offsetX - offsetG, offsetX - offsetG, offsetX - offsetG - w / 2, offsetX - offsetG, offsetX - offsetG, offsetX - offsetG - w, offsetX - offsetG - w, offsetX - offsetG - w / 2, offsetX - offsetG - w },
                             { -offsetY + edge / 2, -offsetY + edge / 2, -2, 0, 2, offsetY - edge / 2, offsetY - edge / 2, 2, 0, -2 } };

            // Top
            double ratioU = (leftEdge[1][1])/(double)(leftEdge[0][1]);
            // this is the ratio of the edge of lower crystal.
            double ratioD = (leftEdge[1][5])/(double)(leftEdge[0][5]);
            int srfHg = offsetY - 2 * edge;
            // Sand in the top bulb goes down as the ratio rises, and sand in the bottom bulb goes
            // up at 0.6 of that rate.
            double srfTop = -(1 - ratio) * srfHg - 2;
            int[][] srf = { { 0, (int)(srfTop/ratioU), (int)(srfTop/ratioD) },
                            { 0, (int)srfTop, (int)srfTop } };
            // Bottom
            double srfDwn = leftEdge[1][5] - ratio * srfHg * 0.6;
            int[][] srfB = { { leftEdge[0][5], (int)(srfDwn/ratioD), 0, (int)(srfDwn/ratioU), rightEdge[0][6] },
                             { leftEdge[1][5], (int)srfDwn, (int)srfDwn - ((ratio > 0) ? 2 : 0), (int)srfDwn, rightEdge[1][6] } };

            // The fixed loop counts, 10, 3 and 5, must match the number of points in each polygon.
            for (int i = 0; i < 10; i++) {
                leftEdge[0][i] += cX;
                leftEdge[1][i] += cY;
                rightEdge[0][i] += cX;
                rightEdge[1][i] += cY;
            }
            for (int i = 0; i < 3; i++) {
                srf[0][i] += cX;
                srf[1][i] += cY;
            }
            for (int i = 0; i < 5; i++) {
                srfB[0][i] += cX;
                srfB[1][i] += cY;
            }

            gr.setColor(new Color(0xa50000)); // dark red
            gr.fillOval(cX - offsetX, upperTop, wd, edge); // top of crystal
            gr.fillOval(cX - offsetX, lowerTop, wd, edge); // bottom of crystal
            gr.setColor(new Color(0xa90000)); // red
            gr.fillPolygon(leftEdge[0], leftEdge[1], 10);
            gr.fillPolygon(rightEdge[0], rightEdge[1], 10);
            gr.setColor(new Color(0xffff88)); // light yellow
            gr.fillPolygon(srf[0], srf[1], 3);
            gr.setColor(new Color(0xff5c5c)); // light red
            gr.fillPolygon(srfB[0], srfB[1], 5);
            gr.setColor(Color.white); // white
            gr.drawLine(leftEdge[0][1], leftEdge[1][1], rightEdge[0][6], rightEdge[1][6]);
            gr.drawLine(leftEdge[0][5], leftEdge[1][5], rightEdge[0][0], rightEdge[1][0]);
        }
    }

    public void flushImages() {
    }
}
