package cz.obrirel.stub;

import static cz.obrirel.stub.Frpc.ok;
import static cz.obrirel.stub.Frpc.status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the company-directory server (www.directory.example) as the region picker calls
 * it: mobile.suggestRegion. (locality.whereAmI, which the picker also calls, is in DirectoryStub.)
 * Data: the towns of data/towns.json (read through DirectoryStub).
 */
public class RegionStub {

	public static void install(StubServer s) {
		s.frpc(DirectoryStub.HOST, "mobile.suggestRegion", RegionStub::suggestRegion);
	}

	/**
	 * params: V, string query, {count, uuid, lon?, lat?}. Towns whose name starts with the query,
	 * without regard to case and diacritics; nearest first when a position comes, else in data
	 * order; at most count. Each item: {title, subtitle (district), highlightStart, highlightEnd,
	 * position: {lat, lon}}.
	 */
	static Object suggestRegion(FrpcCall c) throws Exception {
		if (c.params.length < 3 || !(c.params[1] instanceof String) || !(c.params[2] instanceof Map)) {
			return status(400, "Expected a query and an options struct");
		}
		String query = DirectoryStub.fold((String) c.params[1]).text.trim();
		Map<?, ?> opts = (Map<?, ?>) c.params[2];
		int count = opts.get("count") instanceof Integer ? (Integer) opts.get("count") : 10;
		double[] position = DirectoryStub.position(opts.get("lat"), opts.get("lon"));

		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject town : DirectoryStub.towns()) {
			if (!query.isEmpty() && DirectoryStub.fold(town.getString("name")).text.startsWith(query)) {
				found.add(town);
			}
		}
		if (position != null) {
			DirectoryStub.sortByDistance(found, position);
		}

		List<Object> result = new ArrayList<Object>();
		for (int i = 0; i < found.size() && i < count; i++) {
			JSONObject town = found.get(i);
			String name = town.getString("name");
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("title", name);
			item.put("subtitle", town.getString("district"));
			item.put("highlightStart", 0);
			item.put("highlightEnd", DirectoryStub.fold(name).index[query.length() - 1] + 1);
			HashMap<String, Object> gps = new HashMap<String, Object>();
			gps.put("lat", town.getJSONObject("gps").getDouble("lat"));
			gps.put("lon", town.getJSONObject("gps").getDouble("lon"));
			item.put("position", gps);
			result.add(item);
		}
		return ok(result);
	}

}
