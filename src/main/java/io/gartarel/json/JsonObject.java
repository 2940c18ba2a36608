package io.gartarel.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A JSON object. A nested object read with getObject() is a
 * view of this one: changes to it show here too.
 */
public class JsonObject {
	
	private static final ObjectMapper MAPPER = new ObjectMapper();
	
	private final ObjectNode node;
	
	/**
	 * Make an empty JSON object.
	 */
	public JsonObject() {
		this(MAPPER.createObjectNode());
	}
	
	/**
	 * Make a JSON object from its JSON text.
	 * 
	 * @param json	The JSON text of an object.
	 * @throws JsonProcessingException	If the text is not a JSON object.
	 */
	public JsonObject(String json) throws JsonProcessingException {
		this(MAPPER.readValue(json, ObjectNode.class));
	}
	
	private JsonObject(ObjectNode node) {
		this.node = node;
	}
	
	/**
	 * @param key	The field's name.
	 * @param def	The value if the field is missing or not an object.
	 * @return	The object in the field.
	 */
	public JsonObject getObject(String key, JsonObject def) {
		JsonNode value = this.node.get(key);
		return value instanceof ObjectNode ? new JsonObject((ObjectNode) value) : def;
	}
	
	/**
	 * @param key	The field's name.
	 * @return	The field's value as a String, or null if it is missing.
	 */
	public String getString(String key) {
		return this.getString(key, null);
	}
	
	/**
	 * @param key	The field's name.
	 * @param def	The value if the field is missing or null.
	 * @return	The field's value as a String.
	 */
	public String getString(String key, String def) {
		JsonNode value = this.node.get(key);
		return value == null || value.isNull() ? def : value.asText();
	}
	
	/**
	 * @param key	The field's name.
	 * @param def	The value if the field is missing or not a boolean.
	 * @return	The field's value as a boolean.
	 */
	public boolean getBoolean(String key, boolean def) {
		JsonNode value = this.node.get(key);
		return value == null ? def : value.asBoolean(def);
	}
	
	/**
	 * @param key	The field's name.
	 * @return	True if the object has the field.
	 */
	public boolean containsField(String key) {
		return this.node.has(key);
	}
	
	/**
	 * Remove a field, if it exists.
	 * 
	 * @param key	The field's name.
	 */
	public void removeField(String key) {
		this.node.remove(key);
	}
	
	/**
	 * Set a field to a String.
	 * 
	 * @param key	The field's name.
	 * @param value	The String.
	 * @return	This object.
	 */
	public JsonObject putString(String key, String value) {
		this.node.put(key, value);
		return this;
	}
	
	/**
	 * Set a field to an object.
	 * 
	 * @param key	The field's name.
	 * @param value	The object.
	 * @return	This object.
	 */
	public JsonObject putObject(String key, JsonObject value) {
		this.node.set(key, value.node);
		return this;
	}
	
	/**
	 * @return	The JSON text of this object.
	 */
	@Override
	public String toString() {
		return this.node.toPrettyString();
	}
}
