package com.ixvefen.analytic;

import android.support.v4.app.FragmentActivity;

/**
 * Common base of the screens that host support fragments.
 */
public class AnalyticFragmentActivity extends FragmentActivity {
}
