package com.pelrefen.testing;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real TabSpec build its indicator and intent content. */
@Implements(TabHost.TabSpec.class)
public class ShimTabSpec {
}
