package fr.fenvavio.ui.agenda.model;

import java.util.HashMap;

/**
 * Reads the fields a task keeps in its event body, written "key=value;key=value;".
 */
public class TaskEventBodyParser {

	/**
	 * Keys and values are trimmed; a value runs to the next ';' and may hold '='. Parts with no '='
	 * or an empty key are skipped, a null body gives an empty map.
	 */
	public static HashMap<String, String> parseEventBody(String body) {
		HashMap<String, String> fields = new HashMap<>();
		if (body == null)
			return fields;
		for (String part : body.split(";")) {
			int equal = part.indexOf('=');
			if (equal <= 0)
				continue;
			String key = part.substring(0, equal).trim();
			if (!key.isEmpty())
				fields.put(key, part.substring(equal + 1).trim());
		}
		return fields;
	}
}
