// Stand-in for uCrop's aspect ratio preset (uCrop is not served): a title and x : y.
package com.yalantis.ucrop.model;

public class AspectRatio {
	public final String title;
	public final float x;
	public final float y;

	public AspectRatio(String title, float x, float y) {
		this.title = title;
		this.x = x;
		this.y = y;
	}
}
