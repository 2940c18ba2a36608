package io.gartarel.app.core.persistence.impl;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.DefaultAwsRegionProviderChain;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.util.TableUtils;
import com.hazelcast.core.HazelcastInstance;

import io.gartarel.app.core.persistence.DataPersistor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A DataPersistor on DynamoDB. It keeps a map in the table named after
 * it, with the hash key "key" and the attribute "value". The client talks
 * to the "gartarel.dynamodb.endpoint" setting when it is set; region and
 * credentials come from the AWS SDK's usual settings.
 */
public class DynamoDBDataPersistor implements DataPersistor {
	
	private AmazonDynamoDB client;
	private String table;
	
	/**
	 * Connect to DynamoDB, and create the map's table if it is missing.
	 */
	@Override
	public void init(HazelcastInstance hazelcastInstance, Properties properties, String mapName) {
		AmazonDynamoDBClientBuilder builder = AmazonDynamoDBClientBuilder.standard();
		String endpoint = System.getProperty("gartarel.dynamodb.endpoint");
		if (endpoint != null) builder.setEndpointConfiguration(new EndpointConfiguration(endpoint, new DefaultAwsRegionProviderChain().getRegion()));
		this.client = builder.build();
		this.table = mapName;
		TableUtils.createTableIfNotExists(this.client, new CreateTableRequest().withTableName(mapName)
				.withKeySchema(new KeySchemaElement("key", KeyType.HASH))
				.withAttributeDefinitions(new AttributeDefinition("key", ScalarAttributeType.S))
				.withProvisionedThroughput(new ProvisionedThroughput(5L, 5L)));
		try {
			TableUtils.waitUntilActive(this.client, mapName);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for the table " + mapName, e);
		}
	}
	
	/**
	 * Close the DynamoDB client.
	 */
	@Override
	public void destroy() {
		this.client.shutdown();
	}
	
	/**
	 * Insert or replace the entry's item.
	 */
	@Override
	public void store(String key, String value) {
		Map<String, AttributeValue> item = this.key(key);
		item.put("value", new AttributeValue(value));
		this.client.putItem(this.table, item);
	}
	
	/**
	 * Insert or replace each entry's item.
	 */
	@Override
	public void storeAll(Map<String, String> map) {
		map.forEach(this::store);
	}
	
	/**
	 * Remove the entry's item.
	 */
	@Override
	public void delete(String key) {
		this.client.deleteItem(this.table, this.key(key));
	}
	
	/**
	 * Remove the items of the keys.
	 */
	@Override
	public void deleteAll(Collection<String> keys) {
		keys.forEach(this::delete);
	}
	
	/**
	 * @return	The stored value, or null if there is none.
	 */
	@Override
	public String load(String key) {
		Map<String, AttributeValue> item = this.client.getItem(new GetItemRequest(this.table, this.key(key)).withConsistentRead(true)).getItem();
		return item == null ? null : item.get("value").getS();
	}
	
	/**
	 * @return	The stored entries of the keys.
	 */
	@Override
	public Map<String, String> loadAll(Collection<String> keys) {
		Map<String, String> entries = new HashMap<>();
		for (String key : keys) {
			String value = this.load(key);
			if (value != null) entries.put(key, value);
		}
		return entries;
	}
	
	/**
	 * @return	Every stored key, read page by page.
	 */
	@Override
	public Iterable<String> loadAllKeys() {
		List<String> keys = new ArrayList<>();
		Map<String, AttributeValue> start = null;
		do {
			ScanResult page = this.client.scan(new ScanRequest(this.table).withAttributesToGet("key").withExclusiveStartKey(start));
			page.getItems().forEach(item -> keys.add(item.get("key").getS()));
			start = page.getLastEvaluatedKey();
		} while (start != null);
		return keys;
	}
	
	private Map<String, AttributeValue> key(String key) {
		Map<String, AttributeValue> item = new HashMap<>();
		item.put("key", new AttributeValue(key));
		return item;
	}
}
