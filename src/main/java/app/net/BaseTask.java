package app.net;

import java.io.IOException;

/**
 * Runs one HttpRequest; after execute() the status code and response can be read.
 */
abstract class BaseTask {

    protected final HttpRequest request;

    BaseTask(HttpRequest request) {
        this.request = request;
    }

    abstract void execute() throws IOException;

    abstract void reset();

    abstract HttpResponse getResponse();

    abstract int getStatusCode();
}
