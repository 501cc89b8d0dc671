package com.elletor.ikido;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
