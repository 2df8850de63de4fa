package uk.co.deanwild.libwebrtc_android;

public final class R {
	private R() {}
}
