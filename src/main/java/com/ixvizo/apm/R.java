package com.ixvizo.apm;

public final class R {

	private R() {
	}
}
