/*
 * Session contract whose only requirement is end(), used as the SESSION_TYPE bound of
 * DpuServiceApi.
 */
package com.ralvinix.dpuservice.client.session;

public interface DpuServiceSessionApi
{
    void end();
}
