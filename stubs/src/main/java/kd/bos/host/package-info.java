/** Stand-in for the host platform: the store, metadata and console host that load the plug-ins. */
package kd.bos.host;
