package cz.obrirel.stub;

import static cz.obrirel.stub.Frpc.status;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the map-data update server: the FRPC methods updateAvailable and update of
 * UpdateFrpcDefine's host, and the file server its update parts point at. The components, their
 * versions and parts are in data/update/components.json; the files are
 * data/update/COMPONENT/PATH/NAME, served at http://FILES_HOST/COMPONENT/PATH/NAME
 * (= basePath + path + prefix + name). Sizes and MD5 hashes are those of the files.
 */
public class MapUpdateStub {

	public static final String RPC_HOST = "update-rpc.example";
	public static final String FILES_HOST = "mapdata.update.example";

	public static void install(StubServer s) throws Exception {
		s.frpc(RPC_HOST, "updateAvailable", c -> reply(c, false));
		s.frpc(RPC_HOST, "update", c -> reply(c, true));
		JSONObject components = components();
		for (Iterator<String> it = components.keys(); it.hasNext();) {
			String name = it.next();
			s.files(FILES_HOST, "/" + name + "/", StubServer.dataFile("update/" + name));
		}
	}

	static JSONObject components() throws Exception {
		return new JSONObject(StubServer.dataText("update/components.json"));
	}

	/**
	 * params: deviceInfo struct, clientVersion struct {component: [major, minor]}. Each requested
	 * component gets {available} and, when the stand-in holds a newer version, actualVersion and
	 * size (plus data for update); a component the stand-in does not know gets null.
	 */
	static Object reply(FrpcCall c, boolean withData) throws Exception {
		if (c.params.length != 2 || !(c.params[0] instanceof Map) || !(c.params[1] instanceof Map)) {
			throw new FrpcFault(400, "Expected deviceInfo and clientVersion structs");
		}
		Map<?, ?> clientVersion = (Map<?, ?>) c.params[1];
		JSONObject components = components();
		HashMap<String, Object> updates = new HashMap<String, Object>();

		for (Map.Entry<?, ?> entry : clientVersion.entrySet()) {
			String name = (String) entry.getKey();
			JSONObject component = components.optJSONObject(name);
			if (component == null) {
				updates.put(name, null);
				continue;
			}
			Object[] client = (Object[]) entry.getValue();
			JSONArray version = component.getJSONArray("version");
			int major = version.getInt(0);
			int minor = version.getInt(1);
			int clientMajor = ((Number) client[0]).intValue();
			int clientMinor = ((Number) client[1]).intValue();
			boolean available = major > clientMajor || (major == clientMajor && minor > clientMinor);

			HashMap<String, Object> update = new HashMap<String, Object>();
			update.put("available", available);
			if (available) {
				update.put("actualVersion", new Object[] { major, minor });
				List<Object> parts = new ArrayList<Object>();
				long size = 0;
				JSONArray partList = component.getJSONArray("parts");
				for (int i = 0; i < partList.length(); i++) {
					JSONObject part = partList.getJSONObject(i);
					String path = part.getString("path");
					List<Object> files = new ArrayList<Object>();
					JSONArray names = part.getJSONArray("files");
					for (int j = 0; j < names.length(); j++) {
						File file = StubServer.dataFile("update/" + name + "/" + path + "/" + names.getString(j));
						byte[] bytes = Files.readAllBytes(file.toPath());
						HashMap<String, Object> fileInfo = new HashMap<String, Object>();
						fileInfo.put("prefix", "/");
						fileInfo.put("name", file.getName());
						fileInfo.put("hash", StubServer.md5(bytes));
						fileInfo.put("size", bytes.length);
						files.add(fileInfo);
						size += bytes.length;
					}
					HashMap<String, Object> partInfo = new HashMap<String, Object>();
					partInfo.put("basePath", "http://" + FILES_HOST + "/" + name + "/");
					partInfo.put("path", path);
					partInfo.put("files", files);
					parts.add(partInfo);
				}
				update.put("size", (int) size);
				if (withData) {
					update.put("data", parts);
				}
			}
			updates.put(name, update);
		}

		HashMap<String, Object> result = status(200, "OK");
		result.put("updates", updates);
		return result;
	}
}
