/*
 * Defines a one-method contract that uploads a diagram and returns a String.
 */
package com.ixtanor.texthunter;

public interface UploadStrategy {
	public String uploadDiagram();
}
