/*
 * Stand-in for the cocos2d-x engine's GL view (the engine and its renderer are not rebuilt here).
 * A plain GLSurfaceView that the main layout can inflate.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Sets no renderer and handles no touches, unlike cocos2d-x's view.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
