package yes.yeseft.server.hospitality;

/** An item of a menu on the PED. */
public class PinPadMenuItem {
	private final String text;

	public PinPadMenuItem() {
		this("");
	}

	public PinPadMenuItem(String text) {
		this.text = text;
	}
}
