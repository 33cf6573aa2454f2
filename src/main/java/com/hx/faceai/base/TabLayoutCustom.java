/*
 * A TabLayout subclass that adds nothing; its one constructor passes the context and XML
 * attributes through, so it can be inflated from a layout.
 */
package com.hx.faceai.base;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

public class TabLayoutCustom extends TabLayout {

    public TabLayoutCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
