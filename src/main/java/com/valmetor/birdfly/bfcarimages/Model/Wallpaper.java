/*
 * Holds one wallpaper's image URI; it is Serializable so lists of them can travel in fragment
 * arguments.
 */
package com.valmetor.birdfly.bfcarimages.Model;

import java.io.Serializable;

public class Wallpaper implements Serializable
{
	public String uri;

	public Wallpaper(String uri)
	{
		this.uri = uri;
	}
}
