package io.gartarel.app.core;

import io.gartarel.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The JSON config file of a cluster node.
 */
public class Config {
	
	private final File file;
	private final JsonObject rawConfig;
	
	/**
	 * Read the config from a file. A missing file is an empty config.
	 * 
	 * @param file	The config file.
	 * @throws IOException	If the file cannot be read, or is not a JSON object.
	 */
	public Config(File file) throws IOException {
		this.file = file;
		this.rawConfig = file.exists() ? new JsonObject(Files.readString(file.toPath())) : new JsonObject();
	}
	
	/**
	 * @return	The whole config. Changes to it are kept by save().
	 */
	public JsonObject rawConfig() {
		return this.rawConfig;
	}
	
	/**
	 * Write the config back to its file.
	 * 
	 * @throws IOException	If the file cannot be written.
	 */
	public void save() throws IOException {
		Files.writeString(this.file.toPath(), this.rawConfig.toString());
	}
	
	/**
	 * @return	The cluster's name, "cluster.name". Defaults to "dev".
	 */
	public String clusterName() {
		return this.cluster().getString("name", "dev");
	}
	
	/**
	 * @return	The cluster's password, "cluster.password". Defaults to "dev-pass".
	 */
	public String clusterPassword() {
		return this.cluster().getString("password", "dev-pass");
	}
	
	/**
	 * @return	This node's role in the cluster, "cluster.role". Defaults to "default".
	 */
	public String clusterRole() {
		return this.cluster().getString("role", "default");
	}
	
	/**
	 * @return	This node's host, "cluster.host". Defaults to "localhost".
	 */
	public String clusterHost() {
		return this.cluster().getString("host", "localhost");
	}
	
	private JsonObject cluster() {
		return this.rawConfig.getObject("cluster", new JsonObject());
	}
}
