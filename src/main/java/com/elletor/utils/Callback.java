/*
 * Implementers receive the result untyped and cast it themselves.
 */
package com.elletor.utils;

/**
 * Code run once a result is known, such as a query's HttpResponse or a location.
 */
public interface Callback {

	public void run(Object result);
}
