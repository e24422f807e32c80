/*
 * Base of the JSON-backed model classes, holding the checked ModelException their validating parse
 * methods throw.
 */
package com.dravodex.adianteapps.lib.core.model;

public class BaseModel {
	
	public static class ModelException extends Exception {
		private static final long serialVersionUID = -2242927104420085322L;
		
		public ModelException() {
			super();
		}
		public ModelException(Throwable cause) {
			super(cause);
		}
	}
}
