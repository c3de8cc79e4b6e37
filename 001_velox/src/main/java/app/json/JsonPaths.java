package app.json;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class JsonPaths {
	
	
	// Follows a dot-separated key path; stops at the first element that is not an object
	public static JsonElement getElement(String json, String path) {
		// A null or empty json string yields a null object, so any path returns null.
		JsonObject object = new GsonBuilder().create().fromJson(json, JsonObject.class);
		for (String key : path.split("\\.")) {
			if (object == null) return null;
			JsonElement element = object.get(key);
			// A missing key or a primitive or array value ends the walk early, even if path keys
			// remain.
			if (element == null || !element.isJsonObject()) {
				return element;
			}
			object = element.getAsJsonObject();
		}
		// Reached only when every key resolved to an object.
		return object;
	}
	
	
	private JsonPaths() {
		throw new InstantiationError();
	}
	
}
