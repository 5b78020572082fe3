/*
 * Static factories for small Path shapes drawn around the origin; createDashEffect stamps the
 * arrow shape repeatedly along a stroked path.
 */
package com.miberen.mapapp.views;

import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;

/**
 * Provides drawing shapes via {@link Path}.
 *
 */
public class ShapePaths {

	public static final Path createDiamondPath() {
		Path diamond = new Path();
		// A four-pointed star with tips at distance 3 on the axes and inner corners at ±0.7,
		// closed back to the start.
		diamond.moveTo(-0.7f,-0.7f);  
		diamond.lineTo(0,   -3.0f);
		diamond.lineTo(0.7f, -0.7f);
		diamond.lineTo(3.0f,    0);
		diamond.lineTo(0.7f,  0.7f);
		diamond.lineTo(0,    3.0f);
		diamond.lineTo(-0.7f, 0.7f);
		diamond.lineTo(-3.0f,   0);
		diamond.close();
		return diamond;
	}
	
	/**
	 * Provides an arrow shape.
	 */
	public static final Path createArrowPath(float scale) {
		Path arrow = new Path();
		// An arrow pointing along +x, 12 × scale long and 8 × scale high, with a notch at the back
		// reaching to x = 4 × scale. The path is left open, and filling closes it implicitly.
		arrow.moveTo(4.0f * scale, 0);
		arrow.lineTo(0, -4.0f * scale);
		arrow.lineTo(8.0f * scale, -4.0f * scale);
		arrow.lineTo(12.0f * scale, 0);
		arrow.lineTo(8.0f * scale, 4.0f * scale);
		arrow.lineTo(0, 4.0f * scale);		
		return arrow;
	}
	
	/**
	 * Shortcut for {@link PathDashPathEffect} with a default arrow path
	 */
	public static final PathEffect createDashEffect(float scale) {
		// An advance of 12 × scale equals the arrow length, so the arrows touch tip to tail; phase
		// 0 and ROTATE turn each stamp along the path direction.
		return new PathDashPathEffect(createArrowPath(scale), 
				12 * scale, 
				0, 
				PathDashPathEffect.Style.ROTATE);
	}
}
