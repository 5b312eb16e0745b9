/*
 * Keeps an in-memory set of favorite product URIs, with every access synchronized on this object
 * so calls from concurrent threads are serialized. getFavorites hands out a fresh copy, which
 * callers can iterate without holding the lock.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;

import java.util.Set;

import org.apache.log4j.Logger;

public class FavoriteProducts {

    private static final Logger log = Logger.getLogger(FavoriteProducts.class);
	
	private final Set<Uri> favorites = New.hashSet();

	synchronized public boolean addFavorite(Uri productUri) {
		log.trace("Added favorite: "+productUri);

		// Returns false if the URI was already a favorite.
		return favorites.add(productUri);
	}

	public synchronized boolean isFavorite(Uri productUri) {
		return favorites.contains(productUri);
	}

	synchronized public boolean removeFavorite(Uri productUri) {
		log.trace("Removed favorite: "+productUri);

		return favorites.remove(productUri);
	}

	public synchronized Set<Uri>  getFavorites() {
		return New.hashSet(favorites);
	}
}
