/*
 * A single shared factory whose createStorage returns a new, unopened Storage on every call; the
 * caller must open it.
 */
package com.evdario.woo;

/**
 * Hands out Storage objects, under Perst's name, for the project's own SQLite-backed record store.
 */
public class StorageFactory {
	private static final StorageFactory instance = new StorageFactory();

	public static StorageFactory getInstance() {
		return instance;
	}

	public Storage createStorage() {
		return new Storage();
	}
}
