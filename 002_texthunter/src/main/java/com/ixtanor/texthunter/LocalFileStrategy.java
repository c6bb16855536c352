/*
 * Implements UploadStrategy with an upload step that always returns null.
 */
package com.ixtanor.texthunter;

public class LocalFileStrategy implements UploadStrategy {

	@Override
	public String uploadDiagram(){
		return null;
	}
}
