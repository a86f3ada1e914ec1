// Stand-in for im.dacer.androidcharts.PieHelper (not served by any registry): one slice of a PieView.
package im.dacer.androidcharts;

public class PieHelper {

    private final float percent;
    private final int color;

    public PieHelper(float percent, int color) {
        this.percent = percent;
        this.color = color;
    }

    public float getPercent() {
        return percent;
    }

    public int getColor() {
        return color;
    }
}
