/* Stand-in for the simulator engine (inferno.parse2): reads a JSON object and attaches it to the knowledge base. */
package inferno.parse2;

import inferno.sim.KB;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SimpleParser {
	public static void parseJSON(KB kb, String json) throws ParseException {
		Object o = new JSONParser().parse(json);
		if (!(o instanceof JSONObject))
			throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN, o);
		kb.getJson().add((JSONObject) o);
	}
}
