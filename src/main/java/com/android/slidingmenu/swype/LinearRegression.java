package com.android.slidingmenu.swype;

/**
 * Least-squares line y = slope * x + intercept through the given points. SwipeDismissListener fits
 * it through a card's start and current position to continue the drag's direction on exit.
 */
class LinearRegression {

    private final double slope;

    private final double intercept;

    LinearRegression(float[] x, float[] y) {
        int n = x.length;
        double sumX = 0;
        double sumY = 0;
        for (int i = 0; i < n; i++) {
            sumX += x[i];
            sumY += y[i];
        }
        double meanX = sumX / n;
        double meanY = sumY / n;

        double sxx = 0;
        double sxy = 0;
        for (int i = 0; i < n; i++) {
            sxx += (x[i] - meanX) * (x[i] - meanX);
            sxy += (x[i] - meanX) * (y[i] - meanY);
        }
        // Points that all share one x give no slope: the line is then taken as flat through
        // the mean height.
        slope = sxx == 0 ? 0 : sxy / sxx;
        intercept = meanY - slope * meanX;
    }

    double slope() {
        return slope;
    }

    double intercept() {
        return intercept;
    }
}
