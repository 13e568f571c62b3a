package com.pelrefen.testing;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost run under Robolectric: no method is replaced. */
@Implements(TabHost.class)
public class ShimTabHost extends ShadowViewGroup {
}
