/*
 * Declares hooks into header building, TLS socket setup and connection-pool bookkeeping, reached
 * through one static instance. The class holds no logic, so its behaviour comes entirely from
 * whatever implementation is stored in that field.
 */
package app.http;

import javax.net.ssl.SSLSocket;

import app.net.Address;
import app.net.ConnectionPool;
import app.net.ConnectionSpec;
import app.net.HttpRequests;

import app.net.connection.AllocationReference;
import app.net.connection.Connection;
import app.net.connection.StreamAllocation;

public abstract class OkHttpInternal {
    /**
     * Mutable, and null until assigned; any call made through it before then fails with
     * NullPointerException.
     */
    public static OkHttpInternal instance;

    public abstract void addHeaderLine(HttpRequests.ThemeDefaults builder, String line);

    public abstract void addLine(HttpRequests.ThemeDefaults builder, String name, String value);

    public abstract void applyConnectionSpec(ConnectionSpec connectionSpec, SSLSocket sslSocket, boolean flag);

    public abstract Connection acquireConnection(ConnectionPool connectionPool, Address address, StreamAllocation streamAllocation);

    public abstract boolean connectionBecameIdle(ConnectionPool connectionPool, Connection connection);

    public abstract void releaseConnection(ConnectionPool connectionPool, Connection connection);

    public abstract AllocationReference streamAllocationOf(ConnectionPool connectionPool);
}
