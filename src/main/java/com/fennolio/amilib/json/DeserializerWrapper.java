package com.fennolio.amilib.json;

import com.google.gson.JsonDeserializer;

import java.lang.reflect.Type;

/**
 * A custom deserializer with the type it is registered for.
 */
public class DeserializerWrapper {

	private JsonDeserializer deserializer;
	private Type type;

	public DeserializerWrapper(JsonDeserializer deserializer, Type type) {
		this.deserializer = deserializer;
		this.type = type;
	}

	public Type getDeserializerType() {
		return type;
	}

	public JsonDeserializer getDeserizlier() {
		return deserializer;
	}
}
