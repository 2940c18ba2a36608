package io.gartarel.app.core.persistence;

import com.hazelcast.core.MapLoaderLifecycleSupport;
import com.hazelcast.core.MapStore;

/**
 * The write-through store of a "persistent.*" map. The Manager makes
 * one instance for each map; init() tells it the map's name, and
 * destroy() closes its client.
 */
public interface DataPersistor extends MapStore<String, String>, MapLoaderLifecycleSupport {
}
