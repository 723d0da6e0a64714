package app.cloud.api;

import base.FunctionType;

/**
 * Marker that joins FeedNotifier and FunctionType without adding members of its own.
 */
public interface CloudApi extends FeedNotifier, FunctionType {
}
