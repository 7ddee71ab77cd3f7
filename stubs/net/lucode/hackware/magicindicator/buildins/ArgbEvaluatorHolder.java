// Stand-in for MagicIndicator's ArgbEvaluatorHolder (net.lucode.hackware.magicindicator, not served by any registry).
package net.lucode.hackware.magicindicator.buildins;

public class ArgbEvaluatorHolder {

    /**
     * Blends each ARGB channel linearly: fraction 0 gives startValue, 1 gives endValue.
     */
    public static int eval(float fraction, int startValue, int endValue) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int start = (startValue >>> shift) & 0xff;
            int end = (endValue >>> shift) & 0xff;
            // Each channel is rounded here; the library's eval truncates it with an int cast.
            result |= (Math.round(start + (end - start) * fraction) & 0xff) << shift;
        }
        return result;
    }
}
