package com.semarchy.xdi.designer.core.services;

/**
 * Stand-in for the designer's module class loaders: the modules are not rebuilt, so every module
 * is served by the caller's class loader, once the validator accepts it.
 */
public class CallerModuleClassLoaderProvider implements IModuleClassLoaderProvider {

	@Override
	public ClassLoader getClassLoader(ClassLoader parent, String moduleName, ClassLoaderValidator validator)
			throws Exception {
		validator.checkClassLoader(parent);
		return parent;
	}
}
