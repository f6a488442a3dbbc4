package com.ralvinix.dpuservice.client.session;

/**
 * A non-rest implementation whose end() does nothing.
 */
public class DpuDirectServiceSession implements DpuServiceSessionApi {
    /**
     * Nothing to release: this class holds no fields and no connection.
     */
    @Override
    public void end() { }
}
