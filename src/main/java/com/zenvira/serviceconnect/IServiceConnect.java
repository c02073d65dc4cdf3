/*
 * Common lifecycle for connectors kept by ServiceConnector: scheduling retries and teardown.
 */
package com.zenvira.serviceconnect;

interface IServiceConnect {
    void reConnect();
    void onDestroy();
}
