/*
 * Bundle entry point: starting the bundle builds an Animator, which docks its own panel once the
 * application starts, and stopping does nothing.
 */
package com.belteza.animator;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	public static final String LANGUAGE_FILE_NAME = "Animator";

	public void start(BundleContext context) throws Exception {
		new Animator(context);
	}

	public void stop(BundleContext context) throws Exception {
		
	}
}
