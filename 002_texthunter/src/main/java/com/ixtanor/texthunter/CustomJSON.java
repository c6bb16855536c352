/*
 * Wraps a Gson JsonObject so callers can set, read, remove and nest properties as CustomJSON
 * values, and print the result as JSON text. Nested objects and lists are added through getObject,
 * so child objects become part of this tree.
 */
package com.ixtanor.texthunter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public class CustomJSON {

	JsonObject jsonObj = new JsonObject();
	
	public void addJSONProperty(String propertyName, String propertyValue) {
		jsonObj.addProperty(propertyName, propertyValue);
	}

	public void addJSONProperty(String propertyName, boolean propertyValue) {
		jsonObj.addProperty(propertyName, propertyValue);
	}

	public void addJSONProperty(String propertyName, Character propertyValue) {
		jsonObj.addProperty(propertyName, propertyValue);
	}
	
	public void addJSONProperty(String propertyName, Number propertyValue) {
		jsonObj.addProperty(propertyName, propertyValue);
	}

	/**
	 * The typed getters throw NullPointerException when the property is absent, so callers check
	 * getJSONProperty for null first.
	 */
	public String getJSONPropertyAsString(String propertyName){
		return jsonObj.get(propertyName).getAsString();
	}
	
	public int getJSONPropertyAsInt(String propertyName){
		return jsonObj.get(propertyName).getAsInt();
	}
	
	public float getJSONPropertyAsFloat(String propertyName){
		return jsonObj.get(propertyName).getAsFloat();
	}
	
	public Object getJSONProperty(String propertyName){
		return jsonObj.get(propertyName);
	}
	
	public void addJSONProperty(String propertyName, CustomJSON propertyValue) {
		jsonObj.add( propertyName, propertyValue.getObject() );
	}

	/**
	 * The array is built from the list at call time, so elements added to the Java list later are
	 * not included.
	 */
	public void addJSONProperty( String propertyName, List<CustomJSON> propertyValue ) {
		JsonArray jsonArray = new JsonArray();

		for( CustomJSON customJSON : propertyValue ){
			jsonArray.add(customJSON.getObject());
		}

		jsonObj.add(propertyName, jsonArray);
	}
		
	public void addJSONListProperty( String propertyName, List<List<CustomJSON>> propertyValue ) {
		JsonArray jsonArray = new JsonArray();
		for( List<CustomJSON> innerProp : propertyValue ){
			JsonArray innerJsonArray = new JsonArray();
			for( CustomJSON customJSON : innerProp ){
				innerJsonArray.add(customJSON.getObject());
			}
			jsonArray.add(innerJsonArray);
		}
		jsonObj.add(propertyName, jsonArray);
	}
	
	/**
	 * Appends to the array already stored under the name, creating and storing it first if absent;
	 * a non-array value stored there makes the cast throw ClassCastException.
	 */
	public void addJSONInList( String propertyName, CustomJSON propertyValue ) {
		JsonArray jsonArray = null;
		if( jsonObj.get(propertyName) != null ){
			jsonArray = (JsonArray)jsonObj.get(propertyName);
		}else{
			jsonArray = new JsonArray();
			jsonObj.add(propertyName, jsonArray);
		}
		jsonArray.add(propertyValue.getObject());
	}

	public JsonObject getObject(){
		return jsonObj;
	}
	
	public boolean has( String memberName ){
		return jsonObj.has( memberName );
	}
	
	public void removeJSONProperty( String propertyName ){
		jsonObj.remove( propertyName );
	}
	
	/**
	 * HTML escaping is disabled so characters such as < and & are written as-is rather than as
	 * unicode escapes.
	 */
	public String getJSONObjString(){
		GsonBuilder builder = new GsonBuilder();
		builder.disableHtmlEscaping();
		Gson gson = builder.create();
		
		return gson.toJson(jsonObj);
	}
}
