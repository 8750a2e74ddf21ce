/*
 * Creates the SAP reverse factory through a class loader chosen for a named module, using the
 * designer's module class loader service. That service is injected into the one shared instance
 * when the class is first used. Each call to getReverseFactory resolves a loader, checks that the
 * loader can see the implementation class, and returns a new factory instance.
 */
package com.zenriza.addons.sap.reverse;

import com.zenriza.addons.sap.Activator;
import com.zenriza.connector.sap.core.ISAPReverseAPI.ISAPReverseFactory;
import com.semarchy.xdi.designer.core.services.IModuleClassLoaderProvider;

import jakarta.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

public class SAPFactoryProvider {
	
	/**
	 * Built eagerly when the class is initialised, so the plugin activator must already hold its
	 * default instance by then.
	 */
	public static final SAPFactoryProvider INSTANCE = new SAPFactoryProvider(); 
	
	@Inject
	private IModuleClassLoaderProvider clProvider;

	/**
	 * Injection from the bundle's service context fills clProvider; getReverseFactory depends on
	 * it being set.
	 */
	private SAPFactoryProvider(){
		IEclipseContext ctx = EclipseContextFactory.getServiceContext(Activator.getDefault().getBundle().getBundleContext());
		ContextInjectionFactory.inject(this, ctx);
	}
	
	
	@SuppressWarnings("unchecked")
	public ISAPReverseFactory getReverseFactory(String moduleName) throws Exception{
		
		// The validator throws whenever a candidate loader cannot load the implementation class.
		ClassLoader cl = clProvider.getClassLoader(SAPFactoryProvider.class.getClassLoader(), moduleName,new IModuleClassLoaderProvider.ClassLoaderValidator() {
			@Override
			public void checkClassLoader(ClassLoader toValidate) throws Exception {
				toValidate.loadClass("com.zenriza.connector.sap.core.impl.SAPReverseFactory");
				
			}
		});
		cl.loadClass("com.zenriza.connector.sap.core.ISAPReverseAPI");
		// The cast is unchecked, and newInstance needs an accessible no-argument constructor; any
		// failure reaches the caller as an Exception.
		Class<? extends ISAPReverseFactory> factoryClass = (Class<? extends ISAPReverseFactory>) cl
				.loadClass("com.zenriza.connector.sap.core.impl.SAPReverseFactory");
		return factoryClass.newInstance();	
	}
}
