/*
 * A mutable holder for a store item's name, description, base class and properties, whose toString
 * formats all four through a pattern from FileChunk.getChars.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem {
	/**
	 * Set only by the constructor or setName, so it is null if the constructor was given null.
	 */
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty WMSProperties instead of null, so getProperties returns a usable object
	 * until setProperties replaces it.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	public DvrStoreItem(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public WMSProperties getProperties() {
		return properties;
	}
	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}
	public String getBaseClass() {
		return baseClass;
	}
	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	@Override
	public String toString() {
		// The arguments must match the order of the placeholders in the pattern: name,
		// description, base class, then properties.
		return String.format(FileChunk.getChars(8 - 10, ""), name, description, baseClass, properties);
	}
	
}
