package com.torrenix.panoptic;

import com.torrenix.panoptic.backend.BackendServer;

import org.junit.rules.ExternalResource;

/** The backend stand-in on port 80 for the length of one test. */
public class BackendRule extends ExternalResource {

	@Override
	protected void before() throws Throwable {
		HostApp.startBackend();
	}

	@Override
	protected void after() {
		BackendServer.stop();
	}
}
