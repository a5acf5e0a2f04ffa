/*
 * Stand-in for the host platform's request context: one request per thread, made on first use,
 * with a fresh trace id. create() starts a new request on this thread.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext create() {
        CURRENT.set(new RequestContext());
        return get();
    }

    /** Requests here carry no organization. */
    public long getOrgId() {
        return 0L;
    }

    public String getTraceId() {
        return traceId;
    }
}
