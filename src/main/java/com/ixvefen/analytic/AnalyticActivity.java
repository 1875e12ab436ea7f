package com.ixvefen.analytic;

import android.app.Activity;

/**
 * Common base of the plain screens. Events are tracked through GoogleAnalytics where they happen.
 */
public class AnalyticActivity extends Activity {
}
