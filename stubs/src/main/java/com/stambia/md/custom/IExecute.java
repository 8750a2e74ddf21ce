package com.stambia.md.custom;

import com.stambia.md.custom.exception.ExecuteException;

import java.util.Map;

/**
 * Stand-in for the designer's metadata action interface.
 */
public interface IExecute {
	Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException;
}
