package yes.yeseft.server.hospitality;

/** Told when an item of a PED menu is chosen. */
public interface PinPadMenuListener {
	void menuSelected(PinPadMenuEvent event);
}
