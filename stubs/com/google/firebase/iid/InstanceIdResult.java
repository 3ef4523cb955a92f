// Stand-in for the instance-ID service's lookup result.
package com.google.firebase.iid;

/**
 * The result of an instance ID lookup.
 */
public interface InstanceIdResult {
    String getToken();
}
