// Stand-in for the application server's cache future: a cached value that is still being computed.
package com.ibm.team.jfs.app.cache;

import java.util.concurrent.CompletableFuture;

public class CacheFuture extends CompletableFuture<Object> {
}
