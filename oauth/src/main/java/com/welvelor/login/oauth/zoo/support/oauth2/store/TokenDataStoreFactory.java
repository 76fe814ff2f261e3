package com.welvelor.login.oauth.zoo.support.oauth2.store;

import com.welvelor.login.oauth.beans.FlowProperties;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.DataStoreFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.client.util.store.MemoryDataStoreFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stores of one account: files in its folder when it is to be remembered, else memory kept
 * for the rest of this run. A folder used in this run keeps the stores it was given first.
 */
public class TokenDataStoreFactory implements DataStoreFactory {

	/**
	 * Lives for the whole run and is keyed by File path text, so two spellings of one folder get
	 * separate stores.
	 */
	static final Map<File, DataStoreFactory> FACTORIES = new ConcurrentHashMap<>();

	final DataStoreFactory factory;

	public TokenDataStoreFactory(FlowProperties props, File directory) throws IOException {
		// Remember-me adds a file store only if the folder has none yet, so a memory store from an
		// earlier sign-in stays. A null rememberMe counts as false.
		if (Boolean.TRUE.equals(props.rememberMe()) && !FACTORIES.containsKey(directory))
			FACTORIES.put(directory, new FileDataStoreFactory(directory));
		factory = FACTORIES.computeIfAbsent(directory, d -> new MemoryDataStoreFactory());
	}

	/**
	 * Drops the stores of a folder for the rest of this run.
	 */
	public static void forget(File directory) {
		// Only this run's mapping goes; files already written stay on disk.
		FACTORIES.remove(directory);
	}

	@Override
	public <V extends Serializable> DataStore<V> getDataStore(String id) throws IOException {
		return factory.getDataStore(id);
	}
}
