package com.semarchy.xdi.designer.core.services;

/**
 * Stand-in for the designer's service that hands out the class loader of a module.
 */
public interface IModuleClassLoaderProvider {

	ClassLoader getClassLoader(ClassLoader parent, String moduleName, ClassLoaderValidator validator)
			throws Exception;

	interface ClassLoaderValidator {
		void checkClassLoader(ClassLoader toValidate) throws Exception;
	}
}
