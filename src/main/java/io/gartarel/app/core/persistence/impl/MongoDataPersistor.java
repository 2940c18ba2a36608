package io.gartarel.app.core.persistence.impl;

import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;

import com.hazelcast.core.HazelcastInstance;
import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.ReplaceOptions;

import io.gartarel.app.core.persistence.DataPersistor;

import org.bson.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A DataPersistor on MongoDB. It connects to the "gartarel.mongo.uri"
 * setting, and keeps a map in the collection named after it, one
 * document {_id: key, value: value} for each entry.
 */
public class MongoDataPersistor implements DataPersistor {
	
	private MongoClient client;
	private MongoCollection<Document> collection;
	
	/**
	 * Connect to MongoDB, to the database named by the URI's path.
	 */
	@Override
	public void init(HazelcastInstance hazelcastInstance, Properties properties, String mapName) {
		ConnectionString uri = new ConnectionString(System.getProperty("gartarel.mongo.uri", "mongodb://localhost:27017/gartarel"));
		this.client = MongoClients.create(uri);
		this.collection = this.client.getDatabase(uri.getDatabase()).getCollection(mapName);
	}
	
	/**
	 * Close the MongoDB client.
	 */
	@Override
	public void destroy() {
		this.client.close();
	}
	
	/**
	 * Insert or replace the entry's document.
	 */
	@Override
	public void store(String key, String value) {
		this.collection.replaceOne(eq("_id", key), new Document("_id", key).append("value", value), new ReplaceOptions().upsert(true));
	}
	
	/**
	 * Insert or replace each entry's document.
	 */
	@Override
	public void storeAll(Map<String, String> map) {
		map.forEach(this::store);
	}
	
	/**
	 * Remove the entry's document.
	 */
	@Override
	public void delete(String key) {
		this.collection.deleteOne(eq("_id", key));
	}
	
	/**
	 * Remove the documents of the keys.
	 */
	@Override
	public void deleteAll(Collection<String> keys) {
		this.collection.deleteMany(in("_id", keys));
	}
	
	/**
	 * @return	The stored value, or null if there is none.
	 */
	@Override
	public String load(String key) {
		Document document = this.collection.find(eq("_id", key)).first();
		return document == null ? null : document.getString("value");
	}
	
	/**
	 * @return	The stored entries of the keys.
	 */
	@Override
	public Map<String, String> loadAll(Collection<String> keys) {
		Map<String, String> entries = new HashMap<>();
		for (Document document : this.collection.find(in("_id", keys))) {
			entries.put(document.getString("_id"), document.getString("value"));
		}
		return entries;
	}
	
	/**
	 * @return	Every stored key.
	 */
	@Override
	public Iterable<String> loadAllKeys() {
		return this.collection.find().projection(Projections.include("_id"))
				.map(document -> document.getString("_id")).into(new ArrayList<>());
	}
}
